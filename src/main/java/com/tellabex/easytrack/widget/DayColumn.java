/*
 * Layout record for one TimeAxis column: its screen offset, width, label and label position, date,
 * events, and 31 per-day lists that start null.
 */
package com.tellabex.easytrack.widget;

import android.text.format.Time;

import java.util.ArrayList;

class DayColumn {
	DayColumn (TimeAxis parent) {
		axis = parent;
		date = new Time();
		events = new ArrayList();
		eventsByDay = new ArrayList[31];
	}
	final TimeAxis axis;
	public ArrayList [] eventsByDay;

	public float x, y; // screen offset
	public Time date;
	public float width;
	public float labelX, labelY;
	public String label;

	public ArrayList events;

}
