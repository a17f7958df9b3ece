/*
 * Callback that AgendaViewClickListener invokes with the Event of a clicked agenda row.
 */
package com.tellabex.easytrack.widget;

import com.tellabex.easytrack.model.Event;

public interface OnEventSelectedListener
{
	public void onEventSelected(Event event);
}
