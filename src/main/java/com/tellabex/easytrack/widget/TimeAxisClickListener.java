/*
 * Handles a click in the TimeAxis popup by closing it and reporting the selected cell's date.
 */
package com.tellabex.easytrack.widget;

import android.view.View;

class TimeAxisClickListener implements View.OnClickListener {

	final TimeAxis axis;
	TimeAxisClickListener(TimeAxis axis)
	{
		super();
		this.axis = axis;
	}

	public void onClick(View v) {
		// The popup must be showing here, since popupWindow is dereferenced without a null check.
		axis.popupWindow.dismiss();
		axis.popupWindow = null;
		
		// The date is read before selectedCell is cleared and then nulled.
		if(axis.addEventListener!=null && axis.selectedCell!=null)
			axis.addEventListener.onDateSelected(axis.selectedCell.date);
		if(axis.selectedCell!=null)
			axis.selectedCell.events.clear();
		axis.selectedCell = null;
	}

}
