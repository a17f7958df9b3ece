/*
 * Forwards alarm broadcasts that carry the alert-time action to EasyTrackService as an
 * alert-notify start, and holds a partial wake lock so the CPU stays awake until the service
 * finishes that start. startServiceWithWakeLock creates the lock once, acquires it and starts the
 * service. releaseWakeLock releases the lock only when stopSelfResult accepts the given start id.
 * Both methods synchronize on one static lock object, so the lazy creation and the release cannot
 * interleave.
 */
package com.tellabex.easytrack;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class AlertReceiver extends BroadcastReceiver {

    private static final Object lock = new Object();
    private static PowerManager.WakeLock wakeLock; 

    public static void startServiceWithWakeLock(Context context, Intent intent) {
        synchronized (lock) {
            Log.d("EasyTrack:AlertReceiver","Try to begin starting service");
            if (wakeLock == null) {
                PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                // The lock is not reference counted, so any number of acquire calls are undone by
                // a single release.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
            context.startService(intent);
        }
    }

    public static void releaseWakeLock(Service service , int startId) {
        synchronized (lock) {
            Log.d("EasyTrack:AlertReceiver", "try to finishing starting service");
            if (wakeLock != null) {
                // stopSelfResult returns false when a newer start request has arrived since
                // startId, so the lock stays held for that newer request.
                if (service.stopSelfResult(startId)) {
                    wakeLock.release();
                }
            }
        }
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {

	       String action = intent.getAction();
	       Log.d("EasyTrack:AlertReceiver", "alert receiver: " + intent.getAction());

	       if ("com.tellabex.easytrack.action.altertime".equals(action)) {
	           Intent i = new Intent();
	           i.setClass(context, EasyTrackService.class);
	           // All extras of the alarm intent are copied into the service intent.
	           i.putExtras(intent);
	           i.setAction("com.tellabex.easytrack.action.alternotify");
	           i.putExtra("releasewakelock", true);
	           startServiceWithWakeLock(context, i);
	       }
		return;
	}
}
