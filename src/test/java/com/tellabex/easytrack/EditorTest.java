/*
 * Robolectric tests of EventEditorActivity. They add each event type from the form, refuse bad
 * input without saving, keep start before end, edit and delete stored events along with their
 * reminder alarms, open read-only from a reminder notification, and leave no cursor open. Helpers
 * build add and update intents, times relative to the device clock, spinner selections and time
 * picks. Results are read back through DbHelper and through the alarms that ReminderJobTest.alarms
 * finds. Several tests run the main screen too, so that pausing and resuming it shows whether the
 * change reached its event list.
 */
package com.tellabex.easytrack;

import static com.tellabex.easytrack.HomeScreenTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellabex.easytrack.model.ActivityEvent;
import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.model.Event;
import com.tellabex.easytrack.model.Goal;
import com.tellabex.easytrack.model.Idea;
import com.tellabex.easytrack.model.Question;
import com.tellabex.easytrack.model.Reminder;
import com.tellabex.easytrack.util.DateTimes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/** The time on the phone's clock, which the app reads too; a test reads it once, first. */
	public static Time now() {
		Time t = new Time();
		t.setToNow();
		return t;
	}

	/** That day at that hour; days and months past their end roll over. */
	static Time at(int year, int month0, int day, int hour) {
		Time t = new Time();
		// month0 is zero-based. normalize carries overflow, so day 32 of month 0 becomes 1
		// February; this lets day(now, 30, …) cross month and year ends.
		t.set(0, 0, hour, day, month0, year);
		t.normalize(false);
		return t;
	}

	/** The day that lies days after now's, at the given hour. */
	static Time day(Time now, int days, int hour) {
		// For example, day(now, 1, 10) is tomorrow at 10:00 and day(now, -1, 10) is yesterday at
		// 10:00.
		return at(now.year, now.month, now.monthDay + days, hour);
	}

	static EventEditorActivity openEditor(Intent intent) {
		EventEditorActivity editor = Robolectric.buildActivity(EventEditorActivity.class, intent).setup().get();
		Host.idle();
		return editor;
	}

	static Intent addAt(Application app, Time start) {
		// The add action carries the form's start as milliseconds in data.createtime.
		return new Intent(app, EventEditorActivity.class).setAction("com.tellabex.easytrack.addevent")
				.putExtra("data.createtime", start.toMillis(false));
	}

	static void select(EventEditorActivity editor, Spinner spinner, int position) {
		// The spinner reports a selection change through a posted callback, so Host.idle runs it
		// before the test goes on.
		spinner.setSelection(position);
		Host.idle();
	}

	static void type(EventEditorActivity editor, int id, String text) {
		((TextView) editor.findViewById(id)).setText(text);
	}

	/** Picks that time in the picker that the button opens. */
	static void pickTime(View button, int hour, int minute) {
		click(button);
		// The button opens a TimePickerDialog, which is the latest dialog Robolectric recorded.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		// Only the positive button delivers the picked time to the editor; updateTime alone only
		// changes the picker.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Reminders of that event type at those times, in that order. */
	static ArrayList<Reminder> reminders(int type, Time... times) {
		ArrayList<Reminder> list = new ArrayList<Reminder>();
		for (Time t : times) {
			Reminder r = new Reminder();
			// The reminder's event type is the type code of the event that owns it, for example 1
			// for an activity and 2 for a goal.
			r.setEventType(type);
			r.setTriggerTime(t);
			list.add(r);
		}
		return list;
	}

	@Test
	public void addsActivityWithRepetitionAndTwoReminders() {
		Application app = Host.start();
		Time now = now();
		ActivityController<EasyTrackActivity> main = Robolectric.buildActivity(EasyTrackActivity.class).setup();
		Host.idle();

		EventEditorActivity editor = openEditor(addAt(app, day(now, 1, 10)));
		// Position 0 selects the activity type; the saved object is read back as an ActivityEvent.
		select(editor, editor.eventTypeSpinner, 0);
		type(editor, R.id.point_title, "Team meeting");
		type(editor, R.id.point_desc, "Room 4");
		// Repetition position 2 is stored as repeat code 2, as checked after the save.
		select(editor, editor.repetitionSpinner, 2);
		click(editor.findViewById(R.id.add_reminder));
		click(editor.findViewById(R.id.add_reminder));
		ViewGroup rows = (ViewGroup) editor.findViewById(R.id.reminder_container);
		assertEquals(2, rows.getChildCount());
		// Offset positions 2 and 9 give two different trigger times. Position 9 is one hour before
		// the start, the same mapping the edit test checks: 9:00 for a 10:00 start. Only that
		// earlier reminder gets an alarm.
		select(editor, (Spinner) rows.getChildAt(0).findViewById(R.id.reminder_list), 2);
		select(editor, (Spinner) rows.getChildAt(1).findViewById(R.id.reminder_list), 9);
		click(editor.findViewById(R.id.okbutton));

		assertTrue(editor.isFinishing());
		ActivityEvent saved = (ActivityEvent) editor.pendingEvent;
		ActivityEvent read = DbHelper.getInstance(app).getActivity(saved.getName());
		assertEquals("Team meeting", read.getNote());
		assertEquals("Room 4", read.getDescription());
		assertEquals(2, read.getRepeat());
		assertEquals(2, read.getReminders().size());
		// The reminder service armed the earlier reminder, an hour before the start.
		assertEquals(Arrays.asList(day(now, 1, 9).toMillis(false)), reminderAlarms(app));
		assertTrue(EventProviderTest.widgetsUpdated(app));

		main.pause().resume();
		Host.idle();
		// The resumed main screen lists the new activity under the same name.
		assertTrue(main.get().events.stream().anyMatch(e -> e.getName().equals(saved.getName())));
	}

	@Test
	public void addsGoalIdeaQuestionAndReminderFromTheForm() {
		Application app = Host.start();
		Time now = now();
		String[] notes = { "Learn piano", "Garden idea", "Why is the sky blue", "Call mum" };
		// Each editor is opened right after the last one saved, with no main screen between them.
		for (int kind = 5; kind >= 2; kind--) {
			EventEditorActivity editor = openEditor(addAt(app, day(now, 1, 10)));
			// kind runs 5, 4, 3, 2, so spinner positions 4 to 1 select reminder, question, idea
			// and goal; notes[kind - 2] picks each note.
			select(editor, editor.eventTypeSpinner, kind - 1);
			// A reminder has a single text field, the description one.
			type(editor, kind == 5 ? R.id.point_desc : R.id.point_title, notes[kind - 2]);
			// A reminder event is itself the reminder, so it gets no reminder row.
			if (kind != 5) {
				click(editor.findViewById(R.id.add_reminder));
			}
			click(editor.findViewById(R.id.okbutton));
			// Each kind is read back through getEventByType with its type code and the name that
			// the editor gave it.
			Event saved = DbHelper.getInstance(app).getEventByType(kind, editor.pendingEvent.getName());
			assertEquals(notes[kind - 2], saved.getNote());
			if (kind == 2) {
				assertEquals(1, ((Goal) saved).getReminders().size());
			} else if (kind == 3) {
				assertNotNull(((Idea) saved).getReminder());
			} else if (kind == 4) {
				assertNotNull(((Question) saved).getReminder());
			} else {
				// A reminder event triggers at the form's start, tomorrow at 10:00.
				assertEquals(day(now, 1, 10).toMillis(false), ((Reminder) saved).getTriggerTime().toMillis(false));
			}
		}
	}

	@Test
	public void refusesHarmlessMistakesAndSavesNothing() {
		Application app = Host.start();
		Time now = now();
		EventEditorActivity editor = openEditor(addAt(app, day(now, 1, 10)));
		// An activity with an empty title is refused first.
		select(editor, editor.eventTypeSpinner, 0);
		click(editor.findViewById(R.id.okbutton));
		assertEquals(app.getString(R.string.error_event_title), ShadowToast.getTextOfLatestToast());

		type(editor, R.id.point_title, "Meeting");
		// An end of 08:00 before the 10:00 start is refused with the time error.
		editor.endTimeButton.setText("08:00");
		click(editor.findViewById(R.id.okbutton));
		assertEquals(app.getString(R.string.error_event_time), ShadowToast.getTextOfLatestToast());

		editor.endTimeButton.setText("11:00");
		// Two freshly added rows carry the same offset, so they count as a repeated reminder.
		click(editor.findViewById(R.id.add_reminder));
		click(editor.findViewById(R.id.add_reminder));
		click(editor.findViewById(R.id.okbutton));
		assertEquals(app.getString(R.string.error_event_repeated_reminder), ShadowToast.getTextOfLatestToast());

		// As a goal, an end date of yesterday is refused as too late.
		select(editor, editor.eventTypeSpinner, 1);
		editor.endDateButton.setText(DateTimes.formatDate(day(now, -1, 10)));
		click(editor.findViewById(R.id.okbutton));
		assertEquals(app.getString(R.string.error_goal_too_late), ShadowToast.getTextOfLatestToast());

		assertFalse(editor.isFinishing());
		// None of the four refusals stored anything; with an empty store, getAllEvents returns
		// null rather than an empty list.
		assertNull(DbHelper.getInstance(app).getAllEvents());
	}

	@Test
	public void addFormKeepsStartBeforeEndAndOneReminderRowOnResume() {
		Application app = Host.start();
		Time now = now();
		// The preferred type, as the type chooser stores it: an activity.
		new EventPreferences(app).setEventType(1);
		ActivityController<EventEditorActivity> add = Robolectric.buildActivity(EventEditorActivity.class,
				addAt(app, day(now, 1, 10))).setup();
		Host.idle();
		EventEditorActivity editor = add.get();
		// An end before the start pulls the start to an hour before it; a new start keeps that hour.
		pickTime(editor.endTimeButton, 8, 0);
		// The 08:00 end lies before the 10:00 start, so the start moves to 07:00, one hour
		// earlier.
		assertEquals("07:00", editor.startTimeButton.getText().toString());
		pickTime(editor.startTimeButton, 9, 0);
		assertEquals("10:00", editor.endTimeButton.getText().toString());

		// Back from another screen, the blank form has one reminder row again.
		click(editor.findViewById(R.id.add_reminder));
		// The reminder row added above does not survive pause and resume; the blank form is
		// rebuilt with one row.
		add.pause().resume();
		Host.idle();
		assertEquals(1, ((ViewGroup) editor.findViewById(R.id.reminder_container)).getChildCount());
	}

	static Intent update(Application app, Event event) {
		return new Intent(app, EventEditorActivity.class).setAction("com.tellabex.easytrack.updateevent")
				.putExtra("data.eventtype", event.getType()).putExtra("data.eventid", event.getName());
	}

	/** The trigger times of the armed reminder alarms. */
	static List<Long> reminderAlarms(Application app) {
		// Only the trigger times are compared, in the order in which the alarms are returned.
		return ReminderJobTest.alarms(app, ReminderJobTest.ALERT).stream().map(a -> a.triggerAtTime)
				.collect(Collectors.toList());
	}

	@Test
	public void editsStoredActivityInPlaceAndReplacesItsReminders() {
		Application app = Host.start();
		Time now = now();
		DbHelper db = DbHelper.getInstance(app);
		ActivityEvent dentist = new ActivityEvent();
		dentist.setNote("Dentist");
		dentist.setDescription("Main Street");
		dentist.setStartTime(day(now, 1, 10));
		dentist.setEndTime(day(now, 1, 11));
		Reminder before = new Reminder();
		before.setEventType(1);
		// Offset position 9 with a 9:00 trigger for a 10:00 start, matching what the form shows
		// below.
		before.setReminderOffset(9);
		before.setTriggerTime(day(now, 1, 9));
		dentist.setReminders(new ArrayList<Reminder>(Arrays.asList(before)));
		db.insertActivity(dentist);
		ActivityController<EasyTrackActivity> main = Robolectric.buildActivity(EasyTrackActivity.class).setup();
		Host.idle();
		// Starting the main screen armed the stored reminder's alarm.
		assertEquals(Arrays.asList(day(now, 1, 9).toMillis(false)), reminderAlarms(app));

		EventEditorActivity editor = openEditor(update(app, dentist));
		assertEquals("Dentist", ((TextView) editor.findViewById(R.id.point_title)).getText().toString());
		assertEquals("Main Street", ((TextView) editor.findViewById(R.id.point_desc)).getText().toString());
		assertEquals("10:00", editor.startTimeButton.getText().toString());
		ViewGroup rows = (ViewGroup) editor.findViewById(R.id.reminder_container);
		Spinner offset = (Spinner) rows.getChildAt(0).findViewById(R.id.reminder_list);
		// The row's spinner is restored from the stored offset.
		assertEquals(9, offset.getSelectedItemPosition());

		// A refused save leaves the stored reminder armed.
		type(editor, R.id.point_title, "");
		click(editor.findViewById(R.id.okbutton));
		assertEquals(Arrays.asList(day(now, 1, 9).toMillis(false)), reminderAlarms(app));
		type(editor, R.id.point_title, "Dentist, moved");
		editor.startTimeButton.setText("14:00");
		editor.endTimeButton.setText("15:00");
		// With position 10 and a 14:00 start, the new alarm is at 12:00, two hours before.
		select(editor, offset, 10);
		click(editor.findViewById(R.id.okbutton));

		ActivityEvent read = db.getActivity(dentist.getName());
		assertEquals("Dentist, moved", read.getNote());
		assertEquals(14, read.getStartTime().hour);
		assertEquals(1, read.getReminders().size());
		assertEquals(10, read.getReminders().get(0).getReminderOffset());
		// The old 9:00 alarm is gone, and only the alarm for the replaced reminder is armed.
		assertEquals(Arrays.asList(day(now, 1, 12).toMillis(false)), reminderAlarms(app));
		main.pause().resume();
		Host.idle();
		assertTrue(main.get().events.stream().anyMatch(e -> e.getNote().equals("Dentist, moved")));
	}

	@Test
	public void deletesGoalWithItsRemindersAndLinks() {
		Application app = Host.start();
		Time now = now();
		DbHelper db = DbHelper.getInstance(app);
		Goal book = new Goal();
		book.setNote("Write a book");
		book.setStartTime(day(now, 1, 8));
		// The goal ends a year and a day from now, so it is well after its child's end.
		book.setEndTime(at(now.year + 1, now.month, now.monthDay + 1, 8));
		Goal chapter = new Goal();
		chapter.setNote("Chapter one");
		chapter.setStartTime(day(now, 1, 9));
		chapter.setEndTime(day(now, 1, 20));
		book.addChild(chapter);
		db.insertGoal(book);
		ActivityController<EasyTrackActivity> main = Robolectric.buildActivity(EasyTrackActivity.class).setup();
		Host.idle();

		EventEditorActivity editor = openEditor(update(app, book));
		click(editor.findViewById(R.id.deletebutton));
		// Deleting asks for confirmation first; only the positive button deletes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();

		assertTrue(editor.isFinishing());
		assertNull(db.getGoal(book.getName()));
		// The goal's reminders, stored with type code 2, are deleted along with it.
		assertTrue(db.getRemindersForEvent(book, 2).isEmpty());
		Goal child = db.getGoal(chapter.getName());
		db.loadSubGoals(child);
		// The child goal stays in the store, but once its links are loaded it no longer has a
		// parent.
		db.loadLinks(new ArrayList<Event>(Arrays.asList(child)));
		assertNull(child.getParent());
		main.pause().resume();
		Host.idle();
		assertFalse(main.get().events.stream().anyMatch(e -> e.getName().equals(book.getName())));
	}

	@Test
	public void deletesActivityAndGoalWithEveryReminderAlarm() {
		Application app = Host.start();
		Time now = now();
		DbHelper db = DbHelper.getInstance(app);
		ActivityEvent dentist = new ActivityEvent();
		dentist.setNote("Dentist");
		dentist.setStartTime(day(now, 1, 10));
		dentist.setEndTime(day(now, 1, 11));
		// The earlier reminder, the armed one, is stored second.
		dentist.setReminders(reminders(1, day(now, 1, 9), day(now, 1, 8)));
		db.insertActivity(dentist);
		Goal book = new Goal();
		book.setNote("Write a book");
		book.setStartTime(day(now, 1, 8));
		book.setEndTime(day(now, 3, 8));
		book.setReminders(reminders(2, day(now, 2, 9), day(now, 2, 8)));
		db.insertGoal(book);
		Robolectric.buildActivity(EasyTrackActivity.class).setup();
		Host.idle();
		// Only one alarm is armed across both events: the earliest reminder, tomorrow at 8:00.
		assertEquals(Arrays.asList(day(now, 1, 8).toMillis(false)), reminderAlarms(app));

		// The activity is deleted first, then the goal. After each deletion, the refresh arms the
		// earliest remaining reminder.
		for (Event event : Arrays.<Event>asList(dentist, book)) {
			EventEditorActivity editor = openEditor(update(app, event));
			click(editor.findViewById(R.id.deletebutton));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
			// The refresh after the delete arms the goal's earlier reminder, then nothing.
			assertEquals(event == book ? Arrays.asList() : Arrays.asList(day(now, 2, 8).toMillis(false)),
					reminderAlarms(app));
		}
	}

	@Test
	public void opensReadOnlyFromItsNotificationAndCancelsIt() {
		Application app = Host.start();
		Time now = now();
		DbHelper db = DbHelper.getInstance(app);
		Idea idea = new Idea();
		idea.setNote("Garden idea");
		idea.setStartTime(day(now, 1, 10));
		Reminder reminder = new Reminder();
		reminder.setEventType(3);
		reminder.setTriggerTime(day(now, 1, 10));
		idea.setReminder(reminder);
		db.insertIdea(idea);
		// The service arms the reminder's alarm; when it goes off, the service posts the notification.
		app.startService(new Intent(app, EasyTrackService.class).setAction("com.tellabex.easytrack.action.refreshreminder"));
		Host.idle();
		// Firing the only ALERT alarm makes the service post the reminder's notification.
		shadowOf(app.getSystemService(AlarmManager.class))
				.fireAlarm(ReminderJobTest.alarms(app, ReminderJobTest.ALERT).get(0));
		Host.idle();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The notification is tagged with the reminder's name and posted with id 1001.
		Notification posted = shadowOf(nm).getNotification(reminder.getName(), 1001);

		// The notification's content intent opens the editor.
		EventEditorActivity editor = openEditor(shadowOf(posted.contentIntent).getSavedIntent());
		assertEquals("Garden idea", ((TextView) editor.findViewById(R.id.point_title)).getText().toString());
		// Opened from the notification, the editor hides the save and split controls.
		assertEquals(View.GONE, editor.findViewById(R.id.okbutton).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.splitgoal).getVisibility());
		// Opening the editor cancels the notification that led to it.
		assertNull(shadowOf(nm).getNotification(reminder.getName(), 1001));
	}

	@Test
	public void editsStoredActivityWithoutRemindersAndLeavesNoCursorOpen() {
		Application app = Host.start();
		Time now = now();
		ActivityEvent walk = new ActivityEvent();
		walk.setNote("Walk");
		walk.setStartTime(day(now, 1, 10));
		walk.setEndTime(day(now, 1, 11));
		DbHelper.getInstance(app).insertActivity(walk);
		EventEditorActivity editor = openEditor(update(app, walk));
		// Saving an activity that has no reminders still finishes the editor.
		click(editor.findViewById(R.id.okbutton));
		assertTrue(editor.isFinishing());
		// Every cursor that the store opened is closed again.
		assertEquals(Arrays.asList(), ShadowCloseGuard.getErrors().stream().map(Throwable::getMessage)
				.filter(m -> m.contains("Cursor")).collect(Collectors.toList()));
	}
}
