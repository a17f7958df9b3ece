/*
 * Reminder event with type code 5, linked to another event through an event type and id. It
 * carries a trigger time, an offset code picked from sixteen labelled choices, and alarm mode,
 * repeat, alert type and flag codes. Each code setter tests its value against a static range and
 * falls back to 0, or to -1 for the event type. createPendingIntent turns the reminder into a
 * broadcast aimed at AlertReceiver and caches the result.
 */
package com.tellabex.easytrack.model;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;

import com.tellabex.easytrack.AlertReceiver;
import com.tellabex.easytrack.R;
import com.tellabex.easytrack.util.DateTimes;

public class Reminder extends Event {
	/**
	 * Cached broadcast intent; it is null until createPendingIntent first runs.
	 */
	private PendingIntent pendingIntent = null;

	private int eventType;

	private String eventId;

	/**
	 * Index i holds offset code i, from 0 to 15, so a position in this array can be stored
	 * directly with setReminderOffset.
	 */
	public static CategoryOption[] getReminderOptions(Context ctx) {
		CategoryOption[] outs = new CategoryOption[16];

		CategoryOption co = new CategoryOption();
		co.type = 0;
		co.label = ctx.getResources().getString(R.string.reminder_0m);
		outs[0] = co;

		co = new CategoryOption();
		co.type = 1;
		co.label = ctx.getResources().getString(R.string.reminder_1m);
		outs[1] = co;

		co = new CategoryOption();
		co.type = 2;
		co.label = ctx.getResources().getString(R.string.reminder_5m);
		outs[2] = co;

		co = new CategoryOption();
		co.type = 3;
		co.label = ctx.getResources().getString(R.string.reminder_10m);
		outs[3] = co;

		co = new CategoryOption();
		co.type = 4;
		co.label = ctx.getResources().getString(R.string.reminder_15m);
		outs[4] = co;

		co = new CategoryOption();
		co.type = 5;
		co.label = ctx.getResources().getString(R.string.reminder_20m);
		outs[5] = co;

		co = new CategoryOption();
		co.type = 6;
		co.label = ctx.getResources().getString(R.string.reminder_25m);
		outs[6] = co;

		co = new CategoryOption();
		co.type = 7;
		co.label = ctx.getResources().getString(R.string.reminder_30m);
		outs[7] = co;

		co = new CategoryOption();
		co.type = 8;
		co.label = ctx.getResources().getString(R.string.reminder_45m);
		outs[8] = co;

		co = new CategoryOption();
		co.type = 9;
		co.label = ctx.getResources().getString(R.string.reminder_1h);
		outs[9] = co;

		co = new CategoryOption();
		co.type = 10;
		co.label = ctx.getResources().getString(R.string.reminder_2h);
		outs[10] = co;

		co = new CategoryOption();
		co.type = 11;
		co.label = ctx.getResources().getString(R.string.reminder_3h);
		outs[11] = co;

		co = new CategoryOption();
		co.type = 12;
		co.label = ctx.getResources().getString(R.string.reminder_12h);
		outs[12] = co;

		co = new CategoryOption();
		co.type = 13;
		co.label = ctx.getResources().getString(R.string.reminder_24h);
		outs[13] = co;

		co = new CategoryOption();
		co.type = 14;
		co.label = ctx.getResources().getString(R.string.reminder_2d);
		outs[14] = co;

		co = new CategoryOption();
		co.type = 15;
		co.label = ctx.getResources().getString(R.string.reminder_1w);
		outs[15] = co;
		return outs;
	}

	/**
	 * Index into the getReminderOptions table, kept within 0 to 15 by setReminderOffset.
	 */
	private int reminderOffset;

	public static boolean isValidReminderOffset(int reminderOffset) {
		return reminderOffset >= 0
				&& reminderOffset <= 15;
	}

	private Time triggerTime;
	private int alarmMode = 0;

	public static boolean isValidAlarmMode(int alarmMode) {
		return alarmMode >= 0
				&& alarmMode <= 1;
	}

	private int repeat = 0;

	/**
	 * Flag, like alarm mode, accepts only 0 or 1; alert type accepts 0 to 2.
	 */
	public static boolean isValidFlag(int f) {
		return f >= 0
				&& f <= 1;
	}

	private String extra = "";

	public void setTriggerTime(Time triggerTime) {
		this.triggerTime = triggerTime;
	}

