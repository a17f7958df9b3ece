/*
 * Base event holding a name, a trimmed note, start and end times, a result code, a done flag and a
 * type code, plus static tables that map type and repeat codes to resource labels and icons.
 * Subclass constructors set the type through setType and override getTypeCode. The copy
 * constructor and copyFrom duplicate the shared fields but leave result alone. compareTo orders
 * events through compareByTime, which compares the times Util.getEventTime picks for each.
 */
package com.tellabex.easytrack.model;

import android.content.Context;
import android.text.format.Time;

import com.tellabex.easytrack.R;
import com.tellabex.easytrack.Util;

public class Event implements Comparable {

	public Event() {

	}

	/**
	 * Times are copied into new Time objects; a null time stays null. result is not copied; Goal
	 * copies it itself.
	 */
	public Event(Event e) {
		name = e.name;
		note = e.note;
		startTime = e.startTime == null ? null : new Time(e.startTime);
		endTime = e.endTime == null ? null : new Time(e.endTime);
		done = e.done;
		type = e.type;

	}

	private String name = "";
	private String note = null;
	private Time startTime = null;
	private Time endTime = null;
	private int result = 0;
	private boolean done = false;

	/**
	 * Builds a fresh option with only the small icon and label; listIconRes stays 0, and a type
	 * outside 1 to 5 gets only its type, with a null label.
	 */
	public static CategoryOption getCategory(Context ctx, int type) {
		CategoryOption co = new CategoryOption();
		co.type = type;

		switch (type) {
		case 1:
			co.bigIconRes = R.drawable.activity;
			co.label = ctx.getString(R.string.activity);
			break;
		case 2:
			co.bigIconRes = R.drawable.goal;
			co.label = ctx.getString(R.string.goal);
			break;
		case 3:
			co.bigIconRes = R.drawable.idea;
			co.label = ctx.getString(R.string.idea);
			break;
		case 4:
			co.bigIconRes = R.drawable.question;
			co.label = ctx.getString(R.string.question);
			break;
		case 5:
			co.bigIconRes = R.drawable.reminder;
			co.label = ctx.getString(R.string.reminder);
			break;
		default:
			break;
		}

		return co;
	}

	/**
	 * Returns the five categories in type order, so array index equals type minus 1, each with its
	 * big and list icons.
	 */
	public static CategoryOption[] getCategories(Context ctx) {

		CategoryOption[] outs = new CategoryOption[5];

		CategoryOption co = new CategoryOption();

		co.type = 1;
		co.bigIconRes = R.drawable.activity_big;
		co.listIconRes = R.drawable.activity_li;
		co.label = ctx.getString(R.string.activity);
		outs[0] = co;

		co = new CategoryOption();
		co.type = 2;
		co.bigIconRes = R.drawable.goal_big;
		co.listIconRes = R.drawable.goal_li;
		co.label = ctx.getString(R.string.goal);
		outs[1] = co;

		co = new CategoryOption();
		co.type = 3;
		co.bigIconRes = R.drawable.idea_big;
		co.listIconRes = R.drawable.idea_li;
		co.label = ctx.getString(R.string.idea);
		outs[2] = co;

		co = new CategoryOption();
		co.type = 4;
		co.bigIconRes = R.drawable.question_big;
		co.listIconRes = R.drawable.question_li;
		co.label = ctx.getString(R.string.question);
		outs[3] = co;

		co = new CategoryOption();
		co.type = 5;
		co.bigIconRes = R.drawable.reminder_big;

		co.listIconRes = R.drawable.reminder_li;
		co.label = ctx.getString(R.string.reminder);
		outs[4] = co;

		return outs;

	}

	/**
	 * Array order is not code order: weekday (code 7) sits at index 2, between daily (1) and
	 * weekly (2), so a position in this array is not the repeat code.
	 */
	public static RepeatOption[] getRepeatOptions(Context ctx) {
		RepeatOption[] outs = new RepeatOption[8];

		RepeatOption op = new RepeatOption();
		op.code = 0;
		op.label = ctx.getString(R.string.onetimeevent);

		outs[0] = op;

		// repeat daily
		op = new RepeatOption();
		op.code = 1;
		op.label = ctx.getString(R.string.daily);

		outs[1] = op;

		// repeat on weekdays
		op = new RepeatOption();
		op.code = 7;
		op.label = ctx.getString(R.string.weekday);

		outs[2] = op;

		// repeat weekly
		op = new RepeatOption();
		op.code = 2;
		op.label = ctx.getString(R.string.weekly);

		outs[3] = op;

		// repeat weekly 2
		op = new RepeatOption();
		op.code = 3;
		op.label = ctx.getString(R.string.weekly2);

		outs[4] = op;

		// repeat monthly
		op = new RepeatOption();
		op.code = 4;
		op.label = ctx.getString(R.string.monthly);

		outs[5] = op;

		// repeat monthly2
		op = new RepeatOption();
		op.code = 5;
		op.label = ctx.getString(R.string.monthly2);
		outs[6] = op;

		// repeat yearly
		op = new RepeatOption();
		op.code = 6;
		op.label = ctx.getString(R.string.yearly);

		outs[7] = op;

		return outs;

	}

