/*
 * Settings screen that shows the switches stored by SettingBase as checkable rows and saves each
 * change the moment it is clicked. onCreate inflates the layout, creates the screen wake lock,
 * applies two asset fonts and wires the listeners, and only then loads the stored values into the
 * boxes. The data, photo and autorun listeners all work the same way: read the whole switch map,
 * flip one key, write the map back, so the stored preferences follow the view click by click. The
 * defaults button overwrites four keys and closes the screen, and the back, menu and home keys
 * also close it. The wake lock keeps the screen bright from onResume until onPause.
 */
package ru.lordera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.sellelin.roads.R;

import ru.lordera.loader.ImageCache;

public class SendActivity extends Activity{
	TextView txt0, txt1, txt2, txt3, txt4;
    CheckBox check_roaming;
	CheckedTextView check_data, check_autorun, check_foto;
	Button defButton, cache;

	/**
	 * Both are set in setLockScreen during onCreate; onResume and onPause use mWakeLock without a
	 * null check, so setLockScreen must run before the activity first resumes.
	 */
	private PowerManager	mPowerManager;
	public PowerManager.WakeLock	mWakeLock;
	

	 @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         // These three keys end the activity at once, and returning true marks the event as
         // consumed; every other key falls through to the default Activity handling.
         if ((keyCode == KeyEvent.KEYCODE_BACK)||(keyCode == KeyEvent.KEYCODE_MENU)||
     		(keyCode == KeyEvent.KEYCODE_HOME)) {
     		this.finish();
     		return true;
         }
         return super.onKeyDown(keyCode, event);
     }
	 
	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
 		setContentView(R.layout.settings_layout);
 		// Creating the wake lock here is what lets onResume acquire it.
 		setLockScreen();	
 		// Both faces are loaded from the app's assets each time the screen is created; tf2 is
 		// applied only to the header label and tf to the other four labels.
 		Typeface tf = Typeface.createFromAsset(this.getAssets() , "NGT55.otf");
 		Typeface tf2 = Typeface.createFromAsset(this.getAssets() , "NGT75.otf");

 		txt0 = (TextView)findViewById(R.id.sett_label0);
 		txt0.setTypeface(tf2);
 		
 		txt1 = (TextView)findViewById(R.id.sett_label1);
 		txt1.setTypeface(tf);

 		txt2 = (TextView)findViewById(R.id.sett_label_graph);
 		txt2.setTypeface(tf);
 		
 		txt3 = (TextView)findViewById(R.id.sett_label_Photo);
 		txt3.setTypeface(tf);

 		
 		txt4 = (TextView)findViewById(R.id.sett_label_text);
 		txt4.setTypeface(tf);
 		
 		check_data = (CheckedTextView)findViewById(R.id.radioGroup1);
 		// CheckedTextView does not toggle itself when clicked, so the listener flips the check
 		// mark by hand and mirrors the new state into key sets[0].
 		check_data.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {// если данные чекнуты
				if (((CheckedTextView) v).isChecked()) {	//то по нажатию клика
					check_data.setChecked(false);	//проверка данных ложна
					// get fills all seven keys of SettingBase.sets with stored or default values,
					// so put writes every one of them back and turns the defaults into stored
					// values, while only sets[0] changes. Example: clicking a checked row clears
					// the mark and stores GPRS_WIFI false.
					Map<String, Boolean> sm = SettingBase.get(SendActivity.this, SettingBase.sets);
					sm.put(SettingBase.sets[0], false);
					// The cast holds because get builds its result as a HashMap.
					SettingBase.put(SendActivity.this, (HashMap<String, Boolean>)sm);
				} else {
					check_data.setChecked(true);
					Map<String, Boolean> sm = SettingBase.get(SendActivity.this, SettingBase.sets);
					sm.put(SettingBase.sets[0], true);
					SettingBase.put(SendActivity.this, (HashMap<String, Boolean>)sm);
				}
			}
		});
 		
 		check_foto = (CheckedTextView)findViewById(R.id.radioGroupPhoto);
 		// Same read-flip-write cycle for sets[3], whose stored value defaults to true when the key
 		// has never been written.
 		check_foto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {//если фото выбраны
				if(((CheckedTextView)v).isChecked()){	//то по нажатию
					check_foto.setChecked(false);	//устанавливается ложным фото
					Map<String, Boolean> sm = SettingBase.get(SendActivity.this,
							SettingBase.sets);
					sm.put(SettingBase.sets[3], false);
					SettingBase.put(SendActivity.this, (HashMap<String, Boolean>) sm);					
				} else {
					check_foto.setChecked(true);
					Map<String, Boolean> sm = SettingBase.get(SendActivity.this, SettingBase.sets);
					sm.put(SettingBase.sets[3], true);
					SettingBase.put(SendActivity.this,(HashMap<String, Boolean>) sm);
				}	
			}
		});
 		
 		// check_roaming has no listener here. It only shows the stored sets[1], inverted (see below).
 		check_roaming = (CheckBox)findViewById(R.id.checkBox1);
 		
 		
 		// The defaults button writes fixed values and closes the screen; see defButtonListener.
 		defButton = (Button)findViewById(R.id.btn2);
 		defButton.setOnClickListener(defButtonListener);

 		check_autorun = (CheckedTextView)findViewById(R.id.checkBoxOnRun); //если в чекбоксе запуск включен, то прописать помет  в свойствах.
		// Same read-flip-write cycle for sets[4], which defaults to true when never stored.
		check_autorun.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (((CheckedTextView) v).isChecked()) {	//если чекнуто
					check_autorun.setChecked(false);//то сбрасываем.
					Map<String, Boolean> sm = SettingBase.get(SendActivity.this,
							SettingBase.sets);
					sm.put(SettingBase.sets[4], false);
					SettingBase.put(SendActivity.this, (HashMap<String, Boolean>)sm);
				} else {
					check_autorun.setChecked(true);
					Map<String, Boolean> sm = SettingBase.get(SendActivity.this, SettingBase.sets);
					sm.put(SettingBase.sets[4], true);
					SettingBase.put(SendActivity.this, (HashMap<String, Boolean>)sm);
				}
			}
		});
		
 		//находим кнопку очситить кэш
 		cache = (Button)findViewById(R.id.btnClearCache);
 		// Each click creates a new ImageCache on the application context and calls deleteFilesList
 		// on it, with no confirmation and no change to the checkboxes.
 		cache.setOnClickListener(new View.OnClickListener(){//на которой устанавливаем параметр клика
			public void onClick(View v) {
				new ImageCache(getApplicationContext()).deleteFilesList();
			}
 			
 		});
		
 			// Runs after all the listeners are attached, but setChecked does not trigger onClick,
 			// so nothing is written back during setup. Every requested key is in the map, so each
 			// unboxing below has a value to read.
 			Map<String, Boolean> sets = SettingBase.get(this, SettingBase.sets);
			// устанавливаем собранные данные
			check_data.setChecked(sets.get(SettingBase.sets[0]));
			// Example: ROUMING is false when never stored, so the box starts checked.
			check_roaming.setChecked(!sets.get(SettingBase.sets[1])); 
			check_foto.setChecked(sets.get(SettingBase.sets[3]));
			check_autorun.setChecked(sets.get(SettingBase.sets[4]));			
		
	}

	private View.OnClickListener okButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			HashMap<String, Boolean> m = new HashMap<String, Boolean>();
			if (!check_data.isChecked())
				if(check_roaming.isChecked()){
					m.put(SettingBase.sets[0], Boolean.valueOf(false));
					m.put(SettingBase.sets[1], Boolean.valueOf(false));
				} else {
					m.put(SettingBase.sets[0], Boolean.valueOf(false));
					m.put(SettingBase.sets[1], Boolean.valueOf(true));	
				}
			else if (check_data.isChecked())
				if(check_roaming.isChecked()){
					m.put(SettingBase.sets[0], Boolean.valueOf(true));
					m.put(SettingBase.sets[1], Boolean.valueOf(false));
				} else {
					m.put(SettingBase.sets[0],Boolean.valueOf(true));
					m.put(SettingBase.sets[1], Boolean.valueOf(true));
				}
			if (!check_foto.isChecked())
				if(check_roaming.isChecked()){
					m.put(SettingBase.sets[3], Boolean.valueOf(false));
					m.put(SettingBase.sets[1], Boolean.valueOf(false));	
				} else {
					m.put(SettingBase.sets[3], Boolean.valueOf(false)); 
					m.put(SettingBase.sets[1], Boolean.valueOf(true));
				}
			else if(check_foto.isChecked()) 
				if(check_roaming.isChecked()){
					m.put(SettingBase.sets[3], Boolean.valueOf(true)); 
					m.put(SettingBase.sets[1], Boolean.valueOf(false));
				} else {
					m.put(SettingBase.sets[3], Boolean.valueOf(true));
					m.put(SettingBase.sets[1], Boolean.valueOf(true));
				}
			if (check_autorun.isChecked())
				m.put(SettingBase.sets[4], Boolean.valueOf(true));
			else m.put(SettingBase.sets[4], Boolean.valueOf(false));
			SettingBase.put(SendActivity.this, m);
			SendActivity.this.finish();
		}
	};

	/**
	 * Writes GPRS_WIFI false and ROUMING, GPRS_WIFI_PHOTO and AUTORUN true. put writes only these
	 * four keys, so DB_STATE, ONCHARGE and ALLWAYS_GPS keep their stored values, and the screen
	 * closes without redrawing the boxes.
	 */
	private View.OnClickListener defButtonListener = new View.OnClickListener(){//если нажата кнопка По умолчанию то
		public void onClick(View v) {//создаём карту
			HashMap<String, Boolean> m = new HashMap<String, Boolean>();
			m.put(SettingBase.sets[0], Boolean.valueOf(false));
			m.put(SettingBase.sets[1], Boolean.valueOf(true));
			m.put(SettingBase.sets[3], Boolean.valueOf(true));
			m.put(SettingBase.sets[4], Boolean.valueOf(true));
			SettingBase.put(SendActivity.this, m);
			SendActivity.this.finish();
		}
		
	};

    @Override
    protected void onResume() {
            // The lock is acquired without a timeout and is held until onPause releases it.
            mWakeLock.acquire();
            super.onResume();
    }

    @Override
    protected void onPause() {
            // A default wake lock is reference counted, and releasing one that is not held throws
            // a RuntimeException, so release is guarded by isHeld.
            if(mWakeLock.isHeld())
                    mWakeLock.release();
            super.onPause();
    }

    
	private void setLockScreen() {
		mPowerManager	= (PowerManager)  getSystemService(Context.POWER_SERVICE);
		// The class name serves as the wake lock tag.
		mWakeLock 		= mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
	}

}
