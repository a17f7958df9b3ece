/*
 * Callback that receives the Event behind a clicked agenda item.
 */
package com.tellabex.easytrack.widget;

import com.tellabex.easytrack.model.Event;

public interface OnAgendaItemClickListener
{
	public void onAgendaItemClicked(Event item);
}
