/*
 * Shows the main layout under a custom title bar. The title feature is requested before
 * setContentView, and the title layout is set after it.
 */
package ru.lordera;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import org.sellelin.roads.R;

public class CustomWindow extends Activity {
 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		Window window = getWindow();
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
	    R.layout.window_title);

	}
	 
}
