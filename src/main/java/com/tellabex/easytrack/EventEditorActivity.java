/*
 * Lets the user add, edit or view one event of five kinds on a single form whose visible fields
 * change with the type. onResume picks a mode from the intent action, and loadEventFromIntent
 * fills the form by calling showLayoutForType before a populate method, because the layout step
 * empties the reminder rows that populating adds back. The read methods build a new object from
 * the form and the submit methods validate and insert it. The write methods copy the form into an
 * existing object, and the save methods validate it, cancel the alarms of its stored reminders and
 * update it. Goal decomposition and deletion pass data to other screens through fields on
 * EasyTrackApplication.
 */
package com.tellabex.easytrack;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tellabex.easytrack.model.ActivityEvent;
import com.tellabex.easytrack.model.CategoryOption;
import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.model.Event;
import com.tellabex.easytrack.model.Goal;
import com.tellabex.easytrack.model.Idea;
import com.tellabex.easytrack.model.Question;
import com.tellabex.easytrack.model.Reminder;
import com.tellabex.easytrack.model.ResultOption;
import com.tellabex.easytrack.model.ResultTypes;
import com.tellabex.easytrack.util.DateTimes;
import com.tellabex.easytrack.widget.CalendarAppWidgetService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Editor for five event types, each known by a type code: 1 single event (ActivityEvent), 2 goal, 3
 * idea, 4 question, 5 reminder. The type spinner position is always the type code
 * minus one. Some state is shared through EasyTrackApplication (pendingEvent, subGoalIds,
 * refreshNeeded) rather than kept only in this activity.
 */
public class EventEditorActivity extends Activity {

	/**
	 * The three action buttons are TextViews; finishAfterDelete hides all of them, and viewing
	 * mode hides okButton through showLayoutForType.
	 */
	private TextView okButton;
	private TextView cancelButton;
	private TextView deleteButton;

	/**
	 * The date and time buttons are the only store of the chosen times: their text, written by
	 * DateTimes.formatDate and formatTime, is parsed back by DateTimes.parseDateTime whenever an
	 * event is read, written or validated.
	 */
	Spinner eventTypeSpinner;
	Button startDateButton;
	Button startTimeButton;
	Button endDateButton;
	Button endTimeButton;
	/**
	 * The selected position of this spinner is saved as the event's repeat value, and the populate
	 * methods restore it with setSelection(getRepeat()), so positions and stored values must keep
	 * the same order.
	 */
	Spinner repetitionSpinner;
	/**
	 * Its selected position is stored as the result of every type except the standalone reminder,
	 * whose layout hides it.
	 */
	private Spinner resultSpinner;

	/*
	 * 0: none 1: add 2: edit 3: view
	 */
	int mode = 0;

	Time startTime = null;
	Time endTime = null;

	Event pendingEvent = null;

	// an existing event, being viewed or edited
	Event currentEvent = null;

	/**
	 * Assigned in onResume just before loadEventFromIntent runs, so it is null during onCreate and
	 * any code using it must run after the first resume.
	 */
	DbHelper eventStore = null;

	/**
	 * Builds views, adapters and listeners only; no event is loaded here. Loading and the choice
	 * of mode wait for onResume.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// A new editor starts without the hand-off an earlier editor left behind.
		EasyTrackApplication application = (EasyTrackApplication) getApplication();
		application.pendingEvent = null;
		application.subGoalIds = null;
		application.eventToDecompose = null;

		setContentView(R.layout.event_editor);

		okButton = (TextView) findViewById(R.id.okbutton);
		okButton.setOnClickListener(new SaveEventClickListener(this));
		cancelButton = (TextView) findViewById(R.id.cancelbutton);
		cancelButton.setOnClickListener(new CancelEventClickListener(this));
		deleteButton = (TextView) findViewById(R.id.deletebutton);
		deleteButton.setOnClickListener(new DeleteEventClickListener(this));

		eventTypeSpinner = (Spinner) findViewById(R.id.eventtype);
		CategoryOption[] eventTypes = Event.getCategories(this);
		String[] eventFrom = new String[] { "et_item_img", "et_item_content",
				"et_item_id" };
		int[] eventTo = new int[] { R.id.et_item_img, R.id.et_item_content,
				R.id.et_item_id };

		// Each CategoryOption becomes one map whose three keys the SimpleAdapter binds, in order,
		// to the three views of event_type_list_item; the array order fixes the spinner positions.
		List<Map<String, Object>> eventItems = new ArrayList<Map<String, Object>>();
		for (CategoryOption type : eventTypes) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("et_item_img", type.listIconRes);
			map.put("et_item_content", type.label);
			map.put("et_item_id", type.type);
			eventItems.add(map);
		}

		SimpleAdapter eventAdapter = new SimpleAdapter(this, eventItems,
				R.layout.event_type_list_item, eventFrom, eventTo);
		eventTypeSpinner.setAdapter(eventAdapter);
		eventTypeSpinner
				.setOnItemSelectedListener(new TypeSpinnerListener(this));

		startDateButton = (Button) findViewById(R.id.start_date);
		startDateButton
				.setOnClickListener(new DateFieldClickListener(this, startDateButton));

		startTimeButton = (Button) findViewById(R.id.start_time);
		startTimeButton
				.setOnClickListener(new EventTimeClickListener(this, startTimeButton));

		endDateButton = (Button) findViewById(R.id.end_date);
		endDateButton
				.setOnClickListener(new DateFieldClickListener(this, endDateButton));
		endTimeButton = (Button) findViewById(R.id.end_time);
		endTimeButton.setOnClickListener(new EventTimeClickListener(this, endTimeButton));

		repetitionSpinner = (Spinner) findViewById(R.id.repetion_type);

		Button addReminder = (Button) findViewById(R.id.add_reminder);
		addReminder.setOnClickListener(new AddReminderClickListener(this));

		// Add event result spinner
		resultSpinner = (Spinner) findViewById(R.id.point_result);
		ResultOption[] results = ResultTypes.getResults(this);
		ArrayAdapter<ResultOption> resultAdapter = new ArrayAdapter<ResultOption>(this,
				R.layout.simple_list_item, results);
		resultSpinner.setAdapter(resultAdapter);

		// The split-goal link: showGoalLayout shows it, every other layout hides it, and viewing
		// mode hides it even for goals.
		TextView decompose = (TextView) findViewById(R.id.splitgoal);
		decompose.setOnClickListener(new DecomposeClickListener(this));
	}

	/**
	 * Fills a blank form for a new event that starts at t, or at now when t is null, and ends one
	 * hour later. The passed Time is changed in place: after the call the caller's t holds the
	 * end, not the start.
	 */
	private void initNewEvent(Time t) {
		// A new event has nothing to delete yet.
		deleteButton.setVisibility(View.GONE);

		// Clear the fields
		((TextView) findViewById(R.id.point_title)).setText("");
		((TextView) findViewById(R.id.point_desc)).setText("");
		((Spinner) findViewById(R.id.point_result)).setSelection(0);

		Time time = t != null ? t : new Time();
		if (t == null) {
			time.setToNow();
		}
		Log.d("EasyTrack:EventEditorActivity", "Add event at " + time + " passed t is :" + t);

		// Update default start and end time
		String startDate = DateTimes.formatDate(time);
		String startHour = DateTimes.formatTime(time);
		startDateButton.setText(startDate);
		startTimeButton.setText(startHour);

		// Adding an hour and then normalizing carries any overflow: a start of 23:30 gives hour
		// 24, which normalize turns into 00:30 of the next day, so the end date button can show a
		// later date than the start.
		time.hour++;
		time.normalize(false);
		String endDate = DateTimes.formatDate(time);
		String endHour = DateTimes.formatTime(time);
		endDateButton.setText(endDate);
		endTimeButton.setText(endHour);

		eventTypeSpinner.setEnabled(true);
		// The summaries are built from time after the hour was added, so they are based on the end
		// shown in the form.
		String[] repetions = Util.getRepeatSummaries(this, time);
		ArrayAdapter<String> repetionAdapter = new ArrayAdapter<String>(this,
				R.layout.rep_type_list_item, repetions);
		repetitionSpinner.setAdapter(repetionAdapter);
	}

