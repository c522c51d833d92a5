/*
 * On any received broadcast, launches Start_layout in a new task when the setting keyed by
 * SettingBase.sets[4] is true.
 */
package ru.lordera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Map<String,Boolean> settings = SettingBase.get(context,SettingBase.sets);
		if(settings.get(SettingBase.sets[4])){
			Intent intent_app = new Intent(context,Start_layout.class);
			// NEW_TASK is needed because the receiver's context is not an activity.
			intent_app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent_app);
		}

	}

}
