package com.tellabex.easytrack.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellabex.easytrack.EasyTrackActivity;
import com.tellabex.easytrack.EditorTest;
import com.tellabex.easytrack.HomeScreenTest;
import com.tellabex.easytrack.Host;
import com.tellabex.easytrack.MainScreenTest;
import com.tellabex.easytrack.R;
import com.tellabex.easytrack.model.ActivityEvent;
import com.tellabex.easytrack.util.DateTimes;
import com.tellabex.easytrack.util.FilePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PullUpTabsTest {

	static void tapTab(EasyTrackActivity main, int tabId) {
		View pull = main.findViewById(R.id.agenda_view);
		View titles = main.findViewById(R.id.title_container);
		View tab = main.findViewById(tabId);
		MainScreenTest.tap(pull, titles.getLeft() + tab.getLeft() + tab.getWidth() / 2f,
				titles.getTop() + tab.getTop() + tab.getHeight() / 2f);
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void tabsShowAgendaCalendarWeatherAndAboutOverTheBlurredAxis() {
		Application app = Host.start();
		Time now = EditorTest.now();
		Host.installWeatherPlugin();
		ActivityEvent dentist = HomeScreenTest.addActivity(app, "Dentist", now, 1, 10);
		Time tomorrow = dentist.getStartTime();
		ActivityController<EasyTrackActivity> screen = Robolectric.buildActivity(EasyTrackActivity.class).setup();
		Host.idle();
		// Coming back to the screen refreshes the lists once more.
		screen.pause().resume();
		Host.idle();
		EasyTrackActivity main = screen.get();
		PullUpView pull = (PullUpView) main.findViewById(R.id.agenda_view);

		// Agenda: the days in order, each with its events, over the blurred time axis.
		tapTab(main, R.id.agenda_btn);
		assertEquals(1, pull.getStatus());
		AgendaView agenda = (AgendaView) main.findViewById(R.id.agenda_list);
		assertEquals(View.VISIBLE, agenda.getVisibility());
		ViewGroup days = (ViewGroup) agenda.findViewById(R.id.agenda_item_container);
		ViewGroup items = null;
		String previous = "";
		for (int i = 0; i < days.getChildCount() - 1; i++) {
			String day = ((TextView) days.getChildAt(i).findViewById(R.id.agenda_listitem_day)).getText().toString();
			assertTrue(day.compareTo(previous) > 0);
			previous = day;
			if (day.equals(DateTimes.formatDate(tomorrow))) {
				items = (ViewGroup) days.getChildAt(i).findViewById(R.id.agenda_item_detail_container);
			}
		}
		// Tomorrow: the plugin's weather reminder at 06:30, then the dentist.
		assertEquals(2, items.getChildCount());
		assertTrue(draw(agenda).getPixel(5, agenda.getHeight() / 2) != 0);
		items.getChildAt(1).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(dentist.getName(), open.getStringExtra("data.eventid"));

		// Month calendar: the days with events are marked, a day is selected while touched, and
		// a drag to the right over half the width shows the month before.
		tapTab(main, R.id.calendar_btn);
		CalendarView calendar = (CalendarView) main.findViewById(R.id.calendar_view);
		assertEquals(View.VISIBLE, calendar.getVisibility());
		Bitmap marked = draw(calendar);
		calendar.setEvents(null);
		Bitmap plain = draw(calendar);
		float cellWidth = calendar.getWidth() / 7;
		int marks = 0;
		for (int x = 0; x < marked.getWidth(); x++) {
			for (int y = 0; y < marked.getHeight(); y++) {
				if (marked.getPixel(x, y) != plain.getPixel(x, y)) {
					int column = (int) ((x - 10) / cellWidth);
					assertTrue(column == (tomorrow.weekDay + 6) % 7 || column == tomorrow.weekDay
							|| column == (tomorrow.weekDay + 1) % 7);
					marks++;
				}
			}
		}
		assertTrue(marks > 0);
		long t = SystemClock.uptimeMillis();
		float y = calendar.getHeight() / 2f;
		calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		assertFalse(calendar.highlightRect.isEmpty());
		int month = calendar.currentMonth.month;
		calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50 + calendar.getWidth() / 4f, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 50 + calendar.getWidth() / 2f, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 50 + calendar.getWidth() / 2f, y, 0));
		assertEquals((month + 11) % 12, calendar.currentMonth.month);

		// Weather from the plugin, and the about page with its links and the plugin.
		tapTab(main, R.id.weather_btn);
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.weather_item_container)).getChildCount());
		tapTab(main, R.id.about_btn);
		assertEquals(View.VISIBLE, main.findViewById(R.id.about_view).getVisibility());
		TextView mail = (TextView) main.findViewById(R.id.email);
		URLSpan[] links = ((Spanned) mail.getText()).getSpans(0, mail.length(), URLSpan.class);
		assertTrue(links[0].getURL().startsWith("mailto:"));
		assertEquals("Weather", ((TextView) main.findViewById(R.id.plugin_name)).getText().toString());

		main.onBackPressed();
		assertEquals(2, pull.getStatus());
	}

	/** Pixels of the calendar that its event marks change, with the finger still down. */
	static boolean[][] marks(ActivityController<EasyTrackActivity> screen, CalendarView calendar) {
		Bitmap marked = draw(calendar);
		calendar.setEvents(null);
		Bitmap plain = draw(calendar);
		boolean[][] changed = new boolean[marked.getWidth()][marked.getHeight()];
		for (int x = 0; x < marked.getWidth(); x++) {
			for (int y = 0; y < marked.getHeight(); y++) {
				changed[x][y] = marked.getPixel(x, y) != plain.getPixel(x, y);
			}
		}
		// Coming back to the screen gives the calendar its events again.
		screen.pause().resume();
		Host.idle();
		return changed;
	}

	@Test
	public void iconlessPluginIsListedTitleLiftedAnywhereSettlesAndMonthsSlideInWithTheirMarks() throws Exception {
		Application app = Host.start();
		Time now = EditorTest.now();
		Host.installWeatherPlugin();
		new File(FilePaths.pngPath("com.tellabex.easytrack.plugins.weather")).delete();
		// A plugin that has not written its file yet.
		new File(FilePaths.baseDir, "com.example.plugin.json").createNewFile();
		// Events on the 10th of this month and five days before the end of the month before.
		HomeScreenTest.addActivity(app, "Dentist", now, 10 - now.monthDay, 10);
		HomeScreenTest.addActivity(app, "Barber", now, -now.monthDay - 5, 10);
		ActivityController<EasyTrackActivity> screen = Robolectric.buildActivity(EasyTrackActivity.class).setup();
		Host.idle();
		EasyTrackActivity main = screen.get();
		// The plugin's icon is missing, so its row is listed without one; the empty file lists nothing.
		assertEquals("Weather", ((TextView) main.findViewById(R.id.plugin_name)).getText().toString());

		// The calendar title dragged up past its top limit and lifted there pulls the list up.
		PullUpView pull = (PullUpView) main.findViewById(R.id.agenda_view);
		View titles = main.findViewById(R.id.title_container);
		View tab = main.findViewById(R.id.calendar_btn);
		float x = titles.getLeft() + tab.getLeft() + tab.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		MainScreenTest.touch(pull, MotionEvent.ACTION_DOWN, x, titles.getTop() + tab.getTop() + tab.getHeight() / 2f, t);
		MainScreenTest.touch(pull, MotionEvent.ACTION_MOVE, x, pull.getHeight() / 2f, t + 100);
		MainScreenTest.touch(pull, MotionEvent.ACTION_MOVE, x, 5, t + 200);
		MainScreenTest.touch(pull, MotionEvent.ACTION_UP, x, 5, t + 300);
		Host.idle();
		assertEquals(1, pull.getStatus());
		assertEquals(pull.getHeight() / 4, titles.getTop());

		// The month before, dragged in to 10 px from its place, shows the marks it has once shown.
		CalendarView calendar = (CalendarView) main.findViewById(R.id.calendar_view);
		int w = calendar.getWidth();
		float y = calendar.getHeight() / 2f;
		calendar.dispatchTouchEvent(MotionEvent.obtain(t + 400, t + 400, MotionEvent.ACTION_DOWN, 5, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(t + 400, t + 500, MotionEvent.ACTION_MOVE, w - 5, y, 0));
		boolean[][] slidIn = marks(screen, calendar);
		calendar.dispatchTouchEvent(MotionEvent.obtain(t + 400, t + 1500, MotionEvent.ACTION_UP, w - 5, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(t + 1600, t + 1600, MotionEvent.ACTION_DOWN, w / 2f, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(t + 1600, t + 1700, MotionEvent.ACTION_MOVE, w / 2f - 40, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(t + 1600, t + 1800, MotionEvent.ACTION_MOVE, w / 2f - 10, y, 0));
		boolean[][] shown = marks(screen, calendar);
		int marked = 0;
		for (int i = 0; i < w - 10; i++) {
			for (int j = 0; j < calendar.getHeight(); j++) {
				assertEquals(shown[i][j], slidIn[i][j]);
				marked += shown[i][j] ? 1 : 0;
			}
		}
		assertTrue(marked > 0);
	}
}