	/**
	 * Shows a type-1 event with every field filled and removable reminder rows. The rows are
	 * appended to the container, so showLayoutForType must have emptied it first.
	 */
	private void populateSingleEvent(ActivityEvent event) {
		TextView title = (TextView) findViewById(R.id.point_title);
		TextView description = (TextView) findViewById(R.id.point_desc);
		title.setText(event.getNote());
		description.setText(event.getDescription());
		startDateButton.setText(DateTimes.formatDate(event.getStartTime()));
		startTimeButton.setText(DateTimes.formatTime(event.getStartTime()));
		endDateButton.setText(DateTimes.formatDate(event.getEndTime()));
		endTimeButton.setText(DateTimes.formatTime(event.getEndTime()));

		eventTypeSpinner.setSelection(0);
		// The adapter is set before the stored repeat position is selected, since setAdapter
		// replaces the items that the selection refers to.
		String[] repetions = Util.getRepeatSummaries(this, Util.getEventTime(event));
		ArrayAdapter<String> repetionAdapter = new ArrayAdapter<String>(this,
				R.layout.rep_type_list_item, repetions);
		repetitionSpinner.setAdapter(repetionAdapter);
		repetitionSpinner.setSelection(event.getRepeat());
		addReminderRows(event.getReminders(), true);
	}

	/**
	 * Dispatches on the type code, and each cast relies on the stored type matching the object's
	 * class. An unknown code leaves the form unchanged.
	 */
	private void populateEventByType(Event event) {
		switch (event.getType()) {
		case 1:
			populateSingleEvent((ActivityEvent) event);
			break;
		case 2:
			populateGoalEvent((Goal) event);
			break;
		case 3:
			populateIdeaEvent((Idea) event);
			break;
		case 4:
			populateQuestionEvent((Question) event);
			break;
		case 5:
			populateReminderEvent((Reminder) event);
			break;
		}
	}

	/**
	 * Goals keep the title field's text as their note and the description field's text as their
	 * title; readGoalEvent and writeGoalEvent use the same mapping. No start is filled because
	 * showGoalLayout hides it.
	 */
	private void populateGoalEvent(Goal t) {
		TextView title = (TextView) findViewById(R.id.point_title);
		TextView description = (TextView) findViewById(R.id.point_desc);
		title.setText(t.getNote());
		description.setText(t.getTitle());
		endDateButton.setText(DateTimes.formatDate(t.getEndTime()));
		endTimeButton.setText(DateTimes.formatTime(t.getEndTime()));

		eventTypeSpinner.setSelection(1);
		addReminderRows(t.getReminders(), true);
	}

	/**
	 * An idea holds at most one reminder. It is wrapped in a list so the shared row builder can be
	 * used. No reminder gives no row.
	 */
	private void populateIdeaEvent(Idea t) {
		TextView title = (TextView) findViewById(R.id.point_title);
		TextView description = (TextView) findViewById(R.id.point_desc);
		// Same field mapping as goals: note in the title field, title in the description field.
		title.setText(t.getNote());
		description.setText(t.getTitle());
		startDateButton.setText(DateTimes.formatDate(t.getStartTime()));
		startTimeButton.setText(DateTimes.formatTime(t.getStartTime()));

		eventTypeSpinner.setSelection(2);
		ArrayList<Reminder> reminders = new ArrayList<Reminder>();
		if (t.getReminder() != null) {
			reminders.add(t.getReminder());
		}
		addReminderRows(reminders, true);
	}

	/**
	 * Same as populateIdeaEvent but selects position 3; in this layout the description field
	 * carries the answer hint.
	 */
	private void populateQuestionEvent(Question t) {
		TextView title = (TextView) findViewById(R.id.point_title);
		TextView description = (TextView) findViewById(R.id.point_desc);
		title.setText(t.getNote());
		description.setText(t.getTitle());
		startDateButton.setText(DateTimes.formatDate(t.getStartTime()));
		startTimeButton.setText(DateTimes.formatTime(t.getStartTime()));

		eventTypeSpinner.setSelection(3);
		ArrayList<Reminder> reminders = new ArrayList<Reminder>();
		if (t.getReminder() != null) {
			reminders.add(t.getReminder());
		}
		addReminderRows(reminders, true);
	}

