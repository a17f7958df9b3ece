package com.tellabex.easytrack.widget;

/**
 * index starts at -1 until a caller assigns one.
 */
class CalendarLayoutParams
{
	public int index;
	public int left;
	public int right;
	public int top;
	public int bottom;
	public int padding;
	final CalendarAppWidgetService service;

	CalendarLayoutParams(CalendarAppWidgetService service)
	{
		this.service = service;
		this.index = -1;
	}
}
