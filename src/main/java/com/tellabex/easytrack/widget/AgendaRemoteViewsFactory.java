/*
 * Supplies the rows of an agenda list widget. onCreate and onDataSetChanged reload all events
 * through DbHelper.getEventsAfter(null), remove past one-off events, move repeating ones forward
 * to their next occurrence, and sort the result. getViewAt then turns each item into an
 * agenda_aw_item row. It shows the date only on the first row of each day and the splitter only
 * between days, so both checks depend on the order those reloads leave. Every row carries a
 * fill-in intent that opens EventEditorActivity for that event's type and name.
 */
package com.tellabex.easytrack.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.tellabex.easytrack.EventEditorActivity;
import com.tellabex.easytrack.R;
import com.tellabex.easytrack.Util;
import com.tellabex.easytrack.model.ActivityEvent;
import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.model.Event;
import com.tellabex.easytrack.model.Reminder;

import java.util.ArrayList;
import java.util.Collections;

public class AgendaRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Raw list of Event objects shared by every method here. Each reload replaces it as a whole,
	 * and it is never left null.
	 */
	private ArrayList items;
	final AgendaAppWidgetService service;
	private Context context;
	
	public AgendaRemoteViewsFactory(AgendaAppWidgetService service, Context context) {
		this.service = service;
		items = new ArrayList();
		this.context = context;
		
	}

	/**
	 * Edits the list in place and also changes the event objects it keeps. An event whose time is
	 * not after now is removed, unless it is type 1 (ActivityEvent) or type 5 (Reminder). For
	 * those two, Util.nextRepeatTime uses the event's repeat value to find the next occurrence. A
	 * null result removes the event; otherwise its start or trigger time is moved to that
	 * occurrence.
	 */
	private void dropExpiredEvents(ArrayList list) {		
		// A null or empty list is left as it is.
		if (list == null || list.size() == 0)
			return;
		Time now = new Time();
		now.setToNow();
		for (int i = 0; i < list.size(); ++i) {
			Event ev = (Event) list.get(i);
			Time t = Util.getEventTime(ev);
			
			// drop expired activities
			if (t.after(now) == false) {				
				// Only types 1 and 5 carry a repeat value; past events of any other type are
				// removed below.
				if (ev.getType() == 1 || ev.getType() == 5) { 
					int repeat = 0;
					switch (ev.getType()) {
					case 1:
						repeat = ((ActivityEvent) ev).getRepeat();
						break;
					case 5:
						repeat = ((Reminder) ev).getRepeat();
						break;
					}
					Time start = Util.nextRepeatTime(repeat, t, now);
					if (start == null) {
						// After a removal the next element shifts into slot i, so i is stepped
						// back to examine it next; without this, the element after each removal
						// would be skipped.
						list.remove(i);
						--i;
					}
					else {
						// update start time
						switch (ev.getType()) {
	
						case 1:
							((ActivityEvent) ev).setStartTime(start);
							break;
	
						case 5:
							((Reminder) ev).setTriggerTime(start);
							break;
						}						
					}

				}
				else {
					list.remove(i);
					--i;					
				}

			}
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids shift whenever the list is reloaded; this is why
		// hasStableIds returns false.
		return i;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null makes the host use its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int i) {
		RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.agenda_aw_item);
		// An out-of-range position still gets the empty row layout rather than an exception.
		if (items.size() > i) {
			Event ev = (Event) items.get(i);
			Time t = Util.getEventTime(ev);
			
			// The day is zero-padded, so 7 becomes "07"; Time.month is 0-based, so March (2) is
			// passed as 3.
			views.setTextViewText(R.id.agenda_aw_item_day, String.format("%02d", t.monthDay));
			views.setTextViewText(R.id.agenda_aw_item_month, Util.getMonthName(t.month +1, this.context));
			String timeStr = String.format("%02d:%02d", t.hour, t.minute);

			views.setImageViewResource(R.id.agenda_aw_item_badge, ev.getIconRes());
			views.setTextViewText(R.id.agenda_aw_item_time, timeStr);
			views.setTextViewText(R.id.agenda_aw_item_text, ev.getNote());
			
			// The last row never shows the horizontal splitter.
			if (i == items.size() - 1) 
				views.setViewVisibility(R.id.agenda_aw_item_splitter_h, View.INVISIBLE);
			else {
				// dynamic hide h-splitter line
				Time next = Util.getEventTime((Event) items.get(i+1));
				// When the next item falls on the same calendar day, the splitter is hidden so
				// that the rows of one day read as a single group.
				if ((next.year == t.year) && (next.month == t.month) && (next.monthDay == t.monthDay)) 
					views.setViewVisibility(R.id.agenda_aw_item_splitter_h, View.INVISIBLE);
				else
					views.setViewVisibility(R.id.agenda_aw_item_splitter_h, View.VISIBLE);
			}
			// When the previous item falls on the same day, the day and month labels are hidden,
			// so the date appears only once per day; row 0 always shows them.
			if (i > 0) {
				// dynamic hide day labels
				Time prev = Util.getEventTime((Event) items.get(i-1));
				if ((prev.year == t.year) && (prev.month == t.month) && (prev.monthDay == t.monthDay)) {
					views.setViewVisibility(R.id.agenda_aw_item_day, View.INVISIBLE);
					views.setViewVisibility(R.id.agenda_aw_item_month, View.INVISIBLE);
				}
				else {
					views.setViewVisibility(R.id.agenda_aw_item_day, View.VISIBLE);
					views.setViewVisibility(R.id.agenda_aw_item_month, View.VISIBLE);
				}
			}
			else if (i == 0) {
				views.setViewVisibility(R.id.agenda_aw_item_day, View.VISIBLE);
				views.setViewVisibility(R.id.agenda_aw_item_month, View.VISIBLE);				
			}
			
			// A fill-in intent only takes effect when it is merged into a pending-intent template
			// set on the collection view.
			Intent tapIntent = new Intent();
			tapIntent.setClass(this.service, EventEditorActivity.class);
			Bundle b = new Bundle();
			b.putInt("data.eventtype", ev.getType());
			// The event's name serves as its identifier for the editor.
			b.putString("data.eventid", ev.getName());
			tapIntent.putExtras(b);
			
			// The same intent is bound to the time, the text and the whole row, so a tap on any of
			// them opens the same editor.
			views.setOnClickFillInIntent(R.id.agenda_aw_item_time, tapIntent);
			views.setOnClickFillInIntent(R.id.agenda_aw_item_text, tapIntent);
			views.setOnClickFillInIntent(R.id.agenda_aw_item, tapIntent);
		}
		return views;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onCreate() {
		
		// A null result from the database is replaced with an empty list, so getCount and
		// onDestroy can always use items.
		items = DbHelper.getInstance(context).getEventsAfter(null); 
		if (items == null) items = new ArrayList(); 
		else {
			dropExpiredEvents(items);
			Collections.sort(items);			
		}
	}

	@Override
	public void onDataSetChanged() {
		// Runs the same load, filter and sort as onCreate whenever the host reports changed data.
		items = DbHelper.getInstance(context).getEventsAfter(null); 
		if (items == null) items = new ArrayList(); 
		else {
			dropExpiredEvents(items);
			Collections.sort(items);			
		}
	}

	@Override
	public void onDestroy() {
		items.clear();
	}

}