	/**
	 * A reminder keeps its text as its note and shows it in the description field, because
	 * showReminderLayout hides the title.
	 */
	private void populateReminderEvent(Reminder t) {
		TextView description = (TextView) findViewById(R.id.point_desc);
		description.setText(t.getNote());
		// For a standalone reminder the trigger time is also its start (see readReminderEvent), so
		// the start buttons show it.
		startDateButton.setText(DateTimes.formatDate(t.getTriggerTime()));
		startTimeButton.setText(DateTimes.formatTime(t.getTriggerTime()));

		eventTypeSpinner.setSelection(4);
		String[] repetions = Util.getRepeatSummaries(this, Util.getEventTime(t));
		ArrayAdapter<String> repetionAdapter = new ArrayAdapter<String>(this,
				R.layout.rep_type_list_item, repetions);
		repetitionSpinner.setAdapter(repetionAdapter);
		repetitionSpinner.setSelection(t.getRepeat());
	}

	/**
	 * Appends one reminder_selector row to reminder_container. readReminders reads the container's
	 * children by position, casting each to LinearLayout and looking up its reminder_list spinner,
	 * so every child must be such a row.
	 */
	private void addReminderRow(Reminder reminder, boolean allowRemove) {
		Log.d("EasyTrack:EventEditorActivity", "Add one reminder");
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout view = (LinearLayout) findViewById(R.id.reminder_container);
		LinearLayout child = (LinearLayout) inflater.inflate(R.layout.reminder_selector, null);
		view.addView(child);
		ImageButton removeButton = (ImageButton) child.findViewById(R.id.remove_reminder);
		// INVISIBLE, unlike GONE, keeps the button's space in the row.
		if (allowRemove) {
			removeButton.setOnClickListener(new RemoveReminderListener(this));
			removeButton.setVisibility(View.VISIBLE);
		} else {
			removeButton.setVisibility(View.INVISIBLE);
		}
		Spinner reminderList = (Spinner) child.findViewById(R.id.reminder_list);
		CategoryOption[] reminderOptions = Reminder.getReminderOptions(this);
		ArrayAdapter<CategoryOption> adapter = new ArrayAdapter<CategoryOption>(this,
				R.layout.simple_list_item, reminderOptions);
		reminderList.setAdapter(adapter);
		// The stored offset is used directly as a spinner position, so offsets are indexes into
		// Reminder.getReminderOptions; a null reminder leaves the first option selected.
		if (reminder != null) {
			reminderList.setSelection(reminder.getReminderOffset());
		}
	}

	/**
	 * The add-reminder button: appends one empty reminder row.
	 */
	void onAddReminderClick(View v, boolean allowRemove) {
		addReminderRow(null, allowRemove);
	}

	/**
	 * A null or empty list adds no rows.
	 */
	void addReminderRows(ArrayList<Reminder> list, boolean allowRemove) {
		if (list != null && list.size() != 0) {
			for (Reminder t : list) {
				addReminderRow(t, allowRemove);
			}
		}
	}

	/**
	 * Builds a new, unsaved type-1 event from the form. Start and end are set before
	 * readReminders, since it derives each trigger time from Util.getEventTime on this event.
	 */
	private ActivityEvent readSingleEvent() {
		ActivityEvent event = new ActivityEvent();
		TextView title = (TextView) findViewById(R.id.point_title);
		TextView description = (TextView) findViewById(R.id.point_desc);
		event.setNote(title.getText().toString());
		event.setDescription(description.getText().toString());
		event.setStartTime(DateTimes.parseDateTime(startDateButton.getText().toString(),
				startTimeButton.getText().toString()));
		event.setEndTime(DateTimes.parseDateTime(endDateButton.getText().toString(),
				endTimeButton.getText().toString()));
		event.setResult(resultSpinner.getSelectedItemPosition());

		ArrayList<Reminder> reminders = readReminders(event);
		event.setReminders(reminders);

		event.setRepeat(repetitionSpinner.getSelectedItemPosition());
		return event;
	}

	/**
	 * Builds a new goal. The name is set before reminders are read, because readReminders copies
	 * it into each reminder's event id. The start is the current time with seconds zeroed, as the
	 * goal layout has no start field.
	 */
	final Goal readGoalEvent() {
		Goal event = new Goal();
		event.setName("");

		TextView title = (TextView) findViewById(R.id.point_title);
		TextView description = (TextView) findViewById(R.id.point_desc);
		event.setNote(title.getText().toString());
		event.setTitle(description.getText().toString());

		Time startTime = new Time();
		startTime.setToNow();
		startTime.second = 0;
		event.setStartTime(startTime);
		event.setEndTime(DateTimes.parseDateTime(endDateButton.getText().toString(),
				endTimeButton.getText().toString()));

		event.setResult(resultSpinner.getSelectedItemPosition());

		ArrayList<Reminder> reminders = readReminders(event);
		event.setReminders(reminders);

		return event;
	}

	/**
	 * Turns each row into a new Reminder, in row order. For a row set to option k, the trigger
	 * time is Util.shiftTime of the event time by k; event type and id link the reminder back to
	 * the event, with type 5 when no event is given, and the flag is always 0. No rows give an
	 * empty list, never null.
	 */
	private ArrayList<Reminder> readReminders(Event event) {
		LinearLayout reminderView = (LinearLayout) findViewById(R.id.reminder_container);
		ArrayList<Reminder> reminders = new ArrayList<Reminder>();
		int count = reminderView.getChildCount();
		if (count <= 0) {
			return reminders;
		}
		for (int pos = 0; pos < count; pos++) {
			LinearLayout selector = (LinearLayout) reminderView.getChildAt(pos);
			Spinner reminderSpinner = (Spinner) selector.findViewById(R.id.reminder_list);
			Reminder t = new Reminder();
			t.setReminderOffset(reminderSpinner.getSelectedItemPosition());
			if (event != null) {
				t.setTriggerTime(Util.shiftTime(Util.getEventTime(event), t.getReminderOffset()));
			}
			t.setEventType(event == null ? 5 : event.getType());
			t.setEventId(event == null ? "" : event.getName());
			t.setFlag(0);
			reminders.add(t);
		}

		return reminders;
	}

