/*
 * Stand-in for the weather plugin's receiver of com.tellabex.easytrack.manualupdate, the agenda
 * widget's refresh button (see README): it answers beginupdate, reloads its data, posts the
 * reminders again and answers updateweather.
 */
package com.tellabex.easytrack.plugins.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.sendBroadcast(new Intent("com.tellabex.easytrack.beginupdate"));
		MainService.postReminders(context, WeatherData.load());
		context.sendBroadcast(new Intent("com.tellabex.easytrack.updateweather"));
	}
}
