/*
 * Serves the agenda list's RemoteViews factory and controls a refresh animation thread through
 * start commands. startanimation replaces any running AgendaUpdateThread with a new one,
 * stopanimation stops it, and any other action asks the widget provider to redraw. Six sync frame
 * bitmaps are decoded when the service is created and recycled when it is destroyed.
 */
package com.tellabex.easytrack.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RemoteViewsService;

import com.tellabex.easytrack.R;

public class AgendaAppWidgetService extends RemoteViewsService {
	
	/**
	 * Frames decoded once in onCreate and held for the service's lifetime.
	 */
	Bitmap frame1 = null;
	Bitmap frame2 = null;
	Bitmap frame3 = null;
	Bitmap frame4 = null;
	Bitmap frame5 = null;
	Bitmap frame6 = null;
	private AgendaUpdateThread animator = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("EasyTrack:AgendaAppWidgetService", "Agenda widget service on create");
		frame1 = BitmapFactory.decodeResource(getResources(), R.drawable.sync_1_bg);
		frame2 = BitmapFactory.decodeResource(getResources(), R.drawable.sync_2);
		frame3 = BitmapFactory.decodeResource(getResources(), R.drawable.sync_3);
		frame4 = BitmapFactory.decodeResource(getResources(), R.drawable.sync_4);
		frame5 = BitmapFactory.decodeResource(getResources(), R.drawable.sync_5);
		frame6 = BitmapFactory.decodeResource(getResources(), R.drawable.sync_6);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("EasyTrack:AgendaAppWidgetService", "Agenda widget service on destroy");
		frame1.recycle();
		frame2.recycle();
		frame3.recycle();
		frame4.recycle();
		frame5.recycle();
		frame6.recycle();
	}
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		Log.d("EasyTrack:AgendaAppWidgetService", "onGetViewFactory");
		// Each call builds a new factory that receives both this service and the application
		// context.
		return new AgendaRemoteViewsFactory(this, getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("EasyTrack:AgendaAppWidgetService", "Agenda widget service on start command:" + intent);

		// A null intent, as delivered when the system restarts a sticky service, is passed on to
		// the base behaviour.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		} else {
			
			String action = intent.getAction();
			
			
			if ("startanimation".equals(action)) {
				// The service keeps a single thread reference, and the previous thread is told to
				// stop before a new one starts.
				if (animator != null) {
					animator.stopAnimation();
					animator= null;
				}
				animator = new AgendaUpdateThread(this);
				animator.start();
			} else if ("stopanimation".equals(action)) {
				if (animator != null) {
					animator.stopAnimation();
					animator = null;
				}
			} else {
				Log.d("EasyTrack:AgendaAppWidgetService", "Try to update agenda");
				Intent updateWidget = new Intent();
				updateWidget.setAction("com.tellabex.easytrack.update_widget");
				// Any other action, including none, is turned into the provider's update
				// broadcast, which redraws every widget instance.
				sendBroadcast(updateWidget);
			}
			// START_STICKY makes the system recreate the service after it is killed.
			return START_STICKY;
		}
	}
}
