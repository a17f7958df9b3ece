/*
 * Leaves the decompose screen with RESULT_CANCELED, without copying the edited event into the root
 * event or handing anything to the application.
 */
package com.tellabex.easytrack;

import android.app.Activity;
import android.view.View;

class DecomposeCancelClickListener implements View.OnClickListener {

	final DecomposeEventActivity activity;
	DecomposeCancelClickListener(DecomposeEventActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
	}

}
