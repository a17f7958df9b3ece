package com.tellabex.easytrack.widget;

/**
 * Holds the row band and the column a point hits in a CalendarView.
 */
class CalendarDayPosition
{
	public int row;
	public int column;

	final CalendarView view;

	CalendarDayPosition(CalendarView view)
	{
		this.view = view;
	}
}
