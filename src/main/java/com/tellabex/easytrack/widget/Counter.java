/*
 * Mutable boxed integer that callers can share and decrease in place; a null start value makes
 * getValue and decrease throw on unboxing.
 */
package com.tellabex.easytrack.widget;

class Counter
{
	final CalendarAppWidgetService service;

	Integer value;

	public Counter(CalendarAppWidgetService service, Integer v)
	{
		this.service = service;
		this.value = v;
	}

	public int getValue()
	{
		return this.value;
	}

	public void decrease(int v)
	{
		this.value -= v;
	}

	@Override
	public String toString()
	{
		return this.value.toString();
	}
}
