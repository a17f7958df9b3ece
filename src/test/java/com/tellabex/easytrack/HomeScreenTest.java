/*
 * Drives the app's calendar and agenda home-screen widgets the way a launcher would, using
 * Robolectric's AppWidgetManager shadow to create widgets and inflate their views. Each test
 * starts a fresh Host, stores activities through DbHelper, then reads and taps the inflated views.
 * After every action that starts services or the app's own threads, settle runs pending work and
 * waits for those threads, so the redrawn views can be checked. Month cells are found by resource
 * names built from a prefix plus the cell's row and column, and agenda rows come from the widget
 * service's view factory applied to a ListView.
 */
package com.tellabex.easytrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.tellabex.easytrack.model.ActivityEvent;
import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.widget.AgendaAppWidgetProvider;
import com.tellabex.easytrack.widget.AgendaAppWidgetService;
import com.tellabex.easytrack.widget.CalendarAppWidgetProvider;
import com.tellabex.easytrack.widget.CalendarAppWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The home-screen jobs as the launcher drives them: widgets placed and updated through
 * Robolectric's AppWidgetManager, their views tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/** Runs pending work and waits for the widget threads the app started. */
	static void settle() {
		// At most 20 rounds; the loop returns early on the first round that finds no thread of the
		// app's own classes still alive.
		for (int round = 0; round < 20; round++) {
			Host.idle();
			boolean waited = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Only threads whose class is declared in the app's package are waited for;
				// framework and test threads are left alone.
				if (t.getClass().getName().startsWith("com.tellabex.easytrack.")) {
					try {
						t.join(10000);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
					// A thread still alive after ten seconds fails the test instead of leaving a
					// half-drawn widget.
					assertFalse(t.getClass().getSimpleName() + " still runs", t.isAlive());
					waited = true;
				}
			}
			// A joined thread may have posted more work, so another round runs until one finds
			// none to wait for.
			if (!waited) {
				return;
			}
		}
	}

	/** Clicks the view as a user does and lets the work it started finish. */
	static void click(View v) {
		// performClick returns false when the view has no click listener, so a tap on a view with
		// no attached intent fails here.
		assertTrue(v.performClick());
		settle();
	}

	/** The launcher's part for a collection: the factory's rows fill the list. */
	private static ListView fillList(ListView list, final RemoteViewsService.RemoteViewsFactory f) {
		// onCreate is called once, before the adapter first asks for the count.
		f.onCreate();
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return f.getCount();
			}

			public Object getItem(int i) {
				return null;
			}

			public long getItemId(int i) {
				return f.getItemId(i);
			}

			public View getView(int i, View convert, ViewGroup parent) {
				RemoteViews row = f.getViewAt(i);
				// Marks the row as a collection child, as the launcher's list hosts it, before
				// inflating it into the list.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return row.apply(parent.getContext(), parent);
			}
		});
		// A ListView creates child views only when laid out, so this fixed 480 by 2000 pass gives
		// getChildAt real rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Whether the weather stand-in calls the time day (06:30 to 18:00). */
	private static boolean daytime(Time t) {
		// Minutes since midnight: 06:30 is 390 and 18:00 is 1080, so 18:00 itself already counts
		// as night.
		int minute = t.hour * 60 + t.minute;
		return minute >= 6 * 60 + 30 && minute < 18 * 60;
	}

	private static int drawable(View root, int id) {
		// The shadow keeps the resource id a drawable was loaded from, so it can be compared with
		// an R.drawable id.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Stores a one-off activity at half past the hour, days after now's day. */
	public static ActivityEvent addActivity(Application app, String note, Time now, int days, int hour) {
		// Start and end are set to the same Time, so the activity has no length; the stored event
		// is returned so a test can change or look it up.
		Time t = EditorTest.day(now, days, hour);
		t.minute = 30;
		ActivityEvent a = new ActivityEvent();
		a.setNote(note);
		a.setStartTime(t);
		a.setEndTime(t);
		DbHelper.getInstance(app).insertActivity(a);
		return a;
	}

	/** The grid cell view of the given prefix at index row * 7 + column. */
	private static View cell(View widget, String prefix, int index) {
		// String concatenation appends row then column as digits: index 17 with prefix "aw_cell_"
		// gives row 2, column 3, "aw_cell_23".
		return widget.findViewById(widget.getResources().getIdentifier(prefix + index / 7 + index % 7, "id",
				widget.getContext().getPackageName()));
	}

	private static int background(View v) {
		// Same shadow lookup as drawable, for a view's background.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void calendarWidgetShowsMonthAndOpensPanelEditorEventListAndMainScreen() {
		Application app = Host.start();
		Time now = EditorTest.now();
		// A day of this month, not today, with ten events, and one event two days later.
		int busy = now.monthDay <= 14 ? 20 : 5;
		for (int i = 0; i < 10; i++) {
			// The day offset busy minus today keeps all ten events on the busy day, at hours 8 to
			// 17.
			addActivity(app, "Ev" + i, now, busy - now.monthDay, 8 + i);
		}
		addActivity(app, "Later", now, busy + 2 - now.monthDay, 9);
		// The day after busy has no event, lies between busy and Later's day, and is never today.
		int free = busy + 1;
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// The shadow binds the widget and calls the provider; settle lets the drawing services and
		// threads finish.
		int id = shadowOf(awm).createWidget(CalendarAppWidgetProvider.class, R.layout.calendar_widget);
		settle();
		View widget = shadowOf(awm).getViewFor(id);
		// Time.month is 0-based, so March 2024 is expected as "2024 - 3".
		assertEquals(now.year + " - " + (now.month + 1), text(widget, R.id.aw_title));
		Time first = EditorTest.at(now.year, now.month, 1, 0);
		// Time.weekDay is 0 for Sunday, so lead is the number of blank cells before day 1: with
		// the 1st on a Wednesday, lead is 3 and day 10 sits at index 12, row 1, column 5.
		int lead = first.weekDay;
		for (int d = 1; d <= now.getActualMaximum(Time.MONTH_DAY); d++) {
			assertEquals(String.valueOf(d), ((TextView) cell(widget, "aw_day_", lead + d - 1)).getText().toString());
		}
		DateLabels labels = new DateLabels();
		String label = labels.getDateLabel(now.year, now.month + 1, free);
		// An empty or null DateLabels label falls back to the default label.
		assertEquals(label == null || label.isEmpty() ? labels.getDefaultLabel() : label,
				((TextView) cell(widget, "aw_lday_", lead + free - 1)).getText().toString());
		// Today, a day with events and a plain day each get their own background.
		assertEquals(R.drawable.aw_button_today_bg, background(cell(widget, "aw_cell_", lead + now.monthDay - 1)));
		assertEquals(R.drawable.aw_button_event_bg, background(cell(widget, "aw_cell_", lead + busy - 1)));
		assertEquals(R.drawable.aw_button_bg, background(cell(widget, "aw_cell_", lead + free - 1)));

		click(widget.findViewById(R.id.aw_title));
		assertEquals("com.tellabex.easytrack.calendar", shadowOf(app).getNextStartedActivity().getAction());

		// A day with events opens the panel under its row: eight events and "more events".
		click(cell(widget, "aw_cell_", lead + busy - 1));
		widget = shadowOf(awm).getViewFor(id);
		// The panel is the arrow's grandparent; its position among the root's children is expected
		// to be the tapped row plus two.
		View panel = (View) widget.findViewById(R.id.aw_arrow_u0).getParent().getParent();
		assertEquals((lead + busy - 1) / 7 + 2, ((ViewGroup) widget).indexOfChild(panel));
		// Only the arrow in the tapped column is checked visible, so the panel points at that day.
		assertEquals(View.VISIBLE, widget.findViewById(widget.getResources().getIdentifier(
				"aw_arrow_u" + (lead + busy - 1) % 7, "id", app.getPackageName())).getVisibility());
		// With ten events the last slot shows "more events" instead of an eleventh event.
		assertEquals(app.getString(R.string.more_events), text(widget, R.id.aw_event_22));
		String shown = text(widget, R.id.aw_event_00);
		// Which event fills the first slot is not fixed; it only has to be one of Ev0 to Ev9.
		assertTrue(shown.matches("Ev\\d"));
		click(widget.findViewById(R.id.aw_event_00));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tellabex.easytrack.updateevent", open.getAction());
		// The event id extra must load the very event whose note the slot showed.
		assertEquals(shown, DbHelper.getInstance(app).getActivity(open.getStringExtra("data.eventid")).getNote());
		// "More events" lists that day's events only.
		click(widget.findViewById(R.id.aw_event_22));
		Intent more = shadowOf(app).getNextStartedActivity();
		assertEquals(EventListActivity.class.getName(), more.getComponent().getClassName());
		// The activity is built from the intent the widget sent; idle lets it load its list.
		EventListActivity activity = Robolectric.buildActivity(EventListActivity.class, more).setup().get();
		Host.idle();
		ListView list = activity.findViewById(R.id.event_list);
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(text(list.getAdapter().getView(i, null, list), android.R.id.text1));
		}
		Set<String> expected = new HashSet<String>();
		for (int i = 0; i < 10; i++) {
			expected.add("Ev" + i);
		}
		// Compared as sets, so order does not matter; Later, on another day, must not appear.
		assertEquals(expected, titles);

		// An empty day is selected by a tap; a tap on the selected day adds an event there.
		click(cell(widget, "aw_cell_", lead + free - 1));
		widget = shadowOf(awm).getViewFor(id);
		assertEquals(R.drawable.aw_day_selected_bg, background(cell(widget, "aw_cell_", lead + free - 1)));
		click(cell(widget, "aw_cell_", lead + free - 1));
		open = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tellabex.easytrack.addevent", open.getAction());
		// The new event's create time is midnight of the tapped day, in milliseconds.
		assertEquals(EditorTest.at(now.year, now.month, free, 0).toMillis(false), open.getLongExtra("data.createtime", -1));

		click(shadowOf(awm).getViewFor(id).findViewById(R.id.aw_next));
		Time next = new Time(first);
		// normalize carries December over into January of the next year.
		next.month++;
		next.normalize(false);
		assertEquals(next.year + " - " + (next.month + 1), text(shadowOf(awm).getViewFor(id), R.id.aw_title));
		click(shadowOf(awm).getViewFor(id).findViewById(R.id.aw_pre));
		assertEquals(now.year + " - " + (now.month + 1), text(shadowOf(awm).getViewFor(id), R.id.aw_title));

		// Removed, the widget's state is gone: a tap on its old selected day adds nothing.
		click(cell(shadowOf(awm).getViewFor(id), "aw_cell_", lead + free - 1));
		widget = shadowOf(awm).getViewFor(id);
		AppWidgetProvider provider = shadowOf(awm).getAppWidgetProviderFor(id);
		// The id is unbound first, then DELETED is handed to the provider directly, as the system
		// does when a widget is removed.
		shadowOf(awm).bindAppWidgetId(id, null);
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		settle();
		// The last one removed, the widget service is stopped and stays so.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// Disabling the last widget stops the calendar widget service.
		assertEquals(CalendarAppWidgetService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// No service was started after the stop, so the service stays down.
		assertNull(shadowOf(app).getNextStartedService());
		// A tap on the removed widget's kept view must open no editor.
		click(cell(widget, "aw_cell_", lead + free - 1));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void calendarWidgetsKeepTheirOwnStateAndPanelFollowsChanges() {
		Application app = Host.start();
		Time now = EditorTest.now();
		int busy = now.monthDay <= 14 ? 20 : 5;
		addActivity(app, "Ev0", now, busy - now.monthDay, 8);
		addActivity(app, "Ev1", now, busy - now.monthDay, 9);
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// Two widgets of the same provider, each with its own month and selection.
		int[] ids = shadowOf(awm).createWidgets(CalendarAppWidgetProvider.class, R.layout.calendar_widget, 2);
		settle();
		// Only the first widget moves on a month.
		click(shadowOf(awm).getViewFor(ids[0]).findViewById(R.id.aw_next));
		// A redraw of all widgets keeps each one's month.
		app.sendBroadcast(new Intent("com.tellabex.easytrack.update_widget"));
		settle();
		Time next = EditorTest.at(now.year, now.month + 1, 1, 0);
		assertEquals(next.year + " - " + (next.month + 1), text(shadowOf(awm).getViewFor(ids[0]), R.id.aw_title));
		assertEquals(now.year + " - " + (now.month + 1), text(shadowOf(awm).getViewFor(ids[1]), R.id.aw_title));

		// The second widget's panel points at the tapped column.
		int index = EditorTest.at(now.year, now.month, 1, 0).weekDay + busy - 1;
		click(cell(shadowOf(awm).getViewFor(ids[1]), "aw_cell_", index));
		View widget = shadowOf(awm).getViewFor(ids[1]);
		assertEquals(View.VISIBLE, widget.findViewById(widget.getResources().getIdentifier(
				"aw_arrow_u" + index % 7, "id", app.getPackageName())).getVisibility());

		// After its first event is deleted, the panel's first slot opens the event it shows.
		String shown = text(widget, R.id.aw_event_00);
		// Only activities are stored in this test, so the cast holds; the one shown in the first
		// slot is deleted.
		for (Object e : DbHelper.getInstance(app).getAllEvents()) {
			if (shown.equals(((ActivityEvent) e).getNote())) {
				DbHelper.getInstance(app).deleteActivity((ActivityEvent) e);
			}
		}
		// Starts the calendar widget service with command 2 and an empty data.awids extra, so the
		// panel must catch up with the deletion.
		app.startService(new Intent("com.tellabex.easytrack.update_widget").setClass(app, CalendarAppWidgetService.class)
				.putExtra("command", 2).putExtra("data.awids", ""));
		settle();
		// The day is tapped again; the first slot and the event its click opens must now agree.
		click(cell(shadowOf(awm).getViewFor(ids[1]), "aw_cell_", index));
		widget = shadowOf(awm).getViewFor(ids[1]);
		click(widget.findViewById(R.id.aw_event_00));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(text(widget, R.id.aw_event_00),
				DbHelper.getInstance(app).getActivity(open.getStringExtra("data.eventid")).getNote());

		// Removing the second widget leaves the first on its month.
		AppWidgetProvider provider = shadowOf(awm).getAppWidgetProviderFor(ids[1]);
		shadowOf(awm).bindAppWidgetId(ids[1], null);
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[1]));
		settle();
		assertEquals(next.year + " - " + (next.month + 1), text(shadowOf(awm).getViewFor(ids[0]), R.id.aw_title));
	}

	@Test
	public void agendaListDropsPastEventsMovesRepeatsAndGroupsDays() {
		Application app = Host.start();
		Time now = EditorTest.now();
		addActivity(app, "Past", now, -1, 10);
		ActivityEvent daily = addActivity(app, "Daily", now, -1, 10);
		// Repeat 1 turns yesterday's 10:30 activity into one that recurs.
		daily.setRepeat(1);
		DbHelper.getInstance(app).updateActivity(daily);
		addActivity(app, "Lunch", now, 2, 12);
		addActivity(app, "Dinner", now, 2, 19);
		RemoteViewsService.RemoteViewsFactory f = Host.service(AgendaAppWidgetService.class)
				.onGetViewFactory(new Intent(app, AgendaAppWidgetService.class));
		f.onCreate();
		// Three rows: Past is dropped, Daily, Lunch and Dinner remain.
		assertEquals(3, f.getCount());
		View[] rows = new View[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = f.getViewAt(i).apply(app, new FrameLayout(app));
		}
		// The daily event moves to its next time; the past one-off is gone.
		Time next = new Time();
		// Time.set takes second, minute, hour, day, month, year: today at 10:30:00, moved to
		// tomorrow if already past; normalize turns a 32nd into the next month's 1st.
		next.set(0, 30, 10, now.monthDay, now.month, now.year);
		if (!next.after(now)) {
			next.monthDay++;
		}
		next.normalize(false);
		assertEquals("Daily", text(rows[0], R.id.agenda_aw_item_text));
		// The day is shown with two digits, e.g. "05".
		assertEquals(String.format("%02d", next.monthDay), text(rows[0], R.id.agenda_aw_item_day));
		// Daily is on a different day from Lunch, so a splitter follows it.
		assertEquals(View.VISIBLE, rows[0].findViewById(R.id.agenda_aw_item_splitter_h).getVisibility());
		// Day labels head each day, splitters part days, the last row has none.
		assertEquals("Lunch", text(rows[1], R.id.agenda_aw_item_text));
		assertEquals(View.VISIBLE, rows[1].findViewById(R.id.agenda_aw_item_day).getVisibility());
		// Lunch and Dinner share a day: no splitter between them, and Dinner shows no day label.
		assertEquals(View.INVISIBLE, rows[1].findViewById(R.id.agenda_aw_item_splitter_h).getVisibility());
		assertEquals(View.INVISIBLE, rows[2].findViewById(R.id.agenda_aw_item_day).getVisibility());
		assertEquals(View.INVISIBLE, rows[2].findViewById(R.id.agenda_aw_item_splitter_h).getVisibility());
		// Lets threads the factory may have started end before the test does.
		settle();
	}

	@Test
	public void agendaWidgetShowsEventsAndWeatherAndFollowsRefreshAndEditorSave() {
		Application app = Host.start();
		Time now = EditorTest.now();
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		int id = shadowOf(awm).createWidget(AgendaAppWidgetProvider.class, R.layout.agenda_widget);
		settle();
		View widget = shadowOf(awm).getViewFor(id);
		// No weather plugin: the date title; no events: the empty view.
		assertEquals(DateFormat.format("MMMM d\nEEEE", now.toMillis(false)).toString(),
				text(widget, R.id.aw_agenda_title));
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.aw_agenda_city).getVisibility());
		AgendaAppWidgetService service = Host.service(AgendaAppWidgetService.class);
		fillList((ListView) widget.findViewById(R.id.aw_agenda_list),
				service.onGetViewFactory(new Intent(app, AgendaAppWidgetService.class)));
		// The factory has no rows, so the empty view is visible.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.aw_agenda_empty).getVisibility());

		ActivityEvent dentist = addActivity(app, "Dentist", now, 1, 10);
		Host.installWeatherPlugin();
		settle();
		widget = shadowOf(awm).getViewFor(id);
		assertEquals("Beijing", text(widget, R.id.aw_agenda_city));
		// The condition text, then high 8 over low -2 and the unit string.
		assertEquals("\u6674\n8/-2 " + app.getString(R.string.tu), text(widget, R.id.aw_agenda_weather));
		// The widget reads the clock itself: day or night as read at the start or after the install.
		int image = drawable(widget, R.id.aw_agenda_weatherimg);
		boolean day = image == R.drawable.sun;
		assertTrue(day == daytime(now) || day == daytime(EditorTest.now()));
		// Image and title background follow the same day or night choice.
		assertEquals(day ? R.drawable.sun : R.drawable.moon, image);
		assertEquals(day ? R.drawable.agenda_aw_title_day_s_bg : R.drawable.agenda_aw_title_night_s_bg,
				drawable(widget, R.id.aw_agenda_title_bg));

		// The list is filled again after the activity was added, so its rows exist.
		ListView list = fillList((ListView) widget.findViewById(R.id.aw_agenda_list),
				service.onGetViewFactory(new Intent(app, AgendaAppWidgetService.class)));
		assertEquals(View.GONE, widget.findViewById(R.id.aw_agenda_empty).getVisibility());
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("Dentist".equals(text(list.getChildAt(i), R.id.agenda_aw_item_text))) {
				row = list.getChildAt(i);
			}
		}
		assertNotNull(row);
		Time t = dentist.getStartTime();
		assertEquals(String.format("%02d", t.monthDay), text(row, R.id.agenda_aw_item_day));
		assertEquals(DateFormat.format("MMMM", t.toMillis(false)).toString(), text(row, R.id.agenda_aw_item_month));
		// addActivity always sets half past the hour.
		assertEquals("10:30", text(row, R.id.agenda_aw_item_time));
		assertEquals(R.drawable.activity, drawable(row, R.id.agenda_aw_item_badge));
		click(row.findViewById(R.id.agenda_aw_item_text));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tellabex.easytrack.updateevent", open.getAction());
		// The event's name is what the widget passes as its id.
		assertEquals(dentist.getName(), open.getStringExtra("data.eventid"));

		// The refresh button asks the plugin, which answers beginupdate and updateweather: the
		// animation starts and stops.
		assertTrue(widget.findViewById(R.id.aw_agenda_refresh).performClick());
		// Only the main looper is run here, not Host.idle, and the started services are then read
		// from the shadow's record.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> animation = new ArrayList<String>();
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			if (i.getComponent().getClassName().equals(AgendaAppWidgetService.class.getName())) {
				animation.add(i.getAction());
			}
		}
		// Only the agenda service's starts are kept, and they come in this order.
		assertEquals(Arrays.asList("startanimation", "stopanimation"), animation);
		settle();
		// updateweather and a save in the editor each redraw the widget (the hidden city shows).
		widget.findViewById(R.id.aw_agenda_city).setVisibility(View.GONE);
		app.sendBroadcast(new Intent("com.tellabex.easytrack.updateweather"));
		settle();
		assertEquals(View.VISIBLE, widget.findViewById(R.id.aw_agenda_city).getVisibility());
		widget.findViewById(R.id.aw_agenda_city).setVisibility(View.GONE);
		// The editor opens with the intent the row click sent, and OK saves the event unchanged.
		EventEditorActivity editor = Robolectric.buildActivity(EventEditorActivity.class, open).setup().get();
		click(editor.findViewById(R.id.okbutton));
		// The same view object is checked, so the redraw after the save was applied onto it.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.aw_agenda_city).getVisibility());
	}

	@Test
	public void agendaWidgetShowsTheWeatherOfTheRowThatCoversNow() throws IOException {
		Application app = Host.start();
		File data = File.createTempFile("weather", ".txt");
		// The weather data file is named through this property, which the finally block clears
		// along with the file so no later test reads it.
		System.setProperty("weather.data", data.getPath());
		try {
			// Yesterday's row is past, today's covers now (tomorrow's reminder redraws the widget):
			// the weather shows, with no toast.
			Files.write(data.toPath(), Arrays.asList("city 101010100 Beijing", "daytime 06:30 18:00",
					"day -1 \u9634 6 0 x", "day 0 \u6674 8 -2 x", "day 1 \u9634 6 0 x"));
			AppWidgetManager awm = AppWidgetManager.getInstance(app);
			int id = shadowOf(awm).createWidget(AgendaAppWidgetProvider.class, R.layout.agenda_widget);
			settle();
			Host.installWeatherPlugin();
			settle();
			View widget = shadowOf(awm).getViewFor(id);
			assertEquals(View.VISIBLE, widget.findViewById(R.id.aw_agenda_weather).getVisibility());
			// A current weather row exists, so the nocurweather toast must not be shown.
			assertFalse(ShadowToast.showedToast(app.getString(R.string.nocurweather)));
		} finally {
			System.clearProperty("weather.data");
			data.delete();
		}
	}
}
