/*
 * Shows an untitled about screen with a label and body text in fonts loaded from assets. The body
 * is a string resource followed by the installed version name and a fixed description. A
 * screen-bright wake lock is created during onCreate, acquired in onResume and released in
 * onPause, so the screen stays lit only while this screen is in front. The Back, Menu and Home key
 * codes close it.
 */
package ru.lordera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import org.sellelin.roads.R;

public class AboutActivity extends Activity {
	TextView aboutText;
	TextView text;
	private PowerManager mPowerManager;
	public PowerManager.WakeLock mWakeLock; // удержание экрана включённым
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_layout);
		 // Must run before onResume, which acquires mWakeLock without a null check.
		 setLockScreen();
		Typeface tf = Typeface.createFromAsset(getAssets(), "NGT55.otf");
		
		aboutText = (TextView) findViewById(R.id.about_label);
		aboutText.setTypeface(Typeface.createFromAsset(getAssets(), "NGT75.otf"));
		text = (TextView) findViewById(R.id.about_text);
		text.setTypeface(tf);	
		String version="";
		try {
			// If the package lookup fails, version stays empty and the text shows a blank version.
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {;}
		String mess = getResources().getString(R.string.about_text);
			mess+="\n"
				+"\nВерсия: "
				+version
				+"\n"
				+"\nПрограмма предназначена для"
				+"\nавтоматического сбора информации"
				+"\nо качестве дорожного покрытия.";
			text.setText(mess);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_HOME:
        	finish();
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }
	private void setLockScreen() {
		mPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());

	}
	@Override
	protected void onResume() {
		mWakeLock.acquire();
		super.onResume();
	}
	@Override
	protected void onPause() {
		// The check avoids releasing a lock that is not held, which would throw.
		if(mWakeLock.isHeld()) mWakeLock.release();
		super.onPause();
	}
}