	/**
	 * Copies the form into an existing event, leaving its name and any field not shown on the form
	 * as they were, unlike readSingleEvent which makes a new object.
	 */
	private void writeSingleEvent(ActivityEvent event) {
		TextView title = (TextView) findViewById(R.id.point_title);
		TextView description = (TextView) findViewById(R.id.point_desc);
		event.setNote(title.getText().toString());
		event.setDescription(description.getText().toString());
		event.setStartTime(DateTimes.parseDateTime(startDateButton.getText().toString(),
				startTimeButton.getText().toString()));
		event.setEndTime(DateTimes.parseDateTime(endDateButton.getText().toString(),
				endTimeButton.getText().toString()));

		// Add the repetion type
		event.setRepeat(repetitionSpinner.getSelectedItemPosition());
		// event result type
		event.setResult(resultSpinner.getSelectedItemPosition());

		ArrayList<Reminder> reminders = readReminders(event);
		event.setReminders(reminders);
	}

	/**
	 * The start is not touched, so an edited goal keeps the start it was created with, and
	 * validateGoalEvent compares sub goals against that value.
	 */
	void writeGoalEvent(Goal goal) {
		TextView title = (TextView) findViewById(R.id.point_title);
		TextView description = (TextView) findViewById(R.id.point_desc);
		// Goal event has no start time
		goal.setNote(title.getText().toString());
		goal.setTitle(description.getText().toString());
		goal.setEndTime(DateTimes.parseDateTime(endDateButton.getText().toString(),
				endTimeButton.getText().toString()));

		// no repetion for goal event
		// event result type
		goal.setResult(resultSpinner.getSelectedItemPosition());

		ArrayList<Reminder> reminders = readReminders(goal);
		goal.setReminders(reminders);
	}

	/**
	 * Only the first row is kept. With no rows, the reminder already on the idea is left
	 * unchanged.
	 */
	private void writeIdeaEvent(Idea t) {
		TextView title = (TextView) findViewById(R.id.point_title);
		TextView description = (TextView) findViewById(R.id.point_desc);
		t.setNote(title.getText().toString());
		t.setTitle(description.getText().toString());
		t.setStartTime(DateTimes.parseDateTime(startDateButton.getText().toString(),
				startTimeButton.getText().toString()));

		t.setResult(resultSpinner.getSelectedItemPosition());

		ArrayList<Reminder> reminders = readReminders(t);
		if (reminders.size() > 0) {
			t.setReminder(reminders.get(0));
		}
	}

	private void writeQuestionEvent(Question t) {
		TextView title = (TextView) findViewById(R.id.point_title);
		TextView description = (TextView) findViewById(R.id.point_desc);
		t.setNote(title.getText().toString());
		t.setTitle(description.getText().toString());
		t.setStartTime(DateTimes.parseDateTime(startDateButton.getText().toString(),
				startTimeButton.getText().toString()));

		t.setResult(resultSpinner.getSelectedItemPosition());

		ArrayList<Reminder> reminders = readReminders(t);
		if (reminders.size() > 0) {
			t.setReminder(reminders.get(0));
		}
	}

	/**
	 * A standalone reminder fires at its start: trigger equals start and the offset is 0. Unlike
	 * readReminderEvent, the event type, event id and flag keep their stored values.
	 */
	private void writeReminderEvent(Reminder t) {
		TextView description = (TextView) findViewById(R.id.point_desc);
		t.setNote(description.getText().toString());
		t.setStartTime(DateTimes.parseDateTime(startDateButton.getText().toString(),
				startTimeButton.getText().toString()));
		t.setTriggerTime(t.getStartTime());
		t.setReminderOffset(0);
		t.setRepeat(repetitionSpinner.getSelectedItemPosition());
	}

	// The start time must not be later than the end time, and no two reminders
	// may share the same time
	private boolean validateSingleEvent(ActivityEvent event) {
		if (!Util.validateEvent(this, event)) {
			return false;
		}
		// Equal start and end pass; only a start strictly after the end is refused.
		if (event.getStartTime().toMillis(false) > event.getEndTime().toMillis(false)) {
			Toast.makeText(this, R.string.error_event_time, Toast.LENGTH_LONG).show();
			return false;
		}
		// The reminders are read again from the rows, so the check covers exactly what is on
		// screen.
		ArrayList<Reminder> reminders = readReminders(event);
		// Every ordered pair is compared, so a duplicate stops the loop at its first pair. Two
		// rows set to the same option shift the same event time by the same amount and so collide:
		// options 2 and 2 give one trigger time and the event is refused.
		for (int i = 0; i < reminders.size(); i++) {
			for (int j = 0; j < reminders.size(); j++) {
				if (j == i) {
					continue;
				}
				if (Time.compare(reminders.get(i).getTriggerTime(),
						reminders.get(j).getTriggerTime()) == 0) {
					Toast.makeText(this, R.string.error_event_repeated_reminder,
							Toast.LENGTH_LONG).show();
					return false;
				}
			}
		}
		return true;
	}

	// The end time must be in the future, reminders must not repeat and every
	// sub goal must lie within the goal's time range
	boolean validateGoalEvent(Goal goal) {
		if (!Util.validateEvent(this, goal)) {
			return false;
		}
		Time current = new Time();
		current.setToNow();

		// The end is parsed again from the buttons and must be strictly after now; an end equal to
		// the current moment is refused.
		Time endTime = DateTimes.parseDateTime(endDateButton.getText().toString(),
				endTimeButton.getText().toString());
		if (!endTime.after(current)) {
			Toast.makeText(this, R.string.error_goal_too_late, Toast.LENGTH_LONG)
					.show();
			return false;
		}
		ArrayList<Reminder> reminders = readReminders(goal);
		for (int i = 0; i < reminders.size(); i++) {
			for (int j = 0; j < reminders.size(); j++) {
				if (j == i) {
					continue;
				}
				if (Time.compare(reminders.get(i).getTriggerTime(),
						reminders.get(j).getTriggerTime()) == 0) {
					Toast.makeText(this, R.string.error_event_repeated_reminder,
							Toast.LENGTH_LONG).show();
					return false;
				}
			}
		}
		// Each child must start no earlier than the goal and end no later than it. For a goal from
		// readGoalEvent the start is the moment of reading, so a sub goal starting before that
		// fails. The number in the message is 1-based: the first child reports 1.
		for (int i = 0; i < goal.getChildren().size(); i++) {
			Goal subgoal = (Goal) goal.getChildren().get(i);
			if (subgoal.getStartTime().before(goal.getStartTime())) {
				Toast.makeText(
						this,
						String.format(getString(R.string.error_goal_earlier_with_num),
								(i + 1), getString(R.string.goal),
								getString(R.string.goal)), Toast.LENGTH_LONG).show();
				return false;
			}
			if (subgoal.getEndTime().after(goal.getEndTime())) {
				Toast.makeText(this,
						String.format(getString(R.string.error_goal_later_with_num),
								(i + 1), getString(R.string.goal), getString(R.string.goal)),
						Toast.LENGTH_LONG).show();
				return false;
			}
		}

		return true;
	}

