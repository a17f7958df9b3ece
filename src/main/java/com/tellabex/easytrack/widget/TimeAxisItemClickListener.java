/*
 * Handles a tap on a row in the TimeAxis popup list. It closes the popup, passes the tapped Event
 * to the listener and resets the selection.
 */
package com.tellabex.easytrack.widget;

import android.view.View;
import android.widget.AdapterView;

import com.tellabex.easytrack.model.Event;

class TimeAxisItemClickListener implements AdapterView.OnItemClickListener {

	final TimeAxis axis;
	
	TimeAxisItemClickListener(TimeAxis axis)
	{
		super();
		this.axis = axis;
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		axis.popupWindow.dismiss();
		axis.popupWindow = null;
		
		if(axis.popupItemClickListener!=null && axis.selectedCell!=null)
		{
			// The position is used directly as an index into selectedCell.events, so the popup
			// rows must keep that list's order, as buildEventMaps does.
			if(axis.selectedCell.events.size()>0)
				axis.popupItemClickListener.onAgendaItemClicked((Event)axis.selectedCell.events.get(position));
		}
		
		// Clearing happens after the callback, so the listener receives the Event before the list
		// is emptied.
		if(axis.selectedCell!=null)
			axis.selectedCell.events.clear();
		axis.selectedCell = null;
	}

}
