/*
 * Plain bundle of an event's display fields: category, repeat and result as text, start and end
 * times, title, description and location.
 */
package com.tellabex.easytrack.model;

import android.text.format.Time;

public class EventRecord {
	public String category;
	public String repeatText;
	public Time startTime;
	public Time endTime;
	public String resultText;
	public String title;
	public String description;
	public String location;
}
