/*
 * Shows the settings as a six-row list and acts on row clicks by position. Rows 0 and 1 open
 * single-choice dialogs that store the answer at once in sets[0] or sets[3] and show it as the row
 * subtitle. Row 4 asks for confirmation and then calls deleteTiles on DbAdapter, and row 5 asks
 * before restoring defaults and closing the screen. Rows 2 and 3 have no case in the click switch,
 * so clicking them does nothing here.
 */
package ru.lordera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;

import org.sellelin.roads.R;

import ru.lordera.database.DbAdapter;
import ru.lordera.settings.ListMenuSettingsAdapter;

/**
 * Settings shown as a list. Rows map to settingItems by position, and the click switch below
 * relies on that order.
 */
public class SettingsActivity2 extends Activity{
	/**
	 * The dialog callbacks use this adapter to redraw rows after a choice is saved.
	 */
	private ListMenuSettingsAdapter adapter;
	private ListView listView1;
	/**
	 * item0 and item1 are fields so the dialog callbacks can change their subtitles in place.
	 */
	private ListItem item0, item1, item2, item3, item4, item5;
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.settings_layout_list);
                // In both transfer dialogs, choice 0 means stored true and choice 1 means stored
                // false; the same array supplies the row subtitles.
                final CharSequence[] items = {getResources().getText(R.string.onlywifi), getResources().getText(R.string.anotherNet)};
  		
            	// The subtitle follows the stored sets[0]: true shows items[0], and false, the
            	// default, shows items[1]. Each get call rereads all seven keys.
            	item0 = new ListItem("Способ передачи оценок", SettingBase.get(this, SettingBase.sets).get(SettingBase.sets[0]) ? String.valueOf(items[0]) : String.valueOf(items[1]), true,false, false, R.drawable.iconarrowdown, true);
            	// sets[3] defaults to true, so a fresh install shows items[0] here.
            	item1 = new ListItem("Способ передачи фотографий", SettingBase.get(this, SettingBase.sets).get(SettingBase.sets[3]) ? String.valueOf(items[0]) : String.valueOf(items[1]), true,false, false, R.drawable.iconarrowdown, true);
            	item2 = new ListItem("Запускать приложение при включении телефона", "", false,true, true, R.drawable.iconarrowdown, false);
            	item3 = new ListItem("Использовать алгоритм экономии энергии", "", false, true, true, R.drawable.iconarrowdown, false);
            	item4 = new ListItem("Очистить кэш", "", false, false, false, R.drawable.iconarrowdown, false);
            	item5 = new ListItem("По умолчанию", "", false, false, false, R.drawable.iconarrowdown, false);
            	// The index of each item in this array is its row position, and that position is
            	// what the click switch below tests.
            	final ListItem [] settingItems = new ListItem[] {item0, item1, item2, item3, item4, item5} ;

            	// Привязываем массив правил к Listview;
            	adapter = new ListMenuSettingsAdapter(this, R.layout.listview_settings_items, settingItems);       
            	// Row changes are pushed by the explicit notifyDataSetChanged calls in the dialog
            	// callbacks.
            	adapter.setNotifyOnChange(false);
            	listView1 = (ListView) this.findViewById(R.id.settings_listView1);
            	listView1.setAdapter(adapter);
            	listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		   	   

            			switch (position) {
            			case 0 :  			//диалог при нажатии на первую строчку
				   	   		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity2.this);
				   	   		builder.setView(getLayoutInflater().inflate(R.layout.layout_dialog_item, null));
				   	   		// The stored value picks the preselected choice: true selects 0 and
				   	   		// false selects 1.
				   	   		builder.setSingleChoiceItems(items, SettingBase.get(SettingsActivity2.this, SettingBase.sets).get(SettingBase.sets[0]) ? 0 : 1, new DialogInterface.OnClickListener() {
				   	   		    public void onClick(DialogInterface dialog, int item) {
				   	   		        HashMap<String, Boolean> m = new HashMap<String, Boolean>();
				   	   		        // Example: tapping choice 1 stores GPRS_WIFI false and sets
				   	   		        // the subtitle to items[1].
				   	   		        if (item == 0){ 
				   	   		        	m.put(SettingBase.sets[0], Boolean.valueOf(true));
				   	   		        } else {
				   	   		        	m.put(SettingBase.sets[0], Boolean.valueOf(false));
				   	   		        }
				   	   		        
				   	   		        // Only this one key is written, and the other settings in
				   	   		        // grConfig are left unchanged.
				   	   		        SettingBase.put(SettingsActivity2.this, m);
				   	   		        item0.setLowTitle(String.valueOf(items[item]));
				   	   		        // item0 was changed inside the same array, so assigning it
				   	   		        // back and notifying redraws the row with the new subtitle.
				   	   		        adapter.data = settingItems;
				   	   		        adapter.notifyDataSetChanged();
				   	   		        // The dialog closes after a single tap because it has no
				   	   		        // confirm button.
				   	   		        dialog.cancel();
				   	   		    }
				   	   		});
				   	   		
		   	   				AlertDialog alert = builder.create(); 
				   	   		alert.show();
				   	   			   	   		break;

            			case 1 :                //диалог при нажатии на вторую строчку
				   	   		AlertDialog.Builder builder2 = new AlertDialog.Builder(SettingsActivity2.this);
				   	   		// Same as row 0 but for sets[3]; on a fresh file the stored default
				   	   		// true preselects choice 0.
				   	   		builder2.setSingleChoiceItems(items, SettingBase.get(SettingsActivity2.this, SettingBase.sets).get(SettingBase.sets[3]) ? 0 : 1, new DialogInterface.OnClickListener() {
				   	   		    public void onClick(DialogInterface dialog, int item) {
				   	   		        HashMap<String, Boolean> m = new HashMap<String, Boolean>();
				   	   		        if (item == 0){ 
				   	   		        	m.put(SettingBase.sets[3], Boolean.valueOf(true));
				   	   		        } else {
				   	   		        	m.put(SettingBase.sets[3], Boolean.valueOf(false));
				   	   		        }
				   	   		        
				   	   		        SettingBase.put(SettingsActivity2.this, m);
				   	   		        item1.setLowTitle(String.valueOf(items[item]));
				   	   		        adapter.data = settingItems;
				   	   		        adapter.notifyDataSetChanged();
				   	   		        dialog.cancel();
				   	   		    }
				   	   		});
				   	   		
		   	   				AlertDialog alert2 = builder2.create(); 
				   	   		alert2.show();
			   	   			break;
			   	   				   	   			
			   	   		case 5: 				//диалог при нажатии на шестую строчку
			   	   			new AlertDialog.Builder (SettingsActivity2.this) 
			   	   			.setMessage("Применить настройки по умолчанию?") 
			   	   			.setPositiveButton("Да", new DialogInterface.OnClickListener() { 
			   	   				
			   	   				public void onClick(DialogInterface dialog, int which) { 
			   	   					// These defaults also store ALLWAYS_GPS as false and leave
			   	   					// DB_STATE and ONCHARGE as they are.
			   	   					HashMap<String, Boolean> m = new HashMap<String, Boolean>();
			   	   					m.put(SettingBase.sets[0], Boolean.valueOf(false));
			   	   					m.put(SettingBase.sets[1], Boolean.valueOf(true));
			   	   					m.put(SettingBase.sets[3], Boolean.valueOf(true));
			   	   					m.put(SettingBase.sets[4], Boolean.valueOf(true));
			   	   					m.put(SettingBase.sets[6],Boolean.valueOf(false));
			   	   					SettingBase.put(SettingsActivity2.this, m);
			   	   					// The screen closes right away, so the row subtitles are not
			   	   					// refreshed.
			   	   					SettingsActivity2.this.finish();
			   	   				} 
			   	   			}) 
			   	   			.setNegativeButton("Нет", new DialogInterface.OnClickListener() { 
			   	   				
			   	   				// Dialog buttons dismiss the dialog on their own, so Нет only
			   	   				// closes it.
			   	   				public void onClick(DialogInterface dialog, int which) { 
			   	   				} 
			   	   			}).show(); 
			   	   			break;
			   	   			
				   	   		case 4:  			//диалог при нажатии на пятую строчку
				   	   			new AlertDialog.Builder (SettingsActivity2.this) 
				   	   				.setMessage("Вы действительно хотите удалить сохраненные данные?") 
				   	   				.setPositiveButton("Да", new DialogInterface.OnClickListener() { 
				   	   				
				   	   					public void onClick(DialogInterface dialog, int which) { 
				   	 						// Called on the main thread from the dialog callback;
				   	 						// the settings in grConfig are not touched.
				   	 						DbAdapter.getInstance().deleteTiles();
				   	   					} 
				   	   				}) 
				   	   				.setNegativeButton("Нет", new DialogInterface.OnClickListener() { 
				   	   				
				   	   					public void onClick(DialogInterface dialog, int which) { 
				   	   				} 
				   	   			}).show(); 
				   	   			break;
            			}		   	   		
            		}
            	});

        }
}
