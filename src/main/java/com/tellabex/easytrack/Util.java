package com.tellabex.easytrack;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.Time;
import android.widget.Toast;

import com.tellabex.easytrack.model.ActivityEvent;
import com.tellabex.easytrack.model.Event;
import com.tellabex.easytrack.model.Reminder;
import com.tellabex.easytrack.model.RepeatOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Static helpers for calendar arithmetic, event occurrence and labels. Month arguments are
 * zero-based (Calendar/Time style) unless a method says otherwise.
 */
public class Util {

	/**
	 * month must be 0..11; any other value returns 0. February uses the Gregorian leap rule: 2000
	 * gives 29 days, 1900 gives 28.
	 */
	public static int daysInMonth(int year, int month) {
		int maxDay = 0;
		switch (month) {
		// [start:0 end:11]
		case Calendar.JANUARY:
		case Calendar.MARCH:
		case Calendar.MAY:
		case Calendar.JULY:
		case Calendar.AUGUST:
		case Calendar.OCTOBER:
		case Calendar.DECEMBER:
			maxDay = 31;
			break;
		case Calendar.APRIL:
		case Calendar.JUNE:
		case Calendar.SEPTEMBER:
		case Calendar.NOVEMBER:
			maxDay = 30;
			break;
		case Calendar.FEBRUARY:
			boolean leap = false;
			if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
				leap = true;
			}
			maxDay = leap ? 29 : 28;
			break;
		}
		return maxDay;
	}

	public static int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest for positive values. For example, 3dp at
		// density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Predicts the next occurrence of the event according to its repetition
	 * setting
	 * 
	 * @param repType
	 *            the repetition type code
	 * @param startTime
	 *            when the event occurs
	 * @param baseTime
	 *            the time as of which we do the prediction
	 * @return the next instance of the event that occurs later than baseTime,
	 *         or null
	 */
	public static Time nextRepeatTime(final int repType, final Time startTime,
			final Time baseTime) {
		Time ret = null;
		// Only an event that has already started needs stepping forward. The copy keeps the
		// caller's startTime unchanged.
		if (startTime != null && baseTime != null && !startTime.after(baseTime)) {
			ret = new Time(startTime);
			switch (repType) {
			case 0: // once
				ret = null; // the only occurrence is not later than baseTime
				break;
			case 1: // daily
				// Steps until strictly after baseTime. normalize carries day overflow into month
				// and year, and with true keeps the clock time across a change of summer time.
				while (!ret.after(baseTime)) {
					++ret.monthDay;
					ret.normalize(true);
				}
				break;
			case 7: // workdays
				// weekDay is only recomputed by normalize, so it is read after each normalize.
				// Saturday jumps +2 and Sunday jumps +1, both landing on Monday.
				while (!ret.after(baseTime)) {
					++ret.monthDay;
					ret.normalize(true); // adjust element values
					if (ret.weekDay == Time.SUNDAY) {
						++ret.monthDay;
						ret.normalize(true);
					} else if (ret.weekDay == Time.SATURDAY) {
						ret.monthDay += 2;
						ret.normalize(true);
					}
				}
				break;
			case 2: // weekly
				while (!ret.after(baseTime)) {
					ret.monthDay += 7;
					ret.normalize(true);
				}
				break;
			case 3: // every two weeks
				while (!ret.after(baseTime)) {
					ret.monthDay += 14;
					ret.normalize(true);
				}
				break;
			case 4: // same week and weekday of every month
				// Zero-based week of month: days 1-7 give 0 and days 29-31 give 4. Steps month by
				// month from startTime, at its time of day; a month without that fifth weekday is
				// skipped.
				int ordinalWeek = (startTime.monthDay - 1) / 7;
				for (int n = 1; !ret.after(baseTime) || (ret.monthDay - 1) / 7 != ordinalWeek; n++) {
					ret.set(startTime);
					ret.month += n;
					ret.monthDay = 1;
					ret.normalize(true);
					int weekMonth = startTime.weekDay - ret.weekDay;
					if (weekMonth < 0) { // wrapped by week
						weekMonth += 7;
					}
					ret.monthDay += ordinalWeek * 7 + weekMonth;
					ret.normalize(true);
				}
				break;
			case 5: // monthly
				// Steps in whole months from startTime; months without its day are skipped, not
				// rolled over into the next.
				for (int n = 1; !ret.after(baseTime) || ret.monthDay != startTime.monthDay; n++) {
					ret.set(startTime);
					ret.month += n;
					ret.normalize(true);
				}
				break;
			case 6: // yearly
				// 29 February comes back only in leap years.
				for (int n = 1; !ret.after(baseTime) || ret.monthDay != startTime.monthDay; n++) {
					ret.set(startTime);
					ret.year += n;
					ret.normalize(true);
				}
				break;
			default:
				ret = null;
			}
		} else if (startTime != null && baseTime != null) {
			// the event has not occurred yet
			ret = startTime;
		}
		return ret;
	}

	/**
	 * Calculates the time at which to trigger the reminder/alert
	 * 
	 * @param alertTime
	 *            the alert offset code
	 * @param time
	 *            the time to trigger targeted
	 * @return the time to trigger for the reminder/alert
	 */
	public static Time shiftTime(Time time, int alertTime) {
		// Works on a copy. Negative fields are borrowed by normalize, so 00:10 shifted by 15
		// minutes becomes 23:55 on the previous day. A shift by days keeps the clock time across a
		// change of summer time.
		Time ret = new Time(time);
		// Codes 1..15 select fixed offsets from one minute to one week. Unknown codes leave the
		// time unchanged.
		switch (alertTime) {
		case 0: // no shift
			return ret;
		case 1:
			ret.minute--;
			break;
		case 2:
			ret.minute -= 5;
			break;
		case 3:
			ret.minute -= 10;
			break;
		case 4:
			ret.minute -= 15;
			break;
		case 5:
			ret.minute -= 20;
			break;
		case 6:
			ret.minute -= 25;
			break;
		case 7:
			ret.minute -= 30;
			break;
		case 8:
			ret.minute -= 45;
			break;
		case 9:
			ret.hour--;
			break;
		case 10:
			ret.hour -= 2;
			break;
		case 11:
			ret.hour -= 3;
			break;
		case 12:
			ret.hour -= 12;
			break;
		case 13:
			ret.monthDay--;
			break;
		case 14:
			ret.monthDay -= 2;
			break;
		case 15:
			ret.monthDay -= 7;
			break;
		default:
			break;
		}
		ret.normalize(true);
		return ret;
	}

	/**
	 * Obtains the time when the event occurs.
	 * 
	 * @param event
	 *            the event of interest
	 * @return the time when event occurs
	 */
	public static Time getEventTime(Event event) {
		Time ret = null;
		// Type codes: 1 activity, 2 goal, 3 note, 4 decomposition node, 5 reminder. Goals use
		// their end time. Any other type returns null.
		switch (event.getType()) {
		case 1: // activity
			ret = event.getStartTime();
			break;
		case 5: // reminder
			// Assumes every type-5 event is a Reminder instance.
			ret = ((Reminder) event).getTriggerTime();
			break;
		case 3: // note
			ret = event.getStartTime();
			break;
		case 4: // decomposition node
			ret = event.getStartTime();
			break;
		case 2: // goal
			ret = event.getEndTime();
		}
		return ret;
	}

	public static String formatDate(int year, int month, int monthDay) {
		DateLabels dLabels = new DateLabels();
		// DateLabels receives a one-based month, so the zero-based month is shifted here.
		return dLabels.getYearLabel(year) + " (" + dLabels.getYearDetail(year) + ") "
				+ dLabels.getDateLabel(year, month + 1, monthDay);
	}

	/**
	 * Unlike daysInMonth, month here is one-based (1..12). Other values return an empty string.
	 */
	public static String getMonthName(int month, Context context) {
		String ret = "";
		switch (month) {
		case Calendar.JANUARY + 1:
			ret = context.getString(R.string.january);
			break;
		case Calendar.FEBRUARY + 1:
			ret = context.getString(R.string.february);
			break;
		case Calendar.MARCH + 1:
			ret = context.getString(R.string.march);
			break;
		case Calendar.APRIL + 1:
			ret = context.getString(R.string.april);
			break;
		case Calendar.MAY + 1:
			ret = context.getString(R.string.may);
			break;
		case Calendar.JUNE + 1:
			ret = context.getString(R.string.june);
			break;
		case Calendar.JULY + 1:
			ret = context.getString(R.string.july);
			break;
		case Calendar.AUGUST + 1:
			ret = context.getString(R.string.august);
			break;
		case Calendar.SEPTEMBER + 1:
			ret = context.getString(R.string.september);
			break;
		case Calendar.OCTOBER + 1:
			ret = context.getString(R.string.october);
			break;
		case Calendar.NOVEMBER + 1:
			ret = context.getString(R.string.november);
			break;
		case Calendar.DECEMBER + 1:
			ret = context.getString(R.string.december);
		}
		return ret;
	}

	public static String getWeekOrdinal(Time time, Context context) {
		String ret = "";
		// This amounts to (monthDay - 1) / 7: days 1-7 are first, days 8-14 second, and days 29-31
		// fifth.
		int week = time.monthDay / 7;
		if (time.monthDay % 7 == 0) { // divides, the maximum amount of weeks is
										// week - 1
			--week;
		}
		switch (week) {
		case 0:
			ret = context.getString(R.string.first);
			break;
		case 1:
			ret = context.getString(R.string.second);
			break;
		case 2:
			ret = context.getString(R.string.third);
			break;
		case 3:
			ret = context.getString(R.string.forth);
			break;
		case 4:
			ret = context.getString(R.string.fifth);
			break;
		}
		return ret;
	}

	/**
	 * Returns null for a null list. Only activities (1) and reminders (5) are considered. Each
	 * event's flags are computed for the whole month of time.
	 */
	public static ArrayList getEventsForDay(ArrayList events, Time time) {
		if (events != null) {
			ArrayList dailyEvents = new ArrayList();
			for (Iterator i = events.iterator(); i.hasNext();) {
				Event e = (Event) i.next();
				// only activities and reminders
				if (e.getType() == 1
						|| e.getType() == 5) {
					int[] dayFlags = getDayFlags(e, time);
					// Flags are zero-based, so day n is at index n - 1.
					if (dayFlags[time.monthDay - 1] == 1) {
						dailyEvents.add(e);
					}
				}
			}
			return dailyEvents;
		}
		return null;
	}

	public static boolean isWithinMonthWeek(int year, int month,
			Time time) {
		boolean ret = false;
		int week = time.monthDay / 7;
		if (time.monthDay % 7 == 0) {
			--week;
		}
		int weekDay = time.weekDay;
		// Finds the month's last day by going to the first of the next month and stepping back one
		// day.
		Time candidate = new Time(time);
		candidate.monthDay = 1;
		candidate.hour = 1;
		candidate.second = 0;
		candidate.minute = 0;
		candidate.normalize(false);
		candidate.month++;
		candidate.normalize(false);
		candidate.monthDay--;
		candidate.normalize(false);
		// Ordinal week of the last day, using the same rule as getWeekOrdinal: day 31 gives 4.
		int lastWeek = candidate.monthDay / 7;
		if (candidate.monthDay % 7 == 0) {
			--lastWeek;
		}
		int lastWeekDay = candidate.weekDay;
		if (week <= lastWeek) {
			ret = true;
		} else {
			if (weekDay <= lastWeekDay) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * The note serves as the title. Shows a toast and returns false when the event is null or the
	 * note is empty.
	 */
	public static boolean validateEvent(Context context, Event event) {
		if (event == null) {
			Toast.makeText(context, R.string.error_common_event,
					Toast.LENGTH_LONG).show();
		} else {
			if (event.getNote() == null || event.getNote().length() == 0) {
				Toast.makeText(context, R.string.error_event_title,
						Toast.LENGTH_LONG).show();
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the occurrences of the event in a month.
	 * 
	 * @param event
	 *            the event of interest
	 * @param monthTime
	 *            the time referring to the month of interest
	 * @return an int array corresponding to the days of the specified month,
	 *         where the elements have the value -1 ordinarily, and are changed
	 *         to 1 if the event occurs on the corresponding day.
	 */
	public static int[] getDayFlags(Event event, Time monthTime) {
		if (monthTime != null) {
			// Always 31 slots regardless of month length. Days the month lacks stay -1.
			int[] dayFlags = new int[31];
			// initially invalidate each element
			for (int i = 0; i < 31; i++) {
				dayFlags[i] = -1;
			}
			Time eventTime = getEventTime(event);
			// a common time object that represents the first day of the month
			// of interest
			Time firstDayOfMonth = new Time(monthTime);
			// Day 1 of the month of interest. Its weekday anchors the weekday offsets, and its
			// millis anchor the two-week day count.
			firstDayOfMonth.monthDay = 1;
			firstDayOfMonth.hour = 1;
			firstDayOfMonth.second = 0;
			firstDayOfMonth.minute = 0;
			firstDayOfMonth.normalize(false);

			int repType;
			switch (event.getType()) {
			case 1: // activity
				repType = ((ActivityEvent) event).getRepeat();
				break;
			case 5: // reminder
				repType = ((Reminder) event).getRepeat();
				break;
			default: // note, decomp_node, goal
				// Non-repeating types are flagged only within their own month.
				if (eventTime.year == monthTime.year
						&& eventTime.month == monthTime.month) {
					dayFlags[eventTime.monthDay - 1] = 1;
				}
				return dayFlags;
			}

			switch (repType) {
			case 0: // once
				// check if the day is in the same month
				if (eventTime.year == monthTime.year
						&& eventTime.month == monthTime.month) {
					dayFlags[eventTime.monthDay - 1] = 1;
				}
				break;
			case 1: { // daily
				// If the event started in an earlier month, every day is flagged. In the start
				// month, days from the start day on are flagged. Later months stay unflagged.
				if (eventTime.year < monthTime.year
						|| eventTime.year == monthTime.year
						&& eventTime.month < monthTime.month) {
					int lastDayOfMonth = daysInMonth(monthTime.year,
							monthTime.month);
					for (int i = 0; i < lastDayOfMonth; i++) {
						dayFlags[i] = 1;
					}
				} else if (eventTime.year == monthTime.year
						&& eventTime.month == monthTime.month) {
					int lastDayOfMonth = daysInMonth(monthTime.year,
							monthTime.month);
					// only entire days after the day are valid
					for (int i = eventTime.monthDay - 1; i < lastDayOfMonth; i++) {
						dayFlags[i] = 1;
					}
				}
				break;
			}
			case 2: { // weekly
				if (eventTime.year < monthTime.year
						|| eventTime.year == monthTime.year
						&& eventTime.month < monthTime.month) {
					int lastDayOfMonth = daysInMonth(monthTime.year,
							monthTime.month);
					// Index of the first matching weekday. For example, a Tuesday (2) event in a
					// month starting on Thursday (4) gives -2 + 7 = 5, which is day 6.
					int weekDay = eventTime.weekDay - firstDayOfMonth.weekDay;
					if (weekDay < 0) {
						weekDay += 7;
					}
					for (int i = weekDay; i < lastDayOfMonth; i += 7) {
						dayFlags[i] = 1;
					}
				} else if (eventTime.year == monthTime.year
						&& eventTime.month == monthTime.month) {
					int lastDayOfMonth = daysInMonth(monthTime.year,
							monthTime.month);
					// the next matching day
					for (int i = eventTime.monthDay - 1; i < lastDayOfMonth; i += 7) {
						dayFlags[i] = 1;
					}
				}
				break;
			}
			case 3: { // every two weeks
				if (eventTime.year < monthTime.year
						|| eventTime.year == monthTime.year
						&& eventTime.month < monthTime.month) {
					int lastDayOfMonth = daysInMonth(monthTime.year,
							monthTime.month);
					// the first matching day
					int weekDay = eventTime.weekDay - firstDayOfMonth.weekDay;
					if (weekDay < 0) {
						weekDay += 7;
					}
					// move one week further when the first matching day falls in
					// the week between two occurrences: whole days from the
					// event's date to it are not a multiple of 14
					long dayDiff = Time.getJulianDay(firstDayOfMonth.toMillis(false), firstDayOfMonth.gmtoff)
							- Time.getJulianDay(eventTime.toMillis(false), eventTime.gmtoff);
					if ((dayDiff + weekDay) % 14 != 0) {
						weekDay += 7; // next week
					}
					for (int i = weekDay; i < lastDayOfMonth; i += 14) {
						dayFlags[i] = 1;
					}
				} else if (eventTime.year == monthTime.year
						&& eventTime.month == monthTime.month) {
					int lastDayOfMonth = daysInMonth(monthTime.year,
							monthTime.month);
					// the next matching day
					for (int i = eventTime.monthDay - 1; i < lastDayOfMonth; i += 14) {
						dayFlags[i] = 1;
					}
				}
				break;
			}
			case 4: { // same week and weekday of every month
				if (eventTime.year < monthTime.year
						|| eventTime.year == monthTime.year
						&& eventTime.month < monthTime.month) {
					int ordinalWeek = (eventTime.monthDay - 1) / 7;
					// same ordinal week and weekday as eventTime
					int weekDay = eventTime.weekDay - firstDayOfMonth.weekDay;
					if (weekDay < 0) {
						weekDay += 7;
					}
					// Zero-based index. For example, an event on the 10th (ordinalWeek 1) with
					// offset 2 gives index 9, which is day 10. A month without that fifth weekday
					// gets no flag.
					int day = ordinalWeek * 7 + weekDay;
					if (day < daysInMonth(monthTime.year, monthTime.month)) {
						dayFlags[day] = 1;
					}
				} else if (eventTime.year == monthTime.year
						&& eventTime.month == monthTime.month) {
					dayFlags[eventTime.monthDay - 1] = 1;
				}
				break;
			}
			case 5: // monthly
				/*
				 * For nonexistent days (such as 30 Feb), we skip the
				 * occurrence.
				 */
				if ((eventTime.year < monthTime.year || eventTime.year == monthTime.year
						&& eventTime.month <= monthTime.month)
						&& daysInMonth(monthTime.year, monthTime.month) >= eventTime.monthDay) {
					dayFlags[eventTime.monthDay - 1] = 1;
				}
				break;
			case 6: // yearly
				if (eventTime.year < monthTime.year
						|| eventTime.year == monthTime.year
						&& eventTime.month <= monthTime.month) {
					// A 29 February event is flagged only in Februaries that have 29 days.
					if (eventTime.month == Calendar.FEBRUARY
							&& eventTime.monthDay == 29) {
						// 29 Feb, only valid for leap year
						if (daysInMonth(monthTime.year, monthTime.month) >= eventTime.monthDay
								&& eventTime.month == monthTime.month) {
							dayFlags[eventTime.monthDay - 1] = 1;
						}
					} else {
						if (eventTime.month == monthTime.month) {
							dayFlags[eventTime.monthDay - 1] = 1;
						}
					}
				}
				break;
			case 7: { // workdays
				int year = monthTime.year;
				int month = monthTime.month;
				int monthDay; // day of month
				int weekDay;

				if (eventTime.year < monthTime.year
						|| eventTime.year == monthTime.year
						&& eventTime.month < monthTime.month) {
					monthDay = 1;
				} else if (eventTime.year == monthTime.year
						&& eventTime.month == monthTime.month) {
					monthDay = eventTime.monthDay;
				} else {
					// This break leaves the repeat switch, so months after the start month get no
					// flags.
					break;
				}
				// the week day of the first day to check
				Time candidate = new Time();
				candidate.year = year;
				candidate.month = month;
				candidate.monthDay = monthDay;
				candidate.hour = 1;
				candidate.minute = 0;
				candidate.second = 0;
				candidate.normalize(false);
				weekDay = candidate.weekDay;
				int lastDay = daysInMonth(year, month);
				// weekDay advances by counting (0 Sunday to 6 Saturday, wrapping) instead of
				// normalizing each day.
				while (monthDay <= lastDay) {
					// only for entire work day
					if (weekDay > Time.SUNDAY && weekDay < Time.SATURDAY) {
						dayFlags[monthDay - 1] = 1;
					}
					// next week day
					monthDay++;
					weekDay++;
					if (weekDay > Time.SATURDAY) {
						weekDay = Time.SUNDAY;
					}
				}
				break;
			}
			}
			return dayFlags;
		} else {
			return null;
		}
	}

	public static String[] getRepeatSummaries(Context context, Time startTime) {
		RepeatOption[] repTypeOptions = Event.getRepeatOptions(context);
		// The results are indexed by option code, so the codes must be 0..length-1. Labels are
		// format strings whose placeholders depend on the code.
		String[] summaries = new String[repTypeOptions.length];
		for (RepeatOption repOption : repTypeOptions) {
			switch (repOption.code) {
			case 0:
				summaries[0] = repOption.label;
				break;
			case 1:
				summaries[1] = repOption.label;
				break;
			case 2: {
				String weekday = getWeekdayName(startTime.weekDay, context);
				summaries[2] = String.format(repOption.label, weekday);
				break;
			}
			case 3: {
				String weekday = getWeekdayName(startTime.weekDay, context);
				summaries[3] = String.format(repOption.label, weekday);
				break;
			}
			case 4: {
				String ordinal = getWeekOrdinal(startTime, context);
				String weekday = getWeekdayName(startTime.weekDay, context);
				summaries[4] = String.format(repOption.label, ordinal, weekday);
				break;
			}
			case 5:
				summaries[5] = String.format(repOption.label, startTime.monthDay);
				break;
			case 6: {
				// getMonthName takes a one-based month.
				String month = getMonthName(startTime.month + 1, context);
				summaries[6] = String.format(repOption.label, month, startTime.monthDay);
				break;
			}
			case 7:
				summaries[7] = repOption.label;
				break;
			}
		}
		return summaries;
	}

	public static int getEventIcon(Event event) {
		// Returns -1 for an unknown event type.
		int ret = -1;
		switch (event.getType()) {
		case 1:
			ret = R.drawable.activity;
			break;
		case 5:
			ret = R.drawable.reminder;
			break;
		case 3:
			ret = R.drawable.idea;
			break;
		case 2:
			ret = R.drawable.goal;
			break;
		case 4:
			ret = R.drawable.question;
			break;
		}
		return ret;
	}

	/**
	 * weekday uses Time constants (Sunday 0). Any other value returns an empty string.
	 */
	public static String getWeekdayName(int weekday, Context context) {
		String ret = "";
		switch (weekday) {
		case Time.SATURDAY:
			ret = context.getString(R.string.saturday);
			break;
		case Time.SUNDAY:
			ret = context.getString(R.string.sunday);
			break;
		case Time.MONDAY:
			ret = context.getString(R.string.monday);
			break;
		case Time.TUESDAY:
			ret = context.getString(R.string.tuesday);
			break;
		case Time.WEDNESDAY:
			ret = context.getString(R.string.wednesday);
			break;
		case Time.THURSDAY:
			ret = context.getString(R.string.thursday);
			break;
		case Time.FRIDAY:
			ret = context.getString(R.string.friday);
			break;
		}
		return ret;
	}

	public static boolean isToday(int year, int month, int monthDay) {
		Time now = new Time();
		now.setToNow();
		// month is zero-based, matching Time.month.
		return now.year == year && now.month == month
				&& now.monthDay == monthDay;
	}

	static {
		// The native library must be loaded before blurBmp can be called. JNI resolves the name
		// "easytrack" to libeasytrack.so.
		System.loadLibrary("easytrack");
	}

	public static native void blurBmp(Bitmap in, Bitmap out, int radius);

}
