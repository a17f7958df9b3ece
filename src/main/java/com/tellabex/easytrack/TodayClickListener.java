/*
 * Scrolls the activity's time axis back to the current time when clicked.
 */
package com.tellabex.easytrack;

import android.view.View;

class TodayClickListener implements View.OnClickListener {

	final EasyTrackActivity activity;
	TodayClickListener(EasyTrackActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
        activity.updateTimeAxisToNow();
	}

}
