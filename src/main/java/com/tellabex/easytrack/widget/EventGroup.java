/*
 * Holds the events that fall into one time slot of a TimeAxis, along with the slot's date and
 * position. It can turn those events into one map per list row, and it compares slots by day or by
 * hour depending on the axis unit type.
 */
package com.tellabex.easytrack.widget;

import android.text.format.Time;

import com.tellabex.easytrack.Util;
import com.tellabex.easytrack.model.Event;
import com.tellabex.easytrack.util.DateTimes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventGroup {
	public float positionY;
	public float scrollOffset;
	/**
	 * Untyped list of Event objects. buildEventMaps casts it to ArrayList<Event>, so adding any
	 * other type fails there with a ClassCastException.
	 */
	public ArrayList events;
	public Time date;
	final TimeAxis axis;
	public EventGroup(TimeAxis axis)
	{
		super();
		this.axis = axis;
		events = new ArrayList();
	}
	
	public ArrayList buildEventMaps()
	{
		// Each map holds one row under the keys eventbadge, eventtime and eventtitle. Rows keep
		// the order of events, so a row's position equals the event's index.
		ArrayList list = new ArrayList();
		for(Event evt : (ArrayList<Event>)events)
		{
			Map map = new HashMap();
			map.put("eventbadge",Util.getEventIcon(evt));
			map.put("eventtime", DateTimes.formatDateTime(Util.getEventTime(evt)));
			map.put("eventtitle",evt.getNote());
			list.add(map);
		}
		return list;
	}
	
	public boolean isSameTimeSlot(EventGroup group)
	{
		if(group!=null)
		{
			// Only unit types 2 and 3 are compared; any other type, or a null group, yields false.
			// Both dates must be non-null. Example: with type 2, 10:15 and 22:40 on the same day
			// match; with type 3 they do not.
			switch(axis.unitType)
			{
			// same day
			case 2:
				if(group.date.year == date.year && group.date.month == date.month && group.date.monthDay == date.monthDay)
					return true;
				break;
			// same hour
			case 3:
				if(group.date.year == date.year && group.date.month == date.month && group.date.monthDay == date.monthDay &&
						group.date.hour == date.hour)
					return true;
				break;
			}			
		}
		return false;
	}
}