	/**
	 * Accepts 0 to 7 plus the single extra value 80000000; for example 8 or -1 return false and
	 * 80000000 returns true.
	 */
	public static boolean isValidRepeat(int repeat) {
		if (repeat < 0 || repeat > 7) {
			if (repeat != 80000000) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only codes 1 to 5 pass, so the field's starting value of -1 fails this check.
	 */
	public static boolean isValidType(int type) {
		return type >= 1
				&& type <= 5;

	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	/**
	 * Same field copy as the copy constructor: times are duplicated into new objects and result
	 * keeps its current value.
	 */
	public void copyFrom(Event e) {
		name = e.name;
		note = e.note;
		startTime = e.startTime == null ? null : new Time(e.startTime);
		endTime = e.endTime == null ? null : new Time(e.endTime);
		done = e.done;
		this.type = e.type;

	}

	/**
	 * This event orders before a null one, since -1 is returned without looking at any time.
	 */
	public int compareByTime(Event o) {
		if (o == null) {
			return -1;
		}
		return Time.compare(Util.getEventTime(this), Util.getEventTime(o));
	}

	public void setEndTime(Time endTime) {
		this.endTime = endTime;
	}

	/**
	 * Stays -1 until a subclass constructor or a copy sets it.
	 */
	private int type = -1;

	protected void setType(int t) {
		this.type = t;
	}

	@Override
	public int compareTo(Object another) {
		return compareByTime((Event) another);
	}

	/**
	 * Out-of-range codes, such as 6, are stored as 0.
	 */
	public void setResult(int result) {
		if (ResultTypes.isValidResult(result)) {
			this.result = result;
		} else {
			this.result = 0;
		}
	}

	/**
	 * A null note stays null; otherwise leading and trailing whitespace is removed before it is
	 * stored.
	 */
	public void setNote(String note) {

		this.note = note;
		if(this.note!=null){
			this.note = this.note.trim();
		}
		
	}

	/**
	 * The base class returns -1; each subclass overrides this with its own fixed code.
	 */
	public int getTypeCode() {
		return -1;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getNote() {
		return note;
	}

	public Time getStartTime() {
		return startTime;
	}

	public Time getEndTime() {
		return endTime;
	}

	public int getType() {
		return type;
	}

	/**
	 * Any type outside 1 to 5 returns 0.
	 */
	public int getIconRes() {
		int res = 0;
		switch (type) {
		case 1:
			res = R.drawable.activity;
			break;
		case 2:
			res = R.drawable.goal;
			break;
		case 3:
			res = R.drawable.idea;
			break;
		case 4:
			res = R.drawable.question;
			break;
		case 5:
			res = R.drawable.reminder;
			break;
		default:
			break;
		}

		return res;
	}

	/**
	 * Takes the first 15 characters of Time.toString, its compact date-T-time part; a null time
	 * gives the all-zero placeholder of the same length.
	 */
	public String getEndTimeString() {
		String endTimeString = null;
		Time endTime = getEndTime();
		if (endTime == null) {
			endTimeString = "00000000T000000";
		} else {
			endTimeString = endTime.toString().substring(0, 15);
		}

		return endTimeString;
	}

	/**
	 * Same formatting as getEndTimeString, applied to the start time.
	 */
	public String getStartTimeString() {
		String startTimeString = null;
		Time startTime = getStartTime();
		if (startTime == null) {
			startTimeString = "00000000T000000";
		} else {
			startTimeString = startTime.toString().substring(0, 15);
		}

		return startTimeString;
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * No method clears done; it only returns to false by copying from an event whose done is
	 * false.
	 */
	public void markDone() {
		done = true;
	}

	public int getResult() {
		return result;
	}
}
