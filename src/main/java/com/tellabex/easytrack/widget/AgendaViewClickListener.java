/*
 * Forwards clicks on agenda rows to the owning AgendaView's itemClickListener. The Event is read
 * from the tag of the row's detail title TextView; views that are not AgendaItemContainer are
 * ignored.
 */
package com.tellabex.easytrack.widget;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tellabex.easytrack.R;
import com.tellabex.easytrack.model.Event;

class AgendaViewClickListener implements View.OnClickListener
{

	final AgendaView view;

	AgendaViewClickListener(AgendaView view)
	{
		this.view = view;
	}

	@Override
	public void onClick(View v)
	{
		Log.d("EasyTrack:AgendaView", "Agenda item clicked" + v);
		if (v instanceof AgendaItemContainer)
		{
			AgendaItemContainer container = (AgendaItemContainer) v;
			TextView title = (TextView) container.findViewById(R.id.agenda_listitem_detail_title);
			Event event = (Event) title.getTag();
			// With no listener set on the view, the click is dropped.
			if (this.view.itemClickListener != null)
				this.view.itemClickListener.onEventSelected(event);
		}
	}

}
