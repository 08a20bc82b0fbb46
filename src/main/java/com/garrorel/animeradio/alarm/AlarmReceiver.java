/*
 * When the alarm broadcast arrives, launches RadioActivity in a fresh cleared task, passing on the
 * broadcast's message extra and the current time.
 */
package com.garrorel.animeradio.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrorel.animeradio.RadioActivity;

public class AlarmReceiver extends BroadcastReceiver {
	

	public static final String MESSAGE = "message";
	public static final String TIME = "time";
	public static final String ON = "on";
	public static final String OFF = "off";


	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extras bundle or a failed launch throws. The error is only printed, so the
		// alarm then does nothing.
		try {
			String message = intent.getExtras().getString(MESSAGE);

			Intent alarmIntent = new Intent(context, RadioActivity.class);
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			alarmIntent.putExtra(MESSAGE, message);
			alarmIntent.putExtra(TIME, System.currentTimeMillis());

			context.startActivity(alarmIntent);
			clearAbortBroadcast();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