	/**
	 * Ideas, questions and reminders get only the shared Util.validateEvent check.
	 */
	private boolean validateIdeaEvent(Idea t) {
		if (!Util.validateEvent(this, t)) {
			return false;
		}

		return true;
	}

	private boolean validateQuestionEvent(Question t) {
		if (!Util.validateEvent(this, t)) {
			return false;
		}

		return true;
	}

	private boolean validateReminderEvent(Reminder t) {
		if (!Util.validateEvent(this, t)) {
			return false;
		}

		return true;
	}

	/**
	 * Edits a stored event in place: copy the form into it, validate, cancel the alarms of its
	 * stored reminders, then update the record. A null or invalid event returns null with nothing
	 * cancelled or written.
	 */
	ActivityEvent saveSingleEvent(ActivityEvent event) {
		ActivityEvent saved = event;
		if (saved == null) {
			return null;
		}
		writeSingleEvent(saved);
		if (!validateSingleEvent(saved)) {
			return null;
		}

		// The reminders come from the store rather than from the event, because writeSingleEvent
		// has already replaced the event's list with new objects built from the rows.
		ArrayList<Reminder> storedReminders = eventStore.getRemindersForEvent(saved, 1);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancel the alarms of the stored reminders
		Iterator<Reminder> iterator = storedReminders.iterator();
		while (iterator.hasNext()) {
			am.cancel(iterator.next().createPendingIntent(this));
		}
		eventStore.updateActivity(saved);
		return saved;
	}

	/**
	 * Works like saveSingleEvent and then handles sub goals: ids in subGoalIds are deleted before
	 * the goal is updated, and afterwards each child is inserted or updated.
	 */
	Goal saveGoalEvent(Goal event) {
		Goal saved = event;
		if (saved == null) {
			return null;
		}
		writeGoalEvent(saved);
		if (!validateGoalEvent(saved)) {
			return null;
		}
		ArrayList<Reminder> storedReminders = eventStore.getRemindersForEvent(saved, 2);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Iterator<Reminder> iterator = storedReminders.iterator();
		while (iterator.hasNext()) {
			am.cancel(iterator.next().createPendingIntent(this));
		}
		// subGoalIds is not cleared here: the save listener clears it for the main screen.
		EasyTrackApplication application = (EasyTrackApplication) getApplication();
		String[] deletedIds = application.subGoalIds;
		if (deletedIds != null && deletedIds.length > 0) {
			// Delete the removed events first
			for (int i = 0; i < deletedIds.length; i++) {
				eventStore.deleteGoalById(deletedIds[i]);
			}
		}
		eventStore.updateGoal(saved);
		if (saved.getChildren().size() > 0) {
			for (Goal g : (ArrayList<Goal>) saved.getChildren()) {
				// A child with an empty name has not been stored yet and is inserted under the
				// parent's name. A stored child is written only when isModified reports a change,
				// with its reminders' alarms cancelled first; unmodified children are left as they
				// are.
				if (g.getName().length() <= 0) {
					eventStore.insertSubGoal(g, saved.getName());
				} else if (g.isModified()) {
					for (Reminder r : (ArrayList<Reminder>) g.getReminders()) {
						am.cancel(r.createPendingIntent(this));
					}
					eventStore.updateGoal(g);
				}
			}
		}

		return saved;
	}

	Idea saveIdeaEvent(Idea t) {
		Idea saved = t;
		if (saved == null) {
			return null;
		}
		writeIdeaEvent(saved);
		if (!validateIdeaEvent(saved)) {
			return null;
		}
		// Alarms are cancelled only after validation passes, so a refused save keeps the old
		// alarms.
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The stored reminder, as the form may have replaced the one on the event
		for (Reminder old : eventStore.getRemindersForEvent(saved, 3)) {
			am.cancel(old.createPendingIntent(this));
		}
		eventStore.updateIdea(saved);
		return saved;
	}

	private Question readQuestionEvent() {
		Question t = new Question();
		TextView title = (TextView) findViewById(R.id.point_title);
		TextView description = (TextView) findViewById(R.id.point_desc);
		t.setNote(title.getText().toString());
		t.setTitle(description.getText().toString());
		t.setStartTime(DateTimes.parseDateTime(startDateButton.getText().toString(),
				startTimeButton.getText().toString()));
		t.setResult(resultSpinner.getSelectedItemPosition());

		ArrayList<Reminder> reminders = readReminders(t);
		if (reminders.size() > 0) {
			t.setReminder(reminders.get(0));
		}
		return t;
	}

	Question saveQuestionEvent(Question t) {
		Question saved = t;
		if (saved == null) {
			return null;
		}
		writeQuestionEvent(saved);
		if (!validateQuestionEvent(saved)) {
			return null;
		}
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The stored reminder, as the form may have replaced the one on the event
		for (Reminder old : eventStore.getRemindersForEvent(saved, 4)) {
			am.cancel(old.createPendingIntent(this));
		}
		eventStore.updateQuestion(saved);
		return saved;
	}

	/**
	 * The pending intent is built from the reminder as it was loaded, before writeReminderEvent
	 * overwrites its fields.
	 */
	Reminder saveReminderEvent(Reminder t) {
		Reminder saved = t;
		if (saved == null) {
			return null;
		}
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (t != null) {
			am.cancel(t.createPendingIntent(this));
		}
		writeReminderEvent(saved);
		if (!validateReminderEvent(saved)) {
			return null;
		}
		eventStore.updateReminder(saved);
		return saved;
	}

