package com.tellabex.easytrack.widget;

/**
 * selectedDay starts at -1 until a caller assigns one.
 */
class CalendarLayoutParams
{
	public int selectedDay;
	public int widgetId;
	public int leadingDays;
	public int layoutId;
	public int year;
	public int month;
	final CalendarAppWidgetService service;

	CalendarLayoutParams(CalendarAppWidgetService service)
	{
		this.service = service;
		this.selectedDay = -1;
	}
}
