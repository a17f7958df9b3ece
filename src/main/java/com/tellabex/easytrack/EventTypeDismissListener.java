/*
 * Continues a date selection after the event type dialog closes. When the dialog's result code is
 * 1, it opens the event editor in add mode for the time captured when the dialog was shown.
 */
package com.tellabex.easytrack;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

class EventTypeDismissListener implements DialogInterface.OnDismissListener {

	final TimeSelectListener host;
	/**
	 * This is the tapped date, kept from the selection so that it is still available when the
	 * dialog is dismissed.
	 */
	private final Time time;
	
	EventTypeDismissListener(TimeSelectListener host, Time time) {
		super();
		this.host = host;
		this.time = time;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
        EventTypeDialog etd = (EventTypeDialog) dialog;
        if (etd.getResultCode() == 1) {
	        Log.d("EasyTrack:EasyTrackActivity", "type select ok");
	        
	        host.activity.selectedTime = null;
        	Intent intent = new Intent();
            intent.setClass(host.activity, EventEditorActivity.class);
            intent.setAction("com.tellabex.easytrack.addevent");
            intent.putExtra("data.createtime", time.toMillis(false));
        	// The editor is started with startActivity rather than startActivityForResult, so on
        	// this path no result comes back to the activity.
        	host.activity.startActivity(intent);	        
        }
	}

}
