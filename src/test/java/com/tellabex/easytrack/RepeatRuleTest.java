package com.tellabex.easytrack;

import static com.tellabex.easytrack.EditorTest.at;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.Time;

import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.model.Reminder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;

/**
 * The repeat rules, one test per rule: the time EasyTrackService arms a repeating reminder at
 * (its nextOccurrence), Util.nextRepeatTime and Util.getDayFlags, in a time zone with summer time.
 * The phone's clock starts at the beginning of a fixed year and only moves forward, and every date
 * stays before 2038, where Time ends.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatRuleTest {
	/** The year the phone's clock starts in; y - 2 and y + 2 are leap years. */
	private final int y = 2030;
	private Application app;

	@Before
	public void setUp() {
		app = Host.start(at(y, 0, 1, 0).toMillis(false));
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).setTimeZone("Europe/Berlin");
	}

	private static Time plusDays(Time t, int days) {
		Time r = new Time(t);
		r.monthDay += days;
		r.normalize(true);
		return r;
	}

	private static String ical(Time t) {
		return t == null ? null : t.format2445();
	}

	/** The time the service arms a reminder repeating by rule from source at, with the clock at now. */
	private String armed(Time source, int rule, Time now) {
		SystemClock.setCurrentTimeMillis(now.toMillis(false));
		Reminder r = ReminderJobTest.store(app, "Repeating", source.toMillis(false), rule);
		app.startService(new Intent(app, EasyTrackService.class).setAction("com.tellabex.easytrack.action.refreshreminder"));
		Host.idle();
		DbHelper.getInstance(app).deleteReminder(r);
		for (ScheduledAlarm a : ReminderJobTest.alarms(app, ReminderJobTest.ALERT)) {
			if (r.getName().equals(shadowOf(a.operation).getSavedIntent().getStringExtra("reminderid"))) {
				Time t = new Time();
				t.set(a.triggerAtTime);
				return ical(t);
			}
		}
		return null;
	}

	/** Both the service and Util.nextRepeatTime give expected as the occurrence after now. */
	private void assertNext(Time expected, Time source, int rule, Time now) {
		assertEquals("service", ical(expected), armed(source, rule, now));
		assertEquals("nextRepeatTime", ical(expected), ical(Util.nextRepeatTime(rule, source, now)));
	}

	/** The days (1-based) getDayFlags marks for a reminder repeating by rule from source. */
	private static String flagged(Time source, int rule, Time month) {
		Reminder r = new Reminder();
		r.setTriggerTime(source);
		r.setRepeat(rule);
		int[] flags = Util.getDayFlags(r, month);
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < flags.length; i++) {
			if (flags[i] == 1) {
				days.append(i + 1).append(' ');
			}
		}
		return days.toString().trim();
	}

	/** The days of month that lie a multiple of step days after source's date. */
	private static String daysOn(Time month, Time source, int step) {
		StringBuilder days = new StringBuilder();
		for (int d = 1; d <= Util.daysInMonth(month.year, month.month); d++) {
			Time day = at(month.year, month.month, d, 8);
			if ((Time.getJulianDay(day.toMillis(false), day.gmtoff) - Time.getJulianDay(source.toMillis(false), source.gmtoff)) % step == 0) {
				days.append(d).append(' ');
			}
		}
		return days.toString().trim();
	}

	@Test
	public void daily() {
		// From winter into summer time, the clock time stays.
		assertNext(at(y, 3, 11, 8), at(y, 2, 1, 8), 1, at(y, 3, 10, 9));
		assertNext(at(y + 1, 0, 1, 8), at(y, 2, 1, 8), 1, at(y, 11, 31, 9));
		assertEquals("20 21 22 23 24 25 26 27 28" + (Util.daysInMonth(y, 1) == 29 ? " 29" : ""),
				flagged(at(y, 1, 20, 8), 1, at(y, 1, 1, 0)));
		assertEquals(31, flagged(at(y, 1, 20, 8), 1, at(y, 2, 1, 0)).split(" ").length);
	}

	@Test
	public void workdays() {
		Time friday = at(y, 3, 1, 8);
		while (friday.weekDay != 5) {
			friday = plusDays(friday, 1);
		}
		Time source = plusDays(friday, -14);
		Time monday = plusDays(friday, 3);
		assertNext(monday, source, 7, at(friday.year, friday.month, friday.monthDay, 9));
		assertNext(monday, source, 7, at(friday.year, friday.month, friday.monthDay + 1, 10));
		Time tuesday = plusDays(friday, 4);
		assertNext(tuesday, source, 7, at(tuesday.year, tuesday.month, tuesday.monthDay, 7));
		Time june = at(y, 5, 1, 0);
		String workdays = "";
		for (int d = 1; d <= 30; d++) {
			int weekDay = at(y, 5, d, 8).weekDay;
			workdays += weekDay > 0 && weekDay < 6 ? d + " " : "";
		}
		assertEquals(workdays.trim(), flagged(source, 7, june));
	}

	@Test
	public void weeklyAndEveryTwoWeeks() {
		Time now = at(y, 3, 10, 9);
		Time today = at(y, 3, 10, 8);
		// Weekly: the source's weekday is the day before now's, and the source in winter time.
		assertNext(plusDays(today, 6), plusDays(today, -64), 2, now);
		// Every two weeks: the last occurrence was yesterday or six days ago.
		assertNext(plusDays(today, 13), plusDays(today, -71), 3, now);
		assertNext(plusDays(today, 6), plusDays(today, -64), 3, now);
		for (int back = 60; back < 74; back += 3) {
			Time source = plusDays(today, -back);
			Time may = at(y, 4, 1, 0);
			assertEquals("every two weeks from " + ical(source), daysOn(may, source, 14), flagged(source, 3, may));
			assertEquals("weekly from " + ical(source), daysOn(may, source, 7), flagged(source, 2, may));
		}
	}

	/** The n-th (1-based) weekDay of the month, or -1 if the month has none. */
	private static int nth(int year, int month0, int weekDay, int n) {
		int count = 0;
		for (int d = 1; d <= Util.daysInMonth(year, month0); d++) {
			if (at(year, month0, d, 8).weekDay == weekDay && ++count == n) {
				return d;
			}
		}
		return -1;
	}

	@Test
	public void monthlyByWeekday() {
		// The 14th is in the second week of its month.
		Time second = at(y, 0, 14, 8);
		assertNext(at(y, 1, nth(y, 1, second.weekDay, 2), 8), second, 4, at(y, 1, 1, 9));
		// The 31st is in the fifth week: months without that fifth weekday are skipped.
		Time fifth = at(y, 0, 31, 8);
		int month = 1;
		while (nth(y, month, fifth.weekDay, 5) < 0) {
			month++;
		}
		assertNext(at(y, month, nth(y, month, fifth.weekDay, 5), 8), fifth, 4, at(y, 1, 1, 10));
		for (int m = 1; m < 12; m++) {
			int day = nth(y, m, fifth.weekDay, 5);
			assertEquals(day < 0 ? "" : "" + day, flagged(fifth, 4, at(y, m, 1, 0)));
			assertEquals("" + nth(y, m, second.weekDay, 2), flagged(second, 4, at(y, m, 1, 0)));
		}
	}

	@Test
	public void monthlyByDate() {
		// Months without the day are skipped, not rolled over into the next.
		assertNext(at(y, 2, 31, 8), at(y, 0, 31, 8), 5, at(y, 1, 5, 9));
		// At the second an occurrence is due, the next one is armed.
		assertNext(at(y, 2, 15, 8), at(y, 0, 15, 8), 5, at(y, 1, 15, 8));
		assertNext(at(y + 1, 0, 31, 8), at(y, 11, 31, 8), 5, at(y + 1, 0, 5, 9));
		assertEquals("20320229T080000", ical(Util.nextRepeatTime(5, at(2032, 0, 29, 8), at(2032, 1, 1, 9))));
		assertEquals("20310329T080000", ical(Util.nextRepeatTime(5, at(2031, 0, 29, 8), at(2031, 1, 1, 9))));
		assertEquals("", flagged(at(y, 0, 31, 8), 5, at(y, 3, 1, 0)));
		assertEquals("31", flagged(at(y, 0, 31, 8), 5, at(y, 4, 1, 0)));
		assertEquals("29", flagged(at(2031, 0, 29, 8), 5, at(2032, 1, 1, 0)));
		assertEquals("", flagged(at(2031, 0, 29, 8), 5, at(2031, 1, 1, 0)));
	}

	@Test
	public void yearly() {
		// 29 February comes back only in leap years: from the last one before this year.
		assertNext(at(y + 2, 1, 29, 8), at(y - 2, 1, 29, 8), 6, at(y, 0, 1, 9));
		assertNext(at(y + 1, 2, 15, 8), at(y, 2, 15, 8), 6, at(y, 2, 15, 9));
		assertEquals("", flagged(at(2028, 1, 29, 8), 6, at(2029, 1, 1, 0)));
		assertEquals("29", flagged(at(2028, 1, 29, 8), 6, at(2032, 1, 1, 0)));
		assertEquals("15", flagged(at(y, 2, 15, 8), 6, at(y + 3, 2, 1, 0)));
	}

	@Test
	public void shiftTimeMovesTheAlertBeforeTheEvent() {
		// 30 March 2031 is the first day of summer time in Berlin.
		Time event = at(2031, 2, 30, 8);
		assertEquals(Arrays.asList("20310330T080000", "20310330T075900", "20310330T073000", "20310330T070000",
				"20310329T080000", "20310328T080000", "20310323T080000", "20310330T080000"),
				Arrays.asList(ical(Util.shiftTime(event, 0)), ical(Util.shiftTime(event, 1)),
						ical(Util.shiftTime(event, 7)), ical(Util.shiftTime(event, 9)),
						ical(Util.shiftTime(event, 13)),
						ical(Util.shiftTime(event, 14)), ical(Util.shiftTime(event, 15)),
						ical(Util.shiftTime(event, 16))));
		assertEquals("20310331T234500", ical(Util.shiftTime(at(2031, 3, 1, 0), 4)));
		assertEquals("20320229T080000", ical(Util.shiftTime(at(2032, 2, 2, 8), 14)));
	}
}
