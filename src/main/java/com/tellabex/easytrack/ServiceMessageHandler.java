/*
 * Runs the service's work on the looper it is given. Message 101 rebuilds reminders. Message 102
 * shows a due reminder, marks it done, rebuilds reminders and releases the wake lock for its start
 * id. Message 103 does one-time setup, and the service's initialized flag limits it to once per
 * service instance.
 */
package com.tellabex.easytrack;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.tellabex.easytrack.model.DbHelper;

class ServiceMessageHandler extends Handler {

	final EasyTrackService service;
	
	public ServiceMessageHandler(EasyTrackService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		// arg1 carries the start id, which only message 102 uses, to release the matching wake
		// lock.
		int startId = msg.arg1;
		switch (msg.what) {
        case 101: // MSG_REFRESH_REMINDERS
        	Log.d("EasyTrack:EasyTrackService", "Msg : MSG_REFRESH_REMINDERS");
        	service.refreshReminders();
        	break;
        case 102: // MSG_NOTIFY_REMINDERS
        	// The Bundle in obj must hold reminderid, data.eventtype and data.eventid; a message
        	// whose obj is null fails here.
        	String id = ((Bundle)msg.obj).getString("reminderid");
        	int eventType = ((Bundle)msg.obj).getInt("data.eventtype");
        	String eventId = ((Bundle)msg.obj).getString("data.eventid");
        	Log.d("EasyTrack:EasyTrackService", "Msg : MSG_NOTIFY_REMINDERS, id:" + id
        			+ " eventtype:" + eventType + " eventId:" + eventId);
        	service.notifyReminder(id, eventType, eventId);
        	// The reminder is marked done before refreshReminders runs, so the rebuild reads it as
        	// already done.
        	DbHelper.getInstance(service).markReminderDone(id);
			Log.d("EasyTrack:EasyTrackService", "Update reminder " + id + " to done");
			service.refreshReminders();
			// The wake lock is released last, after all the work for this start id.
			AlertReceiver.releaseWakeLock(service, startId);
			break;
        case 103: // init service
        	Log.d("EasyTrack:EasyTrackService", "Init service:" + service.initialized);
        	if (!service.initialized) {
    			AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
    			// Next midnight.
    			Time triggerTime = new Time();
    			triggerTime.setToNow();
    			triggerTime.allDay = true;
    			// This gives tomorrow at 00:00:00. The day is advanced before the time fields are
    			// zeroed, and normalize rolls over month and year, so 31 January becomes 1
    			// February.
    			triggerTime.monthDay++;
    			triggerTime.second = 0;
            	triggerTime.minute = 0;
            	triggerTime.hour = 0;
            	triggerTime.normalize(false);
        		
    			Intent intent = new Intent("com.tellabex.easytrack.update_widget");
    			PendingIntent pendingAlert = PendingIntent.getBroadcast(service, 0, intent,
    					PendingIntent.FLAG_CANCEL_CURRENT);
    			// RTC_WAKEUP fires at that wall-clock time even while the device sleeps, and the
    			// alarm is set once, not repeated here.
    			am.set(AlarmManager.RTC_WAKEUP, triggerTime.toMillis(false),
    					pendingAlert);
    			service.refreshReminders();
        		service.initialized = true;
        	}
			break;
		}
	}
}