	/**
	 * Deletion runs only from the positive button's EventDeleteListener; the negative button has
	 * no listener, so it just closes the dialog.
	 */
	void confirmDelete(Event event) {
		EventDeleteListener deleteListener = new EventDeleteListener(this, event);
		AlertDialog confirmDialog = new AlertDialog.Builder(this).setMessage(
				R.string.deleteconfirm).setNegativeButton(android.R.string.cancel, null)
				.create();
		confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(android.R.string.ok),
				deleteListener);
		confirmDialog.show();

	}

	/**
	 * Builds a new standalone reminder: trigger equals start, offset 0, event type 5 and an empty
	 * event id, the same type and id readReminders gives a reminder read with no event.
	 */
	private Reminder readReminderEvent() {
		Reminder t = new Reminder();
		TextView description = (TextView) findViewById(R.id.point_desc);
		t.setNote(description.getText().toString());
		t.setStartTime(DateTimes.parseDateTime(startDateButton.getText().toString(),
				startTimeButton.getText().toString()));
		t.setTriggerTime(t.getStartTime());
		t.setReminderOffset(0);
		t.setEventType(5);
		t.setEventId("");

		t.setRepeat(repetitionSpinner.getSelectedItemPosition());
		t.setFlag(0);
		return t;
	}

	/**
	 * Insert path for a new event: read a new object from the form, validate, insert; on failure
	 * it returns null and nothing is stored. The idea, question and reminder submit methods below
	 * follow the same steps.
	 */
	final ActivityEvent submitSingleEvent() {

		ActivityEvent event = readSingleEvent();
		if (!validateSingleEvent(event)) {
			return null;
		}
		eventStore.insertActivity(event);

		return event;

	}

	/**
	 * A goal left in pendingEvent, together with its children, is filled from the form in place,
	 * so its children go into insertGoal with it. With no pending event a new goal is read.
	 */
	final Goal submitGoalEvent() {
		Goal event;
		EasyTrackApplication application = (EasyTrackApplication) getApplication();
		event = (Goal) application.pendingEvent;
		if (event == null) {
			event = readGoalEvent();
			if (!validateGoalEvent(event)) {
				return null;
			}
		} else {
			writeGoalEvent(event);
			if (!validateGoalEvent(event)) {
				return null;
			}
		}
		eventStore.insertGoal(event);
		return event;
	}

	final Idea submitIdeaEvent() {

		Idea t = readIdeaEvent();
		if (!validateIdeaEvent(t)) {
			return null;
		}
		eventStore.insertIdea(t);

		return t;

	}

	final Question submitQuestionEvent() {

		Question t = readQuestionEvent();
		if (!validateQuestionEvent(t)) {
			return null;
		}
		eventStore.insertQuestion(t);

		return t;

	}

	final Reminder submitReminderEvent() {

		Reminder t = readReminderEvent();
		if (!validateReminderEvent(t)) {
			return null;
		}
		eventStore.insertReminder(t);

		return t;

	}

	private Idea readIdeaEvent() {
		Idea t = new Idea();
		TextView title = (TextView) findViewById(R.id.point_title);
		TextView description = (TextView) findViewById(R.id.point_desc);
		t.setNote(title.getText().toString());
		t.setTitle(description.getText().toString());
		t.setStartTime(DateTimes.parseDateTime(startDateButton.getText().toString(),
				startTimeButton.getText().toString()));
		t.setResult(resultSpinner.getSelectedItemPosition());

		ArrayList<Reminder> reminders = readReminders(t);
		if (reminders.size() > 0) {
			t.setReminder(reminders.get(0));
		}
		return t;
	}

	/**
	 * Switches the visible fields for the type and then empties the reminder rows, so a populate
	 * method must run after this call, not before. An unknown type changes no visibility but still
	 * clears the rows.
	 */
	void showLayoutForType(int type, boolean isViewing) {
		switch (type) {
		case 1:
			showFullEventLayout();
			break;
		case 3:
			showIdeaLayout();
			break;
		case 2:
			showGoalLayout();
			break;
		case 4:
			showQuestionLayout();
			break;
		case 5:
			showReminderLayout();
			break;
		}
		clearReminders();
		if (mode == 2)
			// Editing mode, the type can not be changed
			eventTypeSpinner.setEnabled(false);
		// Viewing hides save and the split link; cancel and delete stay visible.
		if (isViewing) {
			okButton.setVisibility(View.GONE);
			findViewById(R.id.splitgoal).setVisibility(View.GONE);
		}
	}

	/**
	 * Runs once an event has been deleted: asks EasyTrackService to refresh reminders, updates
	 * widgets, returns RESULT_OK with the deleted flag, and leaves the deleted event, its name in
	 * subGoalIds, and refreshNeeded set to true on the application before finishing.
	 */
	void finishAfterDelete(Event event) {
		Toast toast = Toast.makeText(this, getString(R.string.deletesuccess), Toast.LENGTH_LONG);
		toast.show();
		// Disable all buttons to prevent more operations
		cancelButton.setVisibility(View.INVISIBLE);
		okButton.setVisibility(View.INVISIBLE);
		deleteButton.setVisibility(View.INVISIBLE);

		Intent intent = new Intent();
		intent.setClass(this, EasyTrackService.class);
		intent.setAction("com.tellabex.easytrack.action.refreshreminder");
		startService(intent);
		sendWidgetUpdate();
		Intent result = new Intent();
		// -1 is the same value that loadEventFromIntent treats as no creation time.
		result.putExtra("data.createtime", -1);
		result.putExtra("data.deleted", 1);
		setResult(RESULT_OK, result);
		EasyTrackApplication application = (EasyTrackApplication) getApplication();
		application.pendingEvent = event;
		application.subGoalIds = new String[] { event.getName() };
		application.refreshNeeded = true;
		finish();
	}

	/**
	 * Type 1 shows every group: title, description, start, end, result, reminders and repetition;
	 * only the split link is hidden.
	 */
	private void showFullEventLayout() {
		findViewById(R.id.point_title).setVisibility(View.VISIBLE);
		findViewById(R.id.point_desc).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.point_desc)).setHint(R.string.description);
		// Set the start of the event
		findViewById(R.id.point_start_label).setVisibility(View.VISIBLE);
		findViewById(R.id.start_date).setVisibility(View.VISIBLE);
		findViewById(R.id.start_time).setVisibility(View.VISIBLE);
		// Set the end time of the event
		findViewById(R.id.point_end_label).setVisibility(View.VISIBLE);
		findViewById(R.id.end_date).setVisibility(View.VISIBLE);
		findViewById(R.id.end_time).setVisibility(View.VISIBLE);
		// Hide the goal event link
		findViewById(R.id.splitgoal).setVisibility(View.GONE);
		// Set the event result
		findViewById(R.id.point_result_label).setVisibility(View.VISIBLE);
		findViewById(R.id.point_result).setVisibility(View.VISIBLE);
		findViewById(R.id.add_reminder).setVisibility(View.VISIBLE);
		findViewById(R.id.add_reminder_label).setVisibility(View.VISIBLE);
		// Single event can be repeated
		findViewById(R.id.repetion_title).setVisibility(View.VISIBLE);
		findViewById(R.id.repetion_type).setVisibility(View.VISIBLE);
	}

	/**
	 * Goals show title, description, end, result, reminders and the split link, and hide start and
	 * repetition.
	 */
	private void showGoalLayout() {
		findViewById(R.id.point_title).setVisibility(View.VISIBLE);
		findViewById(R.id.point_desc).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.point_desc)).setHint(R.string.description);
		// Hide the start time of the event
		findViewById(R.id.point_start_label).setVisibility(View.GONE);
		findViewById(R.id.start_date).setVisibility(View.GONE);
		findViewById(R.id.start_time).setVisibility(View.GONE);
		// Set the end time of the event
		findViewById(R.id.point_end_label).setVisibility(View.VISIBLE);
		findViewById(R.id.end_date).setVisibility(View.VISIBLE);
		findViewById(R.id.end_time).setVisibility(View.VISIBLE);
		// Set the goal event link
		findViewById(R.id.splitgoal).setVisibility(View.VISIBLE);
		// Show the event result
		findViewById(R.id.point_result_label).setVisibility(View.VISIBLE);
		findViewById(R.id.point_result).setVisibility(View.VISIBLE);
		findViewById(R.id.add_reminder).setVisibility(View.VISIBLE);
		findViewById(R.id.add_reminder_label).setVisibility(View.VISIBLE);
		// Hide the repetition
		findViewById(R.id.repetion_title).setVisibility(View.GONE);
		findViewById(R.id.repetion_type).setVisibility(View.GONE);
	}

	/**
	 * Ideas show start, result and reminders and hide end, split link and repetition.
	 */
	private void showIdeaLayout() {
		findViewById(R.id.point_title).setVisibility(View.VISIBLE);
		findViewById(R.id.point_desc).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.point_desc)).setHint(R.string.description);
		// Set the date of the idea event
		findViewById(R.id.point_start_label).setVisibility(View.VISIBLE);
		findViewById(R.id.start_date).setVisibility(View.VISIBLE);
		findViewById(R.id.start_time).setVisibility(View.VISIBLE);
		// Hide the end time
		findViewById(R.id.point_end_label).setVisibility(View.GONE);
		findViewById(R.id.end_date).setVisibility(View.GONE);
		findViewById(R.id.end_time).setVisibility(View.GONE);
		// Hide the goal event link
		findViewById(R.id.splitgoal).setVisibility(View.GONE);
		// Show the event result
		findViewById(R.id.point_result_label).setVisibility(View.VISIBLE);
		findViewById(R.id.point_result).setVisibility(View.VISIBLE);
		findViewById(R.id.add_reminder).setVisibility(View.VISIBLE);
		findViewById(R.id.add_reminder_label).setVisibility(View.VISIBLE);
		// Don't display the repetition
		findViewById(R.id.repetion_title).setVisibility(View.GONE);
		findViewById(R.id.repetion_type).setVisibility(View.GONE);
	}

	/**
	 * Same visibility as ideas; only the description hint differs, asking for an answer.
	 */
	private void showQuestionLayout() {
		findViewById(R.id.point_title).setVisibility(View.VISIBLE);
		findViewById(R.id.point_desc).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.point_desc)).setHint(R.string.answer);
		// Set the date of the question event
		findViewById(R.id.point_start_label).setVisibility(View.VISIBLE);
		findViewById(R.id.start_date).setVisibility(View.VISIBLE);
		findViewById(R.id.start_time).setVisibility(View.VISIBLE);
		// Hide the end time
		findViewById(R.id.point_end_label).setVisibility(View.GONE);
		findViewById(R.id.end_date).setVisibility(View.GONE);
		findViewById(R.id.end_time).setVisibility(View.GONE);
		// Hide the goal event link
		findViewById(R.id.splitgoal).setVisibility(View.GONE);
		// Show the event result
		findViewById(R.id.point_result_label).setVisibility(View.VISIBLE);
		findViewById(R.id.point_result).setVisibility(View.VISIBLE);
		findViewById(R.id.add_reminder).setVisibility(View.VISIBLE);
		findViewById(R.id.add_reminder_label).setVisibility(View.VISIBLE);
		// Don't display the repetition
		findViewById(R.id.repetion_title).setVisibility(View.GONE);
		findViewById(R.id.repetion_type).setVisibility(View.GONE);
	}

	/**
	 * Reminders show only description, start and repetition. With the reminder controls hidden no
	 * row can be added, and readReminderEvent never reads the container.
	 */
	private void showReminderLayout() {
		// Hide the title, event name
		findViewById(R.id.point_title).setVisibility(View.GONE);
		findViewById(R.id.point_desc).setVisibility(View.VISIBLE);
		// Set the date of the reminder
		findViewById(R.id.point_start_label).setVisibility(View.VISIBLE);
		findViewById(R.id.start_date).setVisibility(View.VISIBLE);
		findViewById(R.id.start_time).setVisibility(View.VISIBLE);
		// Hide the end time
		findViewById(R.id.point_end_label).setVisibility(View.GONE);
		findViewById(R.id.end_date).setVisibility(View.GONE);
		findViewById(R.id.end_time).setVisibility(View.GONE);
		// Hide the goal event link
		findViewById(R.id.splitgoal).setVisibility(View.GONE);
		// Hide the event result and its label
		findViewById(R.id.point_result_label).setVisibility(View.GONE);
		findViewById(R.id.point_result).setVisibility(View.GONE);

		// Hide the reminder controls
		findViewById(R.id.add_reminder).setVisibility(View.GONE);
		findViewById(R.id.add_reminder_label).setVisibility(View.GONE);
		// Display the repetition
		findViewById(R.id.repetion_title).setVisibility(View.VISIBLE);
		findViewById(R.id.repetion_type).setVisibility(View.VISIBLE);
	}

	/**
	 * Removes every reminder row, after which readReminders returns an empty list.
	 */
	private void clearReminders() {
		LinearLayout reminders = (LinearLayout) findViewById(R.id.reminder_container);
		reminders.removeAllViews();
	}

	/**
	 * Fills the form according to mode, which onResume sets before calling this. Add mode reads
	 * data.createtime; edit and view modes read data.eventtype and data.eventid.
	 */
	private void loadEventFromIntent() {
		EasyTrackApplication application = (EasyTrackApplication) getApplication();

		Intent intent = getIntent();
		switch (mode) {
		case 1: {
			// Add a new event
			long eventTime = intent.getLongExtra("data.createtime", -1L);
			// Without a creation time the form is left as it is: no defaults are set and no
			// reminder row is added.
			if (eventTime != -1L) {
				Time start = new Time();
				start.set(eventTime);
				initNewEvent(start);

				Event event = application.pendingEvent;
				// A goal left in pendingEvent replaces the blank form with its own fields and
				// rows; any other case counts as a fresh add.
				if (event != null && event instanceof Goal) {
					showLayoutForType(event.getType(), false);
					populateEventByType(event);
				} else if (eventTypeSpinner.getSelectedItemPosition() + 1 != 5) {
					// Create one reminder row on a blank form; a goal brings its own rows
					clearReminders();
					addReminderRow(null, true);
				}
			}
			break;
		}
		case 2: {
			// Editing mode
			int eventType = intent.getIntExtra("data.eventtype", -1);
			String id = intent.getStringExtra("data.eventid");
			// Try loading event details from application first
			boolean needReload;
			// Edit mode prefers the object in pendingEvent and falls back to the store only when
			// it is null. Sub goals are loaded only for an event read from the store, so a pending
			// goal keeps the children it already holds.
			Event event = application.pendingEvent;
			needReload = (event == null);
			if (needReload) {
				event = eventStore.getEventByType(eventType, id);
			}
			if (needReload && event != null && event.getType() == 2) {
				eventStore.loadSubGoals((Goal) event);
			}
			currentEvent = event;
			// A missing event is logged and the form stays blank.
			if (currentEvent == null) {
				Log.e("EasyTrack:EventEditorActivity", "No event found for update, eventtype="
						+ eventType + " eventId=" + id);
				break;
			}
			showLayoutForType(currentEvent.getType(), false);
			populateEventByType(currentEvent);
		}
			break;
		case 3: {
			// Viewing mode
			int eventType = intent.getIntExtra("data.eventtype", -1);
			String id = intent.getStringExtra("data.eventid");
			// View mode always reads from the store and ignores pendingEvent. Sub goals are loaded
			// after the form is filled; populateGoalEvent does not read them.
			Event event = eventStore.getEventByType(eventType, id);
			currentEvent = event;
			if (currentEvent == null) {
				Log.e("EasyTrack:EventEditorActivity", "No event found for view" + eventType + ","
						+ id);
				break;
			}
			showLayoutForType(currentEvent.getType(), true);
			populateEventByType(currentEvent);
			if (event.getType() == 2) {
				eventStore.loadSubGoals((Goal) event);
			}

			break;
		}
		}
	}

	/**
	 * The tag comes from the intent and the id is fixed at 1001, so only the notification posted
	 * with that same tag and id is removed.
	 */
	private void cancelNotification() {
		Intent intent = getIntent(); // For updatereminder, the intent include
										// the tag of the notification
		String notificationTag = intent.getStringExtra("notificationtag");
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Log.d("EasyTrack:EventEditorActivity", "Remove notification, tag is " + notificationTag);
		notificationManager.cancel(notificationTag, 1001);
	}

	/**
	 * Back clears the application hand-off fields and sets refreshNeeded to false before the
	 * default handling, so a backed-out editor leaves nothing pending.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			EasyTrackApplication application = (EasyTrackApplication) getApplication();
			application.pendingEvent = null;
			application.subGoalIds = null;
			application.refreshNeeded = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks for a widget refresh in two ways: a start request to CalendarAppWidgetService with
	 * command 2, a data URI whose last segment is the id -1 and an empty data.awids, then a
	 * broadcast on the same action with command 1.
	 */
	final void sendWidgetUpdate() {
		Intent intent = new Intent();
		intent.setClass(this, CalendarAppWidgetService.class);
		intent.setAction("com.tellabex.easytrack.update_widget");
		Uri.Builder uri = Uri.parse("content://com.tellabex.easytrack" +
				"/appwidget").buildUpon();
		ContentUris.appendId(uri, -1L);
		intent.setData(uri.build());
		intent.putExtra("command", 2);
		intent.putExtra("data.awids", "");
		startService(intent);
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.tellabex.easytrack.update_widget");
		broadcastIntent.putExtra("command", 1);
		sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onPause() {
		if (mode == 3) {
			// In viewing mode, refresh the widgets
			sendWidgetUpdate();
		}
		super.onPause();
	}

	/**
	 * Runs on every resume, not only the first, so each return to the front reloads the form from
	 * the same intent.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		eventStore = DbHelper.getInstance(this);
		Intent intent = getIntent();
		String action = intent.getAction();
		// Mode starts as add; an action not matched below leaves mode 1 and loads nothing, so the
		// form keeps what onCreate set up.
		mode = 1;
		EventPreferences prefs = new EventPreferences(this);
		CategoryOption defaultType = prefs.getCurrentEvent();
		// A reminder notification opens its event in view mode and removes that notification
		// first.
		if ("com.tellabex.easytrack.updatereminder".equals(action)) {
			mode = 3;
			cancelNotification();
			loadEventFromIntent();
		} else if ("com.tellabex.easytrack.viewevent".equals(action)) {
			mode = 3;
			loadEventFromIntent();
		} else if ("com.tellabex.easytrack.updateevent".equals(action)) {
			mode = 2;
			loadEventFromIntent();
		} else if ("com.tellabex.easytrack.addevent".equals(action)) {
			mode = 1;
			loadEventFromIntent();
			// This runs after loading, so the preferred type overrides the spinner position, unless
			// a goal came back from decomposition. The preference id is a type code, hence the
			// minus one.
			if (!(((EasyTrackApplication) getApplication()).pendingEvent instanceof Goal)) {
				eventTypeSpinner.setSelection(defaultType.type - 1);
			}
		}
		Log.d("EasyTrack:EventEditorActivity", "Resumed in mode=" + mode + " action=" + action
				+ " default event type=" + defaultType);
	}

}
