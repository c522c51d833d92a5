/*
 * Holds the display data for one list row: a title, an optional secondary title, an icon resource,
 * and flags for whether the checkbox, icon and secondary title show. Fields that a constructor
 * does not set keep Java defaults: null titles, icon 0 and false flags.
 */
package ru.lordera;

import android.graphics.Typeface;

public class ListItem {
	 public String title; //name
	 private String lowTitle; //value
	 public boolean viewCheckBox;
	 public boolean checkBoxChecked;
	 public int icon;
	 public boolean imgIconView;
	 public Typeface tf;
	 private boolean viewLowTitle;
	 public ListItem(){};

	
	 public ListItem(String Title)
	 {
	  this.title=Title;
	 };
	        //Конструктор класса ListItem
	 public ListItem(int intIcon, String strTitle)
	 {
	  this.icon = intIcon;
	  this.title = strTitle;
	 };
	 
	 /**
	  * This is the only constructor that sets the secondary title and every flag. No constructor
	  * sets tf.
	  */
	 public ListItem(String strTitle, String LowTitle, boolean viewLowTitle, boolean Checkable, boolean viewCheckable, int intIcon, boolean viewIcon)
	 {
	  this.title = strTitle;
	  this.setLowTitle(LowTitle);
	  this.setViewLowTitle(viewLowTitle);
	  this.checkBoxChecked = Checkable;
	  this.viewCheckBox = viewCheckable;
	  this.icon = intIcon;
	  this.imgIconView = viewIcon;
	 };
	 
	 
	 public boolean isViewLowTitle() {
	  return viewLowTitle;
	 }

	 public void setViewLowTitle(boolean viewLowTitle) {
	  this.viewLowTitle = viewLowTitle;
	 }

	 public String getLowTitle() {
	  return lowTitle;
	 }

	 public void setLowTitle(String lowTitle) {
	  this.lowTitle = lowTitle;
	 }
	}
