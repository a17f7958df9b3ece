/*
 * Drives the main screen under Robolectric as a user would: it stores goals, activities and
 * plugins first, opens EasyTrackActivity, then sends raw MotionEvents to its time axis and reads
 * back the highlighted-day text, popup bubbles, dialogs and started intents. The helpers build on
 * one another: column gives the x of a month column, rowOf scans that column with touches to find
 * a date's row, and tap, drag and twoFingers turn those points into gestures. Each test calls
 * Host.start first and Host.idle after gestures, so queued main-thread work has run before
 * anything is checked.
 */
package com.tellabex.easytrack;

import static com.tellabex.easytrack.EditorTest.at;
import static com.tellabex.easytrack.EditorTest.day;
import static com.tellabex.easytrack.EditorTest.now;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellabex.easytrack.model.ActivityEvent;
import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.model.Goal;
import com.tellabex.easytrack.util.DateTimes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static EasyTrackActivity openMain() {
		// setup() takes the activity through create, start and resume; the idle that follows lets
		// work queued during setup run before the activity is returned.
		EasyTrackActivity main = Robolectric.buildActivity(EasyTrackActivity.class).setup().get();
		Host.idle();
		return main;
	}

	/** Sends one touch to the window at the given point of the view, as the screen would. */
	public static void touch(View view, int action, float x, float y, long time) {
		int[] at = new int[2];
		// getLocationInWindow gives the view's offset in its window, so callers pass x and y
		// relative to the view while the event, dispatched from the root view, is in window
		// coordinates.
		view.getLocationInWindow(at);
		MotionEvent event = MotionEvent.obtain(time, time, action, at[0] + x, at[1] + y, 0);
		view.getRootView().dispatchTouchEvent(event);
	}

	public static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, x, y, t);
		// Up follows down by 50 ms, well under the long-press timeout, so the pair reads as a tap.
		touch(view, MotionEvent.ACTION_UP, x, y, t + 50);
		Host.idle();
	}

	/** The x of the middle of the axis column showing the month that is offset from today's. */
	static float column(EasyTrackActivity main, int monthOffset) {
		int axisWidth = main.getResources().getDimensionPixelSize(R.dimen.timeaxis_axis_y_width);
		// The y-axis column on the left is skipped and the rest is split into four month columns;
		// offset 0 lands in the third. With axisWidth 40 on a 440 px axis, columnWidth is 100 and
		// the result is 40 + 2.5 × 100 = 290, inside 240 to 340; offsets -2 to 1 reach the four
		// columns.
		float columnWidth = (main.timeAxis.getWidth() - axisWidth) / 4f;
		return axisWidth + (2.5f + monthOffset) * columnWidth;
	}

	/**
	 * The y of the middle of the row showing the date in that column, found by touching the rows
	 * as a user would and reading the date the screen then shows; -1 when it is not shown. The
	 * day is left unselected.
	 */
	static float rowOf(EasyTrackActivity main, float x, Time date) {
		// The highlight text starts with the formatted date and a line break, so the prefix
		// matches only that date.
		String wanted = DateTimes.formatDate(date) + "\n";
		float cellHeight = main.getResources().getDimensionPixelSize(R.dimen.timeaxis_cell_height);
		// Stepping by 4 px means the first match lies at most 4 px below the row's top edge, which
		// the returned value relies on.
		for (float y = 1; y < main.timeAxis.getHeight(); y += 4) {
			long t = SystemClock.uptimeMillis();
			touch(main.timeAxis, MotionEvent.ACTION_DOWN, x, y, t);
			// A down followed by a cancel selects the day under the finger without completing a
			// tap, so no bubble or editor opens.
			touch(main.timeAxis, MotionEvent.ACTION_CANCEL, x, y, t);
			if (main.highlightDayText.getText().toString().startsWith(wanted)) {
				// Touching a neighbour row again leaves that day unselected.
				float other = y > cellHeight * 2 ? y - cellHeight : y + cellHeight * 2;
				// One cell up when there is room, otherwise two down: with a 40 px cell, a hit at
				// 101 touches 61 and a hit at 41 touches 121.
				touch(main.timeAxis, MotionEvent.ACTION_DOWN, x, other, t);
				touch(main.timeAxis, MotionEvent.ACTION_CANCEL, x, other, t);
				// Adding half a cell aims at the row's middle, e.g. 101 + 20 = 121; min keeps the
				// point inside the axis for a row cut off at the bottom.
				return Math.min(y + cellHeight / 2, main.timeAxis.getHeight() - 1);
			}
		}
		return -1;
	}

	@Test
	public void opensWithStoredEventsWeatherAndPluginsAndScrollsBackToToday() {
		Application app = Host.start();
		Time now = now();
		Host.installWeatherPlugin();
		// A goal with one child goal is stored before the screen opens, so loading must bring back
		// the tree and not just the top goal.
		Goal book = new Goal();
		book.setNote("Write a book");
		book.setStartTime(day(now, 0, 0));
		book.setEndTime(day(now, 60, 0));
		Goal chapter = new Goal();
		chapter.setNote("Chapter one");
		chapter.setStartTime(day(now, 0, 0));
		chapter.setEndTime(day(now, 20, 0));
		book.addChild(chapter);
		DbHelper.getInstance(app).insertGoal(book);

		EasyTrackActivity main = openMain();
		// The latest dialog is the loading one; it must already be hidden once setup and idle have
		// returned.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof WaitingDialog);
		assertFalse(loading.isShowing());
		Goal loaded = (Goal) main.events.stream().filter(e -> e.getName().equals(book.getName())).findFirst().get();
		assertEquals(1, loaded.getChildren().size());
		assertTrue(main.events.stream().anyMatch(e -> e.getType() == 5));
		// The installed plugin gives three weather items and one entry in the plugin container.
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.weather_item_container)).getChildCount());
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.plugin_container)).getChildCount());

		String highlight = main.highlightDayText.getText().toString();
		assertTrue(highlight.startsWith(DateTimes.formatDate(now) + "\n"));
		// Time.month counts from 0, so 1 is added for getDateLabel.
		assertTrue(highlight.endsWith(new DateLabels().getDateLabel(now.year, now.month + 1, now.monthDay)));
		TextView todayButton = (TextView) main.findViewById(R.id.today);
		// Index 0 of getCompoundDrawables is the left drawable, which the today button must have.
		assertNotNull(todayButton.getCompoundDrawables()[0]);

		float x = column(main, 0);
		float todayRow = rowOf(main, x, now);
		assertTrue(todayRow > 0);
		// Dragging the axis by two rows, slowly so that it does not fling, moves today away.
		float rows = 2 * main.getResources().getDimensionPixelSize(R.dimen.timeaxis_cell_height);
		// Only today's date picks the direction: on the 20th, with todayRow 300 and two 40 px
		// rows, to is 380; on the 5th it is 220.
		float to = now.monthDay > 15 ? todayRow + rows : todayRow - rows;
		long t = SystemClock.uptimeMillis();
		touch(main.timeAxis, MotionEvent.ACTION_DOWN, x, todayRow, t);
		touch(main.timeAxis, MotionEvent.ACTION_MOVE, x, (todayRow + to) / 2, t + 100);
		touch(main.timeAxis, MotionEvent.ACTION_MOVE, x, to, t + 200);
		// This MOVE repeats the end point one second later, so the release comes with no speed.
		touch(main.timeAxis, MotionEvent.ACTION_MOVE, x, to, t + 1200);
		touch(main.timeAxis, MotionEvent.ACTION_UP, x, to, t + 1250);
		Host.idle();
		// The 1 px delta treats rows within a pixel of each other as the same position.
		assertNotEquals(todayRow, rowOf(main, x, now), 1);
		todayButton.performClick();
		Host.idle();
		assertEquals(todayRow, rowOf(main, x, now), 1);
	}

	@Test
	public void tappingDaysShowsTheirEventsAndAsksToAddOnEmptyOnes() {
		Application app = Host.start();
		Time now = now();
		ActivityEvent lunch = HomeScreenTest.addActivity(app, "Lunch with Ann", now, 0, 23);
		EasyTrackActivity main = openMain();

		float x = column(main, 0);
		float y = rowOf(main, x, now);
		tap(main.timeAxis, x, y);
		// Tapping today's row opens a popup window, the bubble, whose list holds the day's events.
		PopupWindow bubble = shadowOf(app).getLatestPopupWindow();
		assertTrue(bubble.isShowing());
		ListView list = (ListView) bubble.getContentView().findViewById(R.id.popuplist);
		assertEquals(1, list.getAdapter().getCount());
		// Clicking the first row starts the editor with the update action and the event's name as
		// its id.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("com.tellabex.easytrack.updateevent", open.getAction());
		assertEquals(lunch.getName(), open.getStringExtra("data.eventid"));

		// The bubble's add entry asks for a new event on that day; without the prompt the
		// editor opens at once.
		new EventPreferences(app).setPromptEventType(false);
		tap(main.timeAxis, x, y);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.add_event).performClick();
		Intent add = shadowOf(main).getNextStartedActivity();
		assertEquals("com.tellabex.easytrack.addevent", add.getAction());
		Time at = new Time();
		// data.createtime holds milliseconds; only the date part is compared.
		at.set(add.getLongExtra("data.createtime", -1));
		assertEquals(DateTimes.formatDate(now), DateTimes.formatDate(at));

		// Tapping an empty day that is already selected asks the same.
		Time empty = day(now, now.monthDay > 1 ? -1 : 1, 12);
		float ey = rowOf(main, x, empty);
		tap(main.timeAxis, x, ey);
		// The first tap only selects the empty day, so nothing is started yet.
		assertNull(shadowOf(main).getNextStartedActivity());
		// The second tap on the now selected day starts the add; the prompt is still off, so the
		// intent comes at once.
		tap(main.timeAxis, x, ey);
		at.set(shadowOf(main).getNextStartedActivity().getLongExtra("data.createtime", -1));
		assertEquals(DateTimes.formatDate(empty), DateTimes.formatDate(at));
	}

	@Test
	public void typeChooserStoresTheDefaultTypeAndOpensTheEditorOnIt() {
		Application app = Host.start();
		Time now = now();
		EasyTrackActivity main = openMain();
		float x = column(main, 0);
		float y = rowOf(main, x, now);
		// The first tap selects today, which has no events; the second asks to add, and with the
		// prompt not yet turned off the type chooser dialog opens.
		tap(main.timeAxis, x, y);
		tap(main.timeAxis, x, y);
		EventTypeDialog chooser = (EventTypeDialog) ShadowDialog.getLatestDialog();
		// Cancel closes the chooser and starts nothing.
		chooser.findViewById(R.id.et_cancel).performClick();
		Host.idle();
		assertFalse(chooser.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		tap(main.timeAxis, x, y);
		chooser = (EventTypeDialog) ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.et_idea).performClick();
		// Ticking the default box before OK stores the chosen type and turns the prompt off, as
		// the checks below require.
		chooser.findViewById(R.id.cbx_default).performClick();
		chooser.findViewById(R.id.et_ok).performClick();
		Host.idle();
		EventPreferences prefs = new EventPreferences(app);
		assertEquals(3, prefs.getCurrentEvent().type);
		assertFalse(prefs.shouldPromptEventType());
		EventEditorActivity editor = EditorTest.openEditor(shadowOf(main).getNextStartedActivity());
		// The stored type 3 shows as spinner position 2, and for it the editor hides the end date.
		assertEquals(2, editor.eventTypeSpinner.getSelectedItemPosition());
		assertEquals(View.GONE, editor.findViewById(R.id.end_date).getVisibility());

		// Asked no more: the editor opens straight away.
		tap(main.timeAxis, x, y);
		assertEquals("com.tellabex.easytrack.addevent", shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void weatherTabShowsNightIconsForPlainRainAndSnow() throws Exception {
		Host.start();
		File data = File.createTempFile("weather", ".txt");
		data.deleteOnExit();
		// Writes a small UTF-8 data file: a city line, a daytime line with two times and two day
		// lines.
		Files.write(data.toPath(), "city 1 Oslo\ndaytime 06:30 18:00\nday 0 \u96e8 5 1 N\nday 1 \u96ea 0 -3 N\n".getBytes(StandardCharsets.UTF_8));
		// The weather.data property points the plugin at that file; the finally block clears it so
		// it does not reach later tests in the same JVM.
		System.setProperty("weather.data", data.getPath());
		try {
			Host.installWeatherPlugin();
			ViewGroup items = (ViewGroup) openMain().findViewById(R.id.weather_item_container);
			// The expected resource of each day's second image, in day order.
			int[] night = { R.drawable.light_rain, R.drawable.light_snow };
			for (int i = 0; i < night.length; i++) {
				ImageView icon = (ImageView) items.getChildAt(i).findViewById(R.id.weatherimg2);
				assertNotNull(icon.getDrawable());
				// getCreatedFromResId names the resource the drawable was loaded from, so the
				// check is on the resource and not on pixels.
				assertEquals(night[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			}
		} finally {
			System.clearProperty("weather.data");
		}
	}

	/** A touch of two fingers at (x, y) and 40 px to its right, straight to the axis. */
	static void twoFingers(EasyTrackActivity main, int action, float x, float y, long down, long time) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// The first pointer keeps id 0 and the second gets id 1.
		ids[1].id = 1;
		at[0].x = x;
		at[1].x = x + 40;
		at[0].y = at[1].y = y;
		// After the coordinates come meta state, button state, x and y precision, device id, edge
		// flags, source and flags; the event goes straight to the axis, so x and y are in the
		// axis's own coordinates, unlike in touch.
		main.timeAxis.dispatchTouchEvent(MotionEvent.obtain(down, time, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void aFingerLeftDownAfterALongPinchStillDragsTheAxis() {
		Host.start();
		Time now = now();
		EasyTrackActivity main = openMain();
		float x = column(main, 0);
		float todayRow = rowOf(main, x, now);
		float rows = 2 * main.getResources().getDimensionPixelSize(R.dimen.timeaxis_cell_height);
		float to = now.monthDay > 15 ? todayRow + rows : todayRow - rows;
		long t = SystemClock.uptimeMillis();
		// The first finger goes down straight on the axis, at today's row in view coordinates.
		main.timeAxis.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, todayRow, 0));
		// ACTION_POINTER_2_DOWN is the down action for the pointer at index 1.
		twoFingers(main, MotionEvent.ACTION_POINTER_2_DOWN, x, todayRow, t, t + 10);
		// The pinch is held past the long-press timeout; then the second finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		twoFingers(main, MotionEvent.ACTION_POINTER_2_UP, x, todayRow, t, t + 1000);
		// Only the second finger has lifted; the remaining one drags two rows and holds still for
		// a second before lifting.
		main.timeAxis.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x, (todayRow + to) / 2, 0));
		main.timeAxis.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_MOVE, x, to, 0));
		main.timeAxis.dispatchTouchEvent(MotionEvent.obtain(t, t + 2200, MotionEvent.ACTION_MOVE, x, to, 0));
		main.timeAxis.dispatchTouchEvent(MotionEvent.obtain(t, t + 2250, MotionEvent.ACTION_UP, x, to, 0));
		Host.idle();
		assertNotEquals(todayRow, rowOf(main, x, now), 1);
	}

	/** Drags slowly along y through the given x positions, so that the axis does not fling. */
	static void drag(View view, float y, float... xs) {
		long t = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, xs[0], y, t);
		for (float x : xs) {
			touch(view, MotionEvent.ACTION_MOVE, x, y, t += 100);
		}
		// The last MOVE repeats the final point one second later, so the release comes with no
		// speed.
		touch(view, MotionEvent.ACTION_MOVE, xs[xs.length - 1], y, t += 1000);
		touch(view, MotionEvent.ACTION_UP, xs[xs.length - 1], y, t + 50);
		Host.idle();
	}

	@Test
	public void monthNamesSelectNoDayAndTheAxisFollowsTheClockIntoANewMonth() {
		// The clock starts at 10:00 on the 1st, with Time's 0-based month 3.
		Host.start(at(2030, 3, 1, 10).toMillis(false));
		// The controller is kept so the screen can be paused and resumed later.
		ActivityController<EasyTrackActivity> controller = Robolectric.buildActivity(EasyTrackActivity.class).setup();
		Host.idle();
		EasyTrackActivity main = controller.get();
		float x = column(main, 0), w = column(main, 1) - x;
		String shown = main.highlightDayText.getText().toString();
		// On the 1st the grid is at its top: a tap or a drag on the month names selects no day.
		tap(main.timeAxis, x, 2);
		// The drag swings up to one and a half columns to the left and back to 4 px right of its
		// start, all at y 2.
		drag(main.timeAxis, 2, x, x - w * 0.75f, x - w * 1.5f, x - w * 0.75f, x + 4);
		// A tap on the 1st's top edge that slips onto the month names stays a tap on the 1st.
		float top = main.getResources().getDimensionPixelSize(R.dimen.timeaxis_title_bar_height) + 4;
		long t = SystemClock.uptimeMillis();
		touch(main.timeAxis, MotionEvent.ACTION_DOWN, x, top, t);
		// The finger lifts 8 px higher than it went down, 4 px above the grid's top edge.
		touch(main.timeAxis, MotionEvent.ACTION_UP, x, top - 8, t + 50);
		Host.idle();
		// All three gestures leave the highlight as it was when the screen opened.
		assertEquals(shown, main.highlightDayText.getText().toString());

		// Back on the screen two months later, the axis shows that month in today's place.
		SystemClock.setCurrentTimeMillis(at(2030, 5, 10, 10).toMillis(false));
		// Pause and resume alone bring the axis to the new month; no touch is sent.
		controller.pause().resume();
		Host.idle();
		assertTrue(rowOf(main, x, at(2030, 5, 10, 10)) > 0);
	}

	@Test
	public void dayBubbleFitsTheScreenAndKeepsItsEventsThroughAScroll() {
		Application app = Host.start();
		Time now = now();
		HomeScreenTest.addActivity(app, "Lunch with Ann", now, 0, 12);
		EasyTrackActivity main = openMain();
		float x = column(main, 0), w = column(main, 1) - x, y = rowOf(main, x, now);
		tap(main.timeAxis, x, y);
		PopupWindow bubble = shadowOf(app).getLatestPopupWindow();
		// The bubble must be narrower than the axis it opens over.
		assertTrue(bubble.getWidth() < main.timeAxis.getWidth());
		bubble.dismiss();

		// A scroll that adds a month and takes it away again keeps the selected day's events.
		drag(main.timeAxis, y, x, x - w * 0.75f, x - w * 1.5f, x - w * 0.75f, x + 4);
		// The same point is tapped after the drag; the bubble must show again.
		tap(main.timeAxis, x, y);
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
	}
}