	public Time getTriggerTime() {

		return triggerTime;
	}

	/**
	 * A null trigger time gives the all-zero placeholder from formatIcal.
	 */
	public String getTriggerTimeString() {
		return DateTimes.formatIcal(triggerTime);
	}

	public int getRepeat() {

		return repeat;
	}

	private int flag = 0;

	public static boolean isValidAlertType(int alertType) {
		return alertType >= 0
				&& alertType <= 2;
	}

	private int alertType;

	public Reminder() {
		super.setType(5);
	}

	/**
	 * Copies the link, offset, trigger time, alarm, repeat and alert codes. It does not copy Event
	 * fields such as name and times, nor flag or extra, and the new copy starts without a cached
	 * intent.
	 */
	public Reminder(Reminder r) {
		super.setType(5);
		this.eventType = r.eventType;
		this.eventId = r.eventId;

		this.reminderOffset = r.reminderOffset;
		if (r.triggerTime != null) {
			this.triggerTime = new Time(r.triggerTime);
		} else {
			this.triggerTime = null;
		}

		this.alarmMode = r.alarmMode;
		this.repeat = r.repeat;
		this.alertType = r.alertType;
		this.pendingIntent = null;

	}

	public int getTypeCode() {
		return 5;
	}

	public void setAlarmMode(int alarmMode) {
		if (isValidAlarmMode(alarmMode)) {
			this.alarmMode = alarmMode;
		} else {
			this.alarmMode = 0;
		}

	}

	public void setRepeat(int repeat) {
		if (isValidRepeat(repeat)) {
			this.repeat = repeat;
		} else {
			this.repeat = 0;
		}

	}

	public void setAlertType(int alertType) {
		if (isValidAlertType(alertType)) {
			this.alertType = alertType;
		} else {
			this.alertType = 0;

		}

	}

	public void setFlag(int flag) {
		if (isValidFlag(flag)) {
			this.flag = flag;
		} else {
			this.flag = 0;
		}

	}

	public int getAlertType() {

		return alertType;
	}

	public int getFlag() {

		return flag;
	}

	public String getExtra() {
		return extra;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	/**
	 * Uses Event.isValidType, so only 1 to 5 are stored; anything else becomes -1, unlike the 0
	 * fallback of the other setters.
	 */
	public void setEventType(int eventType) {
		if (isValidType(eventType)) {

			this.eventType = eventType;
		} else {
			this.eventType = -1;
		}

	}

	public String getEventId() {
		return eventId;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setReminderOffset(int reminderoffset) {
		if (isValidReminderOffset(reminderoffset)) {
			this.reminderOffset = reminderoffset;
		} else {
			this.reminderOffset = 0;
		}
	}

	public int getReminderOffset() {
		return reminderOffset;
	}

	/**
	 * The intent is built only on the first call, and later calls return the cached one even after
	 * setTriggerTime, so a changed time is not reflected. triggerTime must be non-null when the
	 * intent is built.
	 */
	public PendingIntent createPendingIntent(Context ctx) {

		if (pendingIntent == null) {
			Intent intent = new Intent("com.tellabex.easytrack.action.altertime");

			intent.setClass(ctx, AlertReceiver.class);
			// a distinct data URI per reminder and trigger time keeps the intents apart
			StringBuilder uriBuilder = new StringBuilder(
					"content://com.tellabex.easytrack/alerts/");
			// The path holds the event id, then this reminder's name, then the trigger time
			// appended below.
			uriBuilder.append(this.eventId).append("/")
					.append(this.getName()).append("/");
			Uri.Builder b = Uri.parse(uriBuilder.toString()).buildUpon();
			// The trigger time in milliseconds becomes the last path segment.
			ContentUris.appendId(b, this.triggerTime.toMillis(false));

			intent.setData(b.build());
			// The extras carry the reminder name, the linked event's type and id, and the trigger
			// millis for the receiver to read.
			intent.putExtra("reminderid", this.getName());
			intent.putExtra("data.eventtype", this.eventType);
			intent.putExtra("data.eventid", this.eventId);
			intent.putExtra("triggertime", this.triggerTime.toMillis(false));
			// FLAG_CANCEL_CURRENT cancels any existing matching intent before a new one is made;
			// with request code 0 for all reminders, only the data URI tells them apart.
			pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
		}
		return pendingIntent;

	}
}
