/*
 * Stores and loads activities, goals, ideas, questions, reminders and goal links in one SQLite
 * database, turning rows into model objects and back. All callers share one helper obtained from
 * getInstance. It keeps a single writable handle that methods open lazily through ensureDatabase;
 * close() drops the handle, and the next call reopens it. The insert methods for activities,
 * goals, ideas and questions take a prefixed random id from generateId and write the row. In the
 * same transaction they add the event's reminders through insertReminder, then store the new id on
 * the model as its name. Reminders and links point at their owner by id plus a type number: 1
 * activity, 2 goal, 3 idea, 4 question, 5 standalone reminder.
 */
package com.tellabex.easytrack.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

import com.tellabex.easytrack.R;
import com.tellabex.easytrack.util.DateTimes;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.UUID;

/**
 * In every table the model's note is stored in the title column, and its title in the description
 * column (the answer column for questions). Reads and writes use this same swap, so a change to
 * one side must be mirrored on the other.
 */
public class DbHelper extends SQLiteOpenHelper {
	/**
	 * Built on the first getInstance call and reused for every later call.
	 */
	static private DbHelper instance = null;
	/**
	 * Cached writable handle; null until ensureDatabase first runs, and null again after close().
	 */
	private SQLiteDatabase database = null;
	/**
	 * The Context from the first getInstance call; used to read the sentby string resource.
	 */
	private Context context;

	/**
	 * Passed to SQLiteOpenHelper, and also written into the dbversion table by onCreate.
	 */
	private static final int DB_VERSION = 20141117;

	private static final String DB_NAME = "easytrack.db";

	/**
	 * The insert statements give positional values in exactly this column order, so adding or
	 * moving a column means changing every insert into goal.
	 */
	private static final String DB_CREATE_GOAL = "CREATE TABLE goal ( "
			+ "id TEXT PRIMARY KEY, title TEXT NOT NULL, description TEXT, "
			+ "createtime TEXT, endtime TEXT, result INTEGER DEFAULT -1, "
			+ "updatetime )";

	/**
	 * Positional inserts depend on this order. status 0 means pending and 1 means done. source
	 * holds the model's alert type, and source 1 marks the reminders treated as weather reminders.
	 */
	private static final String DB_CREATE_REMINDER = "CREATE TABLE reminder ( "
			+ "id TEXT PRIMARY KEY, event_type INTEGER NOT NULL, event_id TEXT NOT NULL, triggertime TEXT NOT NULL, "
			+ "remindertype INTEGER NOT NULL, status INTEGER, description TEXT, "
			+ "repetition INTEGER, source INTEGER, forcealarm INTEGER, alarmmedia TEXT, "
			+ "updatetime TEXT)";

	/**
	 * Beyond the title/description swap, the location column holds the model's description and the
	 * timezone column holds the model's location. insertActivity, updateActivity and getActivity
	 * all follow this layout.
	 */
	private static final String DB_CREATE_ACTIVITY = "CREATE TABLE activity ( "
			+ "id TEXT PRIMARY KEY, title TEXT NOT NULL, description TEXT, "
			+ "starttime TEXT NOT NULL, endtime TEXT NOT NULL, "
			+ "result INTEGER DEFAULT -1, location TEXT, isallday INTEGER, timezone TEXT, "
			+ "repetition INTEGER, attendee TEXT, updatetime TEXT)";

	private static final String DB_CREATE_IDEA = "CREATE TABLE idea ( "
			+ "id TEXT PRIMARY KEY, title TEXT NOT NULL, description TEXT, "
			+ "createtime TEXT, result INTEGER DEFAULT -1,updatetime TEXT)";

	private static final String DB_CREATE_QUESTION = "CREATE TABLE question ( "
			+ "id TEXT PRIMARY KEY, title TEXT NOT NULL, "
			+ "createtime TEXT, result INTEGER DEFAULT -1, answer TEXT, updatetime TEXT)";

	/**
	 * Each row joins srcid of type srctype to destid of type desttype. insertSubGoal writes
	 * linktype 2 from parent to child and linktype 1 from child to parent; loadLinks and
	 * loadSubGoals read only linktype 1.
	 */
	private static final String DB_CREATE_LINK = "CREATE TABLE link ( "
			+ "id TEXT PRIMARY KEY, srcid TEXT NOT NULL, srctype INTEGER NOT NULL, "
			+ "destid TEXT NOT NULL, desttype INTEGER NOT NULL, "
			+ "linktype INTEGER NOT NULL, description TEXT, updatetime TEXT)";

	/**
	 * Holds the single version row that onCreate writes.
	 */
	private static final String DB_CREATE_DBVERSION = "CREATE TABLE dbversion (version INTEGER PRIMARY KEY)";

	/**
	 * Private so that instances only come from getInstance; the database itself is opened later by
	 * ensureDatabase.
	 */
	private DbHelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
		this.context = ctx;
	}

	/**
	 * Synchronized so that two first calls cannot build two helpers. Later calls ignore ctx and
	 * return the helper built with the first one.
	 */
	public synchronized static DbHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new DbHelper(ctx);
		}
		return instance;
	}

	/**
	 * getWritableDatabase creates the file and runs onCreate on first use. It also reopens the
	 * handle after close() has cleared it.
	 */
	private void ensureDatabase() {
		if (database == null || !database.isOpen()) {
			database = this.getWritableDatabase();
		}
	}

	// builds a prefixed random id, retrying up to 10 times while it collides
	private synchronized String generateId(String tableType) {
		String initial = null;
		ensureDatabase();
		// Only these table names get a prefix; any other name returns null before any query runs.
		if ("reminder".equals(tableType)) {
			initial = "LR";
		} else if ("activity".equals(tableType)) {
			initial = "LA";
		} else if ("goal".equals(tableType)) {
			initial = "LG";
		} else if ("link".equals(tableType)) {
			initial = "LL";
		} else if ("idea".equals(tableType)) {
			initial = "LI";
		} else if ("question".equals(tableType)) {
			initial = "LQ";
		} else if ("result".equals(tableType)) {
			initial = "LR";
		} else {
			return null;
		}

		// The id is the two-letter prefix plus the 36-character UUID text, 38 characters in all.
		// For example, an activity id is LA followed by the UUID.
		UUID uuid = UUID.randomUUID();
		String id = initial + uuid.toString();

		// The table name is concatenated into the SQL, which is safe to do only because the name
		// already matched one of the fixed names above.
		String sql = "select count(*) from " + tableType + " where id = ?";
		Cursor cursor;
		int trytime = 0;
		// trytime advances only on a collision or a null cursor. A free id breaks out with trytime
		// below 10, which is how the check after the loop tells success from giving up.
		while (true) {
			cursor = database.rawQuery(sql, new String[] { id });
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getInt(0) == 0) {
					cursor.close();
					break;
				} else {
					uuid = UUID.randomUUID();
					id = initial + uuid.toString();
					cursor.close();
				}
			}
			trytime++;
			if (trytime >= 10) {
				break;
			}
		}

		// After ten tries null is returned. Callers pass the id through String.valueOf, which
		// turns a null reference into the text null.
		if (trytime >= 10) {
			return null;
		}
		return id;
	}

	/**
	 * Stores a pending reminder (status 0) whose description is its note, a newline, and the
	 * sentby resource formatted with source. deleteReminderByTimeAndText later matches that
	 * trailing line. Returns the new id; unlike insertReminder, it does not set the id on the
	 * reminder.
	 */
	public String insertSmsReminder(Reminder reminder,
			String source) {
		String summary = String.format(
				context.getString(R.string.sentby), source);

		String eventId = null;
		ensureDatabase();
		eventId = generateId("reminder");
		String triggertime = reminder.getTriggerTimeString();
		String description = reminder.getNote();
		// If the note is null, string concatenation writes the text null before the newline.
		description = description + "\n" + summary;
		String sql = "insert into reminder values( ?, "
				+ reminder.getEventType() + ", ?, ?, "
				+ reminder.getReminderOffset() + ", 0, ?, "
				+ reminder.getRepeat() + ", "
				+ reminder.getAlertType() + ", " + reminder.getFlag() + ", "
				+ "?, datetime(CURRENT_TIMESTAMP,'localtime'))";
		database.execSQL(sql, new Object[] { String.valueOf(eventId),
				String.valueOf(reminder.getEventId()),
				String.valueOf(triggertime), description,
				String.valueOf(reminder.getExtra()) });
		return eventId;

	}

	/**
	 * Rebuilds parent/child relations among goals that are already in schedules; the list may also
	 * hold other event types. A linktype 1 row points from child (src) to parent (dest). Both are
	 * looked up by name in the list, and the row is skipped when either is missing. No goal is
	 * loaded from the database here.
	 */
	public void loadLinks(ArrayList schedules) {
		ensureDatabase();
		String sql = "select id, srcid, srctype, destid, desttype from link where linktype = 1";
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null || cursor.getCount() == 0) {
			Log.d("EasyTrack:DBHelper", "no links found");
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		cursor.moveToFirst();

		do {
			try {
				// Pauses 1 ms for each row; an interrupt is only printed, and the loop carries on.
				Thread.sleep(1);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			String srcId = cursor.getString(1);
			int srcType = cursor.getInt(2);
			String destId = cursor.getString(3);
			int destType = cursor.getInt(4);
			switch (destType) {
			// destination is a goal
			case 2:
				Goal destParent = null;
				// A linear scan for every link row, so the cost grows with the number of links
				// times the list size.
				for (Object obj : schedules) {
					if (obj instanceof Goal) {
						Goal schedule = (Goal) obj;
						if (destId.equals(schedule.getName())) {
							destParent = schedule;
							break;
						}
					}
				}

				if (destParent == null) {
					break;
				}

				switch (srcType) {
				// source is a goal
				case 2:
					Goal childGoal = null;
					for (Object obj : schedules) {
						if (obj instanceof Goal) {
							Goal schedule = (Goal) obj;
							if (srcId.equals(schedule.getName())) {
								childGoal = schedule;
								break;
							}
						}
					}

					if (childGoal != null) {
						destParent.addChild(childGoal);
						Log.d(
								"EasyTrack:DBHelper",
								"Goal:" + destParent.getNote() + " adds one child:"
										+ childGoal.getNote());
						childGoal.setParent(destParent);
					}
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}

		} while (cursor.moveToNext());
		cursor.close();
	}

	/**
	 * Returns null when no row has this id. Columns map back through the insert layout:
	 * description to title, location to description, isallday to completed, timezone to location;
	 * attendee is not read. Type 1 reminders are fetched after the cursor is closed.
	 */
	public ActivityEvent getActivity(String id) {
		String sql = "select title, description, starttime, endtime, result, "
				+ "location, isallday, timezone, repetition, attendee from activity "
				+ "where id = ?";
		ensureDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(id) });
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		cursor.moveToFirst();

		ActivityEvent activity = new ActivityEvent();
		activity.setName(id);
		activity.setNote(cursor.getString(0));
		activity.setTitle(cursor.getString(1));
		// A null time column leaves the field null. Otherwise Time.parse reads the stored text,
		// which throws if the text is not in a format it accepts, and normalize fills in the
		// derived fields.
		Time tmpTime = new Time();
		String temp = cursor.getString(2);
		if (temp != null) {
			tmpTime.parse(temp);
			tmpTime.normalize(false);
			activity.setStartTime(tmpTime);
		} else {
			activity.setStartTime(null);
		}
		temp = cursor.getString(3);
		tmpTime = new Time();
		if (temp != null) {
			tmpTime.parse(temp);
			tmpTime.normalize(false);
			activity.setEndTime(tmpTime);
		} else {
			activity.setEndTime(null);
		}
		// result is read before the cursor closes but applied only after the reminders are
		// attached.
		int result = cursor.getInt(4);
		activity.setDescription(cursor.getString(5));
		activity.setCompleted(cursor.getInt(6));
		activity.setLocation(cursor.getString(7));
		activity.setRepeat(cursor.getInt(8));
		cursor.close();

		ArrayList<Reminder> reminders = getRemindersForEvent(activity, 1);
		activity.setReminders(reminders);
		activity.setResult(result);
		return activity;
	}

	/**
	 * Same pattern as getActivity: createtime becomes the start time and endtime the end time, and
	 * type 2 reminders are attached. Child goals are not loaded here; loadSubGoals does that.
	 */
	public Goal getGoal(String id) {
		String sql = "select title, description, createtime, endtime, result from goal where id = ?";
		ensureDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(id) });
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		cursor.moveToFirst();

		Goal goal = new Goal();
		goal.setName(id);
		goal.setNote(cursor.getString(0));
		goal.setTitle(cursor.getString(1));
		Time tmpTime = new Time();
		String temp = cursor.getString(2);
		if (temp != null) {
			tmpTime.parse(temp);
			tmpTime.normalize(false);
			goal.setStartTime(tmpTime);
		} else {
			goal.setStartTime(null);
		}

		temp = cursor.getString(3);
		tmpTime = new Time();
		if (temp != null) {
			tmpTime.parse(temp);
			tmpTime.normalize(false);
			goal.setEndTime(tmpTime);
		} else {
			goal.setEndTime(null);
		}

		int result = cursor.getInt(4);
		cursor.close();

		ArrayList reminders = getRemindersForEvent(goal, 2);
		goal.setReminders(reminders);
		goal.setResult(result);
		return goal;
	}

	/**
	 * The model holds one reminder, so only the first type 3 reminder found is kept.
	 */
	public Idea getIdea(String id) {
		String sql = "select title, description, createtime, result from idea where id = ?";
		ensureDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(id) });
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		cursor.moveToFirst();

		Idea idea = new Idea();
		idea.setName(id);
		idea.setNote(cursor.getString(0));
		idea.setTitle(cursor.getString(1));
		Time tmpTime = new Time();
		String temp = cursor.getString(2);
		if (temp != null) {
			tmpTime.parse(temp);
			tmpTime.normalize(false);
			idea.setStartTime(tmpTime);
		} else {
			idea.setStartTime(null);
		}
		int result = cursor.getInt(3);
		cursor.close();

		ArrayList reminders = getRemindersForEvent(idea, 3);
		if (reminders.size() > 0) {
			idea.setReminder((Reminder) reminders.get(0));
		}
		idea.setResult(result);

		return idea;
	}

	/**
	 * Column 2 is result and column 3 is answer. The answer column fills the model's title,
	 * matching what insertQuestion writes.
	 */
	public Question getQuestion(String id) {
		String sql = "select title, createtime, result, answer from question where id = ?";
		ensureDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(id) });
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		cursor.moveToFirst();

		Question question = new Question();
		question.setName(id);
		question.setNote(cursor.getString(0));
		String temp = cursor.getString(1);
		Time tmpTime = new Time();
		if (temp != null) {
			tmpTime.parse(temp);
			tmpTime.normalize(false);
			question.setStartTime(tmpTime);
		} else {
			question.setStartTime(null);
		}
		// The answer column, index 3, fills the title.
		question.setTitle(cursor.getString(3));
		int result = cursor.getInt(2);
		cursor.close();

		ArrayList reminders = getRemindersForEvent(question, 4);
		if (reminders.size() > 0) {
			question.setReminder((Reminder) reminders.get(0));
		}
		question.setResult(result);

		return question;
	}



	/**
	 * id is the primary key, so the loop body runs at most once. The status column is loaded as
	 * alarm mode and source as alert type, mirroring the columns insertReminder fills. triggertime
	 * is parsed without a null check because the schema declares it NOT NULL.
	 */
	public Reminder getReminderById(String reminderId) {

		String sql = "select id, event_type, event_id, triggertime, "
				+ "remindertype, description, status, repetition, "
				+ "source, forcealarm, alarmmedia from reminder where id = ?";
		Log.d("EasyTrack:DBHelper", "getReminderById " + sql);
		ensureDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(reminderId) });
		Reminder reminder = null;
		if (cursor == null || cursor.getCount() == 0) {
			Log.d("EasyTrack:DBHelper",
					"getReminderById return null");
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		cursor.moveToFirst();
		do {
			reminder = new Reminder();
			reminder.setName(cursor.getString(0));
			reminder.setEventType(cursor.getInt(1));
			reminder.setEventId(cursor.getString(2));
			Time tmpTime = new Time();
			tmpTime.parse(cursor.getString(3));
			tmpTime.normalize(false);
			reminder.setTriggerTime(tmpTime);
			reminder.setReminderOffset(cursor.getInt(4));
			reminder.setNote(cursor.getString(5));
			reminder.setAlarmMode(cursor.getInt(6));
			reminder.setRepeat(cursor.getInt(7));
			reminder.setAlertType(cursor.getInt(8));
			reminder.setFlag(cursor.getInt(9));
			reminder.setExtra(cursor.getString(10));
		} while (cursor.moveToNext());
		cursor.close();

		return reminder;
	}

	/**
	 * Finds reminders by the event's name, used as id, and the given type number. It never returns
	 * null: if nothing matches, the list is empty. Event id and type are copied from the arguments
	 * rather than read from columns. Synchronized on the helper, like generateId.
	 */
	public synchronized ArrayList<Reminder> getRemindersForEvent(Event item, int eventType) {
		String sql = "select id, triggertime, "
				+ "remindertype, description, status, repetition, "
				+ "source, forcealarm, alarmmedia from reminder where event_id = ?"
				+ " and " + "event_type = "
				+ eventType;
		ensureDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(item.getName()) });
		ArrayList<Reminder> reminders = new ArrayList<Reminder>();
		if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return reminders;
		}
		cursor.moveToFirst();
		Reminder reminder;
		do {
			reminder = new Reminder();
			reminder.setName(cursor.getString(0));
			String temp = cursor.getString(1);
			Time tmpTime = new Time();
			// A null triggertime leaves the reminder's trigger time unset instead of failing.
			if (temp != null) {
				tmpTime.parse(temp);
				tmpTime.normalize(false);
				reminder.setTriggerTime(tmpTime);
			}
			reminder.setReminderOffset(cursor.getInt(2));
			reminder.setNote(cursor.getString(3));
			reminder.setAlarmMode(cursor.getInt(4));
			reminder.setRepeat(cursor.getInt(5));
			reminder.setAlertType(cursor.getInt(6));
			reminder.setFlag(cursor.getInt(7));
			reminder.setExtra(cursor.getString(8));
			reminder.setEventId(item.getName());
			reminder.setEventType(eventType);
			reminders.add(reminder);

		} while (cursor.moveToNext());

		cursor.close();

		Log.d("EasyTrack:DBHelper", "Totally get " + reminders.size()
				+ " reminders for event " + item.getName() + " event type "
				+ eventType);

		return reminders;

	}

	/**
	 * Returns every reminder whose source column is 1, as an empty list when there are none.
	 */
	public ArrayList getWeatherReminders() {
		ArrayList<Reminder> reminders = new ArrayList<Reminder>();

		String sql = "select id, event_type, event_id, triggertime, "
				+ "remindertype, description, status, repetition, "
				+ "source, forcealarm, alarmmedia from reminder "
				+ "where source = 1";

		Log.d("EasyTrack:DBHelper", "getAllWeatherReminder " + sql);
		ensureDatabase();
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null || cursor.getCount() == 0) {
			Log.d("EasyTrack:DBHelper",
					"getAllWeatherReminder return null");
			if (cursor != null) {
				cursor.close();
			}
			return reminders;
		}
		cursor.moveToFirst();

		do {
			Reminder reminder = new Reminder();
			reminder.setName(cursor.getString(0));
			reminder.setEventType(cursor.getInt(1));
			reminder.setEventId(cursor.getString(2));
			Time tmpTime = new Time();
			tmpTime.parse(cursor.getString(3));
			tmpTime.normalize(false);
			reminder.setTriggerTime(tmpTime);
			reminder.setReminderOffset(cursor.getInt(4));
			reminder.setNote(cursor.getString(5));
			reminder.setAlarmMode(cursor.getInt(6));
			reminder.setRepeat(cursor.getInt(7));
			reminder.setAlertType(cursor.getInt(8));
			reminder.setFlag(cursor.getInt(9));
			reminder.setExtra(cursor.getString(10));
			reminders.add(reminder);
		} while (cursor.moveToNext());
		cursor.close();

		return reminders;
	}

	/**
	 * With a null time, every source 1 reminder is removed. Otherwise only those whose triggertime
	 * text is at or before DateTimes.formatIcal(time) are removed. The comparison is textual, so
	 * it follows time order only when the stored and formatted strings share one fixed-width
	 * layout.
	 */
	public void deleteWeatherRemindersBefore(Time time) {
		ensureDatabase();
		String sql = "delete from reminder where source = 1";
		if (time != null) {
			String before = DateTimes.formatIcal(time);
			sql += " and triggertime <= ?";
			database.execSQL(sql, new Object[] { String.valueOf(before) });
			return;
		}

		database.execSQL(sql);
	}

	/**
	 * The stored triggertime must equal the formatted time exactly, character for character.
	 */
	public void deleteWeatherReminderAt(Time at) {
		ensureDatabase();
		String time = DateTimes.formatIcal(at);
		String sql = "delete from reminder where triggertime = ?"
				+ " and source = 1";
		database.execSQL(sql, new Object[] { String.valueOf(time) });
	}

	/**
	 * Matches any reminder at exactly that trigger time whose description ends with the sentby
	 * line for sender, whatever its source or event type. A % or _ inside sender acts as a LIKE
	 * wildcard.
	 */
	public void deleteReminderByTimeAndText(Time at, String sender) {
		// Builds the same line that insertSmsReminder appends, so this finds reminders stored by
		// that method.
		String temp = String.format(
				context.getString(R.string.sentby), sender);
		String time = DateTimes.formatIcal(at);
		ensureDatabase();
		String sql = "delete from reminder where triggertime = ?"
				+ " and description like ?";
		database.execSQL(sql, new Object[] { String.valueOf(time), "%" + temp });
	}

	/**
	 * Writes the activity and its reminders in one transaction. Each reminder gets the new id and
	 * the activity's repeat value before insertReminder runs on the same handle, so it commits or
	 * rolls back with the activity. The finally block sets the model's name even when a statement
	 * throws and the transaction rolls back.
	 */
	public void insertActivity(ActivityEvent schedule) {
		ensureDatabase();
		String eventId = generateId("activity");
		// result, completed and repeat are written into the SQL text as numbers, and attendee is
		// always a quoted empty value. The seven placeholders take id, title column, description
		// column, start, end, location column and timezone column, in that order.
		String sql = "insert into activity values( ?, ?, ?, ?, ?, "
				+ schedule.getResult() + ", ?, "
				+ schedule.getCompleted() + ", ?, " + schedule.getRepeat()
				+ ", " + "\"" + "\"" + ", datetime(CURRENT_TIMESTAMP,'localtime'))";
		Object[] values = new Object[] { String.valueOf(eventId),
				String.valueOf(schedule.getNote()),
				String.valueOf(schedule.getTitle()),
				String.valueOf(schedule.getStartTimeString()),
				String.valueOf(schedule.getEndTimeString()),
				String.valueOf(schedule.getDescription()),
				String.valueOf(schedule.getLocation()) };
		database.beginTransaction();
		try {
			database.execSQL(sql, values);
			ArrayList reminders = schedule.getReminders();
			if (reminders != null) {
				Reminder reminder;
				ListIterator it = reminders.listIterator();
				while (it.hasNext()) {
					reminder = (Reminder) it.next();
					reminder.setEventId(eventId);
					reminder.setRepeat(schedule.getRepeat());
					insertReminder(reminder);
				}

				Log.d("EasyTrack:DBHelper",
						"Insert " + reminders.size() + "reminders for activity "
								+ eventId);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			schedule.setName(eventId);
		}
	}

	/**
	 * The row and its type 1 reminders are removed together; if either statement throws,
	 * endTransaction rolls both back. One argument array serves both statements.
	 */
	public void deleteActivity(ActivityEvent schedule) {
		ensureDatabase();
		String sql = "delete from activity where id = ?";
		Object[] args = new Object[] { String.valueOf(schedule.getName()) };
		database.beginTransaction();
		try {
			database.execSQL(sql, args);
			sql = "delete from reminder where event_id = ? and event_type = 1";
			database.execSQL(sql, args);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * status always starts at 0 (pending). note goes to description, offset to remindertype, alert
	 * type to source, flag to forcealarm and extra to alarmmedia. It opens no transaction of its
	 * own, so when called inside another insert or update it joins that transaction. The new id
	 * becomes the reminder's name.
	 */
	public void insertReminder(Reminder reminder) {
		ensureDatabase();
		String eventId = generateId("reminder");
		String triggertime = reminder.getTriggerTimeString();
		String sql = "insert into reminder values( ?, "
				+ reminder.getEventType() + ", ?, ?, "
				+ reminder.getReminderOffset() + ", 0, ?, "
				+ reminder.getRepeat() + ", "
				+ reminder.getAlertType() + ", " + reminder.getFlag() + ", "
				+ "?, datetime(CURRENT_TIMESTAMP,'localtime'))";
		database.execSQL(sql, new Object[] { String.valueOf(eventId),
				String.valueOf(reminder.getEventId()),
				String.valueOf(triggertime),
				String.valueOf(reminder.getNote()),
				String.valueOf(reminder.getExtra()) });
		reminder.setName(eventId);
	}

	/**
	 * Inserts the goal, its reminders and, through insertSubGoal, each child in one transaction,
	 * so a failure in any child rolls back the whole tree. Unlike the activity version, reminders
	 * keep their own repeat value. getChildren() is iterated without a null check, so it must
	 * return a list, even an empty one.
	 */
	public void insertGoal(Goal schedule) {
		String eventId = null;
		ensureDatabase();
		eventId = generateId("goal");
		String sql = "insert into goal values( ?, ?, ?, ?, ?, "
				+ schedule.getResult() + ", datetime(CURRENT_TIMESTAMP,'localtime'))";
		Object[] values = new Object[] { String.valueOf(eventId),
				String.valueOf(schedule.getNote()),
				String.valueOf(schedule.getTitle()),
				String.valueOf(schedule.getStartTimeString()),
				String.valueOf(schedule.getEndTimeString()) };
		database.beginTransaction();
		try {
			database.execSQL(sql, values);

			ArrayList reminders = schedule.getReminders();
			ListIterator it;
			if (reminders != null) {
				Reminder reminder;
				it = reminders.listIterator();
				while (it.hasNext()) {
					reminder = (Reminder) it.next();
					reminder.setEventId(eventId);
					insertReminder(reminder);
				}
				Log.d("EasyTrack:DBHelper", "Insert " + reminders.size()
						+ " reminders for goal " + eventId);
			}

			it = schedule.getChildren().listIterator();
			Goal childSchedule;
			while (it.hasNext()) {
				childSchedule = (Goal) it.next();
				insertSubGoal(childSchedule, eventId);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			schedule.setName(eventId);
		}
	}

	/**
	 * Writes four rows for one child goal: a goal row with an empty description and result 0, a
	 * reminder, and two links. It opens no transaction, so it is atomic only when called from
	 * insertGoal.
	 */
	public void insertSubGoal(Goal sub, String parentGoalId) {
		String eventId = null;
		ensureDatabase();
		eventId = generateId("goal");
		String sql = "insert into goal values( ?, ?, "
				+ "\"" + "" + "\"" + ", ?, ?, "
				+ 0 + ", datetime(CURRENT_TIMESTAMP,'localtime'))";
		database.execSQL(sql, new Object[] { String.valueOf(eventId),
				String.valueOf(sub.getNote()),
				String.valueOf(sub.getStartTimeString()),
				String.valueOf(sub.getEndTimeString()) });
		// The name must be set here because the reminder and both links below read sub.getName().
		sub.setName(eventId);

		eventId = generateId("reminder");
		// A type 2 reminder, pending, with every numeric field 0, firing at the child's end time.
		sql = "insert into reminder values( ?, " + 2 + ", ?, ?, "
				+ 0 + ", " + 0 + ", "
				+ "\"" + "" + "\"" + ", " + 0 + ", " + 0 + ", " + 0 + ", "
				+ "\"" + "" + "\"" + ", datetime(CURRENT_TIMESTAMP,'localtime'))";
		database.execSQL(sql, new Object[] { String.valueOf(eventId),
				String.valueOf(sub.getName()),
				String.valueOf(sub.getEndTimeString()) });

		String linkId = null;
		linkId = generateId("link");
		// linktype 2 link from the parent to the child.
		sql = "insert into link values( ?, ?, "
				+ 2 + ", ?"
				+ ", " + 2 + ", " + 2
				+ ", " + "\"" + "\"" + ", datetime(CURRENT_TIMESTAMP,'localtime'))";
		database.execSQL(sql, new Object[] { String.valueOf(linkId),
				String.valueOf(parentGoalId), String.valueOf(sub.getName()) });

		linkId = generateId("link");
		// linktype 1 link from the child to the parent; loadLinks and loadSubGoals follow only
		// this direction.
		sql = "insert into link values( ?, ?, "
				+ 2 + ", ?"
				+ ", " + 2 + ", " + 1
				+ ", " + "\"" + "\"" + ", datetime(CURRENT_TIMESTAMP,'localtime'))";
		database.execSQL(sql, new Object[] { String.valueOf(linkId),
				String.valueOf(sub.getName()), String.valueOf(parentGoalId) });
	}

	public void insertIdea(Idea schedule) {
		ensureDatabase();
		String eventId = generateId("idea");
		// result is always stored as 0 on insert, whatever the model holds; updateIdea writes the
		// model's value.
		String sql = "insert into idea values( ?, ?, ?, ?, 0, datetime(CURRENT_TIMESTAMP,'localtime'))";
		Object[] values = new Object[] { String.valueOf(eventId),
				String.valueOf(schedule.getNote()),
				String.valueOf(schedule.getTitle()),
				String.valueOf(schedule.getStartTimeString()) };
		database.beginTransaction();
		try {
			database.execSQL(sql, values);
			Reminder reminder = schedule.getReminder();
			if (reminder != null) {
				reminder.setEventId(eventId);
				insertReminder(reminder);
				Log.d("EasyTrack:DBHelper", "insert 1 reminders for idea "
						+ eventId);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			schedule.setName(eventId);
		}
	}

	public void insertQuestion(Question schedule) {
		ensureDatabase();
		String eventId = generateId("question");
		// Placeholders are id, title column (note), createtime (start time) and answer (the
		// model's title); result is fixed at 0.
		String sql = "insert into question values( ?, ?, ?, 0, ?, datetime(CURRENT_TIMESTAMP,'localtime'))";
		Object[] values = new Object[] { String.valueOf(eventId),
				String.valueOf(schedule.getNote()),
				String.valueOf(schedule.getStartTimeString()),
				String.valueOf(schedule.getTitle()) };
		database.beginTransaction();
		try {
			database.execSQL(sql, values);
			Reminder reminder = schedule.getReminder();
			if (reminder != null) {
				reminder.setEventId(eventId);
				insertReminder(reminder);
				Log.d("EasyTrack:DBHelper", "Insert 1 reminders for question "
						+ eventId);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			schedule.setName(eventId);
		}
	}

	public void deleteGoal(Goal schedule) {
		deleteGoalById(schedule.getName());
	}

	/**
	 * Removes the goal row, its type 2 reminders, and every link where this goal is a goal on
	 * either end, all in one transaction. Rows of its child goals are left as they are; only the
	 * links to them go.
	 */
	public void deleteGoalById(String id) {
		ensureDatabase();
		String sql = "delete from goal where id = ?";
		String idArg = String.valueOf(id);
		database.beginTransaction();
		try {
			database.execSQL(sql, new Object[] { idArg });

			sql = "delete from reminder where event_id = ?"
					+ " and event_type = 2";
			database.execSQL(sql, new Object[] { idArg });

			sql = "delete from link"
					+ " where (srcid = ?"
					+ " and srctype = 2)"
					+ " or (destid = ?"
					+ " and desttype = 2)";
			database.execSQL(sql, new Object[] { idArg, idArg });

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Removes the idea and its type 3 reminders together, rolling both back if either statement
	 * throws.
	 */
	public void deleteIdea(Idea schedule) {
		ensureDatabase();
		String sql = "delete from idea where id = ?";
		Object[] args = new Object[] { String.valueOf(schedule.getName()) };
		database.beginTransaction();
		try {
			database.execSQL(sql, args);
			sql = "delete from reminder where event_id = ? and event_type = 3";
			database.execSQL(sql, args);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Removes the question and its type 4 reminders together, rolling both back if either
	 * statement throws.
	 */
	public void deleteQuestion(Question schedule) {
		ensureDatabase();
		String sql = "delete from question where id = ?";
		Object[] args = new Object[] { String.valueOf(schedule.getName()) };
		database.beginTransaction();
		try {
			database.execSQL(sql, args);
			sql = "delete from reminder where event_id = ? and event_type = 4";
			database.execSQL(sql, args);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void deleteReminder(Reminder reminder) {
		ensureDatabase();
		// The reminder is found by its name, which holds the id set by insertReminder.
		String sql = "delete from reminder where id = ?";
		database.execSQL(sql, new Object[] { String.valueOf(reminder.getName()) });
	}

	public ArrayList getAllEvents() {
		// A null bound means no time filter, so the result is null when the database holds no
		// events at all.
		return getEventsAfter(null);
	}

	/**
	 * Returns an open cursor over the same eleven-column union as getEventsAfter, with both bounds
	 * inclusive; the caller must close it. If either bound is null it returns null without
	 * touching the database.
	 */
	public Cursor getEventsBetween(Time start, Time end) {
		String sql = null;

		if (start == null || end == null) {
			return null;
		}
		// The first 15 characters of Time.toString() are the date digits, a T, and the time
		// digits. They are compared with the stored text as strings and spliced into the SQL
		// inside double quotes.
		String afterString = start.toString().substring(0, 15);
		String beforeString = end.toString().substring(0, 15);
		// Each branch yields id, a title column, a description column, the type number, a time,
		// then branch-specific columns. For reminders (only those with event_type 5),
		// remindertype, repetition, alarmmedia, forcealarm, source and status fill columns 5 to
		// 10. Goals are filtered on endtime; the others on their start, create or trigger time.
		sql = "select id, title, description, 1"
				+ " type, starttime, endtime, repetition, attendee, "
				+ "NULL forcealarm, NULL source, result from activity"
				+ " where starttime >= " + "\"" + afterString + "\""
				+ " and starttime <= " + "\"" + beforeString + "\"" + " UNION "
				+ "select id, title, description, 2"
				+ " , createtime, endtime, NULL, NULL, NULL, NULL, result from goal"
				+ " where endtime >= \"" + afterString + "\""
				+ " and endtime <= \"" + beforeString + "\"" + " UNION "
				+ "select id, title, description, 3"
				+ " , createtime, NULL, NULL, NULL, NULL, NULL, result from idea"
				+ " idea where createtime >= \"" + afterString + "\""
				+ " and createtime <= \"" + beforeString + "\"" + " UNION "
				+ "select id, title, \"\", 4"
				+ " , createtime, NULL, NULL, answer, NULL, NULL, result from "
				+ "question where createtime >= \"" + afterString
				+ "\"" + " and createtime <= \"" + beforeString + "\"" + " UNION "
				+ "select id, description title, \"\", 5"
				+ " , triggertime, remindertype, repetition, " + "alarmmedia,"
				+ " forcealarm, source, status from "
				+ "reminder where event_type = 5"
				+ " and triggertime >= \""
				+ afterString + "\"" + " and triggertime <= \"" + beforeString + "\"";
		ensureDatabase();
		return database.rawQuery(sql, null);
	}

	/**
	 * Loads one event by its type number; an unknown type, or an id with no row, gives null.
	 */
	public Event getEventByType(int type, String eventId) {
		Event event = null;
		switch (type) {
		case 1:
			event = getActivity(eventId);
			break;
		case 2:
			event = getGoal(eventId);
			break;
		case 3:
			event = getIdea(eventId);
			break;
		case 4:
			event = getQuestion(eventId);
			break;
		case 5:
			event = getReminderById(eventId);
			break;
		default:
			break;

		}
		return event;

	}

	/**
	 * Loads every event whose time is strictly after after, or all events when after is null,
	 * through one union over the five sources. It returns null, not an empty list, when the cursor
	 * is null or has no rows. Types 1 to 4 each trigger a separate getRemindersForEvent query per
	 * row.
	 */
	public ArrayList getEventsAfter(Time after) {
		String sql = null;
		if (after == null) {
			sql = "select id, title, description, 1"
					+ " type, starttime, endtime, repetition, attendee, "
					+ "NULL forcealarm, NULL source, result from activity"
					+ " UNION "
					+ "select id, title, description, 2"
					+ " , createtime, endtime, NULL, NULL, NULL, NULL, result from "
					+ "goal UNION "
					+ "select id, title, description, 3"
					+ " , createtime, NULL, NULL, NULL, NULL, NULL, result from "
					+ "idea idea UNION "
					+ "select id, title, \"\", 4"
					+ " , createtime, NULL, NULL, answer, NULL, NULL, result from "
					+ "question UNION "
					+ "select id, description title, \"\", 5"
					+ " , triggertime, remindertype, repetition, "
					+ "alarmmedia,"
					+ " forcealarm, source, status from reminder"
					+ " where event_type = 5";
		} else {
			// Same 15-character date and time text as getEventsBetween, but compared with > so
			// that equal times are excluded.
			String afterString = after.toString().substring(0, 15);
			sql = "select id, title, description, 1"
					+ " type, starttime, endtime, repetition, attendee, "
					+ "NULL forcealarm, NULL source, result from activity"
					+ " where starttime > " + "\"" + afterString + "\""
					+ " UNION "
					+ "select id, title, description, 2"
					+ " , createtime, endtime, NULL, NULL, NULL, NULL, result from goal"
					+ " where endtime > \"" + afterString + "\"" + " UNION "
					+ "select id, title, description, 3"
					+ " , createtime, NULL, NULL, NULL, NULL, NULL, result from idea"
					+ " idea where createtime > \"" + afterString + "\"" + " UNION "
					+ "select id, title, \"\", 4"
					+ " , createtime, NULL, NULL, answer, NULL, NULL, result from "
					+ "question where createtime > \""
					+ afterString + "\"" + " UNION "
					+ "select id, description title, \"\", 5"
					+ " , triggertime, remindertype, repetition, "
					+ "alarmmedia,"
					+ " forcealarm, source, status from reminder"
					+ " where event_type = 5"
					+ " and triggertime > \"" + afterString + "\"";
		}
		ensureDatabase();
		Cursor cursor = database.rawQuery(sql, null);
		Event event;
		ArrayList events = null;

		try {
			// Pauses 10 ms before reading the cursor; an interrupt is only printed.
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (cursor == null) {
			return events;
		}
		if (cursor.getCount() == 0) {
			cursor.close();
			return events;
		}
		cursor.moveToFirst();
		events = new ArrayList();
		do {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// column 3 holds the event type, the last column holds the result
			switch (cursor.getInt(3)) {
			case 1:
				event = new ActivityEvent();
				event.setName(cursor.getString(0));
				event.setNote(cursor.getString(1));
				((ActivityEvent) event).setTitle(cursor.getString(2));
				String temp = cursor.getString(4);

				Time time = new Time();
				if (temp != null) {
					time.parse(temp);
					time.normalize(false);
					event.setStartTime(time);
				} else {
					event.setStartTime(null);
				}
				temp = cursor.getString(5);
				time = new Time();
				if (temp != null) {
					time.parse(temp);
					time.normalize(false);
					event.setEndTime(time);
				} else {
					event.setEndTime(null);
				}
				((ActivityEvent) event).setRepeat(cursor.getInt(6));
				// Column 10 holds result for types 1 to 4 and status for type 5.
				event.setResult(cursor.getInt(10));
				ArrayList<Reminder> reminders = getRemindersForEvent(event, 1);
				((ActivityEvent) event).setReminders(reminders);
				break;
			case 2:
				event = new Goal();
				event.setName(cursor.getString(0));
				event.setNote(cursor.getString(1));
				((Goal) event).setTitle(cursor.getString(2));
				// This null is always replaced just below, by a parsed time or null again.
				event.setStartTime(null);
				temp = cursor.getString(4);
				time = new Time();
				if (temp != null) {
					time.parse(temp);
					time.normalize(false);
					event.setStartTime(time);
				} else {
					event.setStartTime(null);
				}

				temp = cursor.getString(5);
				time = new Time();
				if (temp != null) {
					time.parse(temp);
					time.normalize(false);
					event.setEndTime(time);
				} else {
					event.setEndTime(null);
				}
				event.setResult(cursor.getInt(10));

				reminders = getRemindersForEvent(event, 2);
				((Goal) event).setReminders(reminders);
				break;
			case 3:
				event = new Idea();
				event.setName(cursor.getString(0));
				event.setNote(cursor.getString(1));
				((Idea) event).setTitle(cursor.getString(2));
				temp = cursor.getString(4);
				time = new Time();
				if (temp != null) {
					time.parse(temp);
					time.normalize(false);
					event.setStartTime(time);
				} else {
					event.setStartTime(null);
				}
				event.setEndTime(null);
				event.setResult(cursor.getInt(10));
				reminders = getRemindersForEvent(event, 3);
				if (reminders.size() > 0) {
					((Idea) event).setReminder(reminders.get(0));
				}
				break;
			case 4:
				event = new Question();
				event.setName(cursor.getString(0));
				event.setNote(cursor.getString(1));
				temp = cursor.getString(4);
				time = new Time();
				if (temp != null) {
					time.parse(temp);
					time.normalize(false);
					event.setStartTime(time);
				} else {
					event.setStartTime(null);
				}
				event.setEndTime(null);
				event.setResult(cursor.getInt(10));
				((Question) event).setTitle(cursor.getString(7));
				reminders = getRemindersForEvent(event, 4);
				if (reminders.size() > 0) {
					((Question) event).setReminder(reminders.get(0));
				}
				break;
			case 5:
				// Column 1 is the reminder's description, loaded as its note. The trigger time
				// also serves as the start time, and the same Time object is shared by both
				// fields.
				event = new Reminder();
				event.setName(cursor.getString(0));
				event.setNote(cursor.getString(1));
				temp = cursor.getString(4);
				time = new Time();
				if (temp != null) {
					time.parse(temp);
					time.normalize(false);
					event.setStartTime(time);
					((Reminder) event).setTriggerTime(time);
				} else {
					event.setStartTime(null);
					((Reminder) event).setTriggerTime(null);
				}

				event.setEndTime(null);
				((Reminder) event).setEventType(5);
				((Reminder) event).setEventId("");
				((Reminder) event).setReminderOffset(cursor.getInt(5));
				((Reminder) event).setRepeat(cursor.getInt(6));
				((Reminder) event).setExtra(cursor.getString(7));
				((Reminder) event).setFlag(cursor.getInt(8));
				((Reminder) event).setAlertType(cursor.getInt(9));
				((Reminder) event).setAlarmMode(cursor.getInt(10));
				break;
			default:
				// An unknown type still adds an entry, a null one, so the list keeps one element
				// per row.
				event = null;
				break;
			}
			events.add(event);
		} while (cursor.moveToNext());
		cursor.close();
		return events;
	}

	/**
	 * Returns pending reminders (status 0) plus every repeating reminder whatever its status, or
	 * an empty list. The column order differs from getReminderById: status comes last here and is
	 * still loaded as alarm mode.
	 */
	public ArrayList getAvailableReminders() {
		ArrayList reminders = new ArrayList();

		String sql = "select id, event_type, event_id, triggertime, "
				+ "remindertype, description, repetition, source, forcealarm, alarmmedia,status from "
				+ "reminder where status = 0 or repetition <> 0";

		ensureDatabase();
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return reminders;
		}
		cursor.moveToFirst();
		Reminder reminder;
		do {
			reminder = new Reminder();
			reminder.setName(cursor.getString(0));
			reminder.setEventType(cursor.getInt(1));
			reminder.setEventId(cursor.getString(2));
			Time tmpTime = new Time();
			tmpTime.parse(cursor.getString(3));
			tmpTime.normalize(false);
			reminder.setTriggerTime(tmpTime);
			reminder.setReminderOffset(cursor.getInt(4));
			reminder.setNote(cursor.getString(5));

			reminder.setRepeat(cursor.getInt(6));
			reminder.setAlertType(cursor.getInt(7));
			reminder.setFlag(cursor.getInt(8));
			reminder.setExtra(cursor.getString(9));
			reminder.setAlarmMode(cursor.getInt(10));
			reminders.add(reminder);
		} while (cursor.moveToNext());
		cursor.close();

		Log.d("EasyTrack:DBHelper", "Totally get " + reminders.size()
				+ " available reminders");

		return reminders;
	}

	/**
	 * Sets status to 1 so that a non-repeating reminder drops out of getAvailableReminders.
	 */
	public void markReminderDone(String id) {
		ensureDatabase();
		String sql = "update reminder set status = 1,"
				+ " updatetime = datetime(CURRENT_TIMESTAMP,'localtime')"
				+ " where id = ?";
		Log.d("EasyTrack:DBHelper", "Set reminder " + id + " to done");
		database.execSQL(sql, new Object[] { String.valueOf(id) });
	}

	/**
	 * Overwrites every activity column and then replaces its reminders. All type 1 reminders for
	 * the id are deleted, and each reminder in the model is inserted again with a new id, the
	 * activity's repeat value, and status 0. Everything runs in one transaction.
	 */
	public void updateActivity(ActivityEvent schedule) {
		ensureDatabase();
		String sql = "update activity set title = ?"
				+ ", description = ?"
				+ ", starttime = ?"
				+ ", endtime = ?"
				+ ", result = " + schedule.getResult()
				+ ", location = ?"
				+ ", isallday = " + schedule.getCompleted()
				+ ", timezone = ?"
				+ ", repetition = " + schedule.getRepeat()
				+ ", attendee = " + "\"" + "\""
				+ ", updatetime = datetime(CURRENT_TIMESTAMP,'localtime') where id = ?";
		// Bound values follow the placeholders: title column, description column, start, end,
		// location column, timezone column, then id.
		Object[] values = new Object[] { String.valueOf(schedule.getNote()),
				String.valueOf(schedule.getTitle()),
				String.valueOf(schedule.getStartTimeString()),
				String.valueOf(schedule.getEndTimeString()),
				String.valueOf(schedule.getDescription()),
				String.valueOf(schedule.getLocation()),
				String.valueOf(schedule.getName()) };
		database.beginTransaction();
		try {
			database.execSQL(sql, values);
			sql = "delete from reminder where event_id = ? and event_type = 1";
			database.execSQL(sql, new Object[] { String.valueOf(schedule.getName()) });
			ArrayList reminders = schedule.getReminders();
			if (reminders != null) {
				ListIterator it = reminders.listIterator();
				Reminder reminder;
				while (it.hasNext()) {
					reminder = (Reminder) it.next();
					reminder.setEventId(schedule.getName());
					reminder.setRepeat(schedule.getRepeat());
					insertReminder(reminder);
				}
				Log.d("EasyTrack:DBHelper", "[update]insert " + reminders.size()
						+ "reminders for activity " + schedule.getName());
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Rewrites the goal row and replaces its type 2 reminders with new rows in one transaction.
	 * Children and links are not touched.
	 */
	public void updateGoal(Goal schedule) {
		ensureDatabase();
		String sql = "update goal set title = ?"
				+ ", description = ?"
				+ ", createtime = ?"
				+ ", endtime = ?"
				+ ", result = " + schedule.getResult()
				+ ", updatetime = datetime(CURRENT_TIMESTAMP,'localtime') where id = ?";
		Object[] values = new Object[] { String.valueOf(schedule.getNote()),
				String.valueOf(schedule.getTitle()),
				String.valueOf(schedule.getStartTimeString()),
				String.valueOf(schedule.getEndTimeString()),
				String.valueOf(schedule.getName()) };
		database.beginTransaction();
		try {
			database.execSQL(sql, values);
			sql = "delete from reminder where event_id = ? and event_type = 2";
			database.execSQL(sql, new Object[] { String.valueOf(schedule.getName()) });
			ArrayList reminders = schedule.getReminders();
			if (reminders != null) {
				ListIterator it = reminders.listIterator();
				Reminder reminder;
				while (it.hasNext()) {
					reminder = (Reminder) it.next();
					reminder.setEventId(schedule.getName());
					insertReminder(reminder);
				}
				Log.d("EasyTrack:DBHelper", "[update]insert " + reminders.size()
						+ "reminders for goal " + schedule.getName());
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Rewrites the idea row and replaces its type 3 reminders with at most one new reminder, in
	 * one transaction.
	 */
	public void updateIdea(Idea schedule) {
		ensureDatabase();
		String sql = "update idea set title = ?"
				+ ", description = ?"
				+ ", createtime = ?"
				+ ", result = " + schedule.getResult()
				+ ", updatetime = datetime(CURRENT_TIMESTAMP,'localtime') where id = ?";
		Object[] values = new Object[] { String.valueOf(schedule.getNote()),
				String.valueOf(schedule.getTitle()),
				String.valueOf(schedule.getStartTimeString()),
				String.valueOf(schedule.getName()) };
		database.beginTransaction();
		try {
			database.execSQL(sql, values);
			sql = "delete from reminder where event_id = ? and event_type = 3";
			database.execSQL(sql, new Object[] { String.valueOf(schedule.getName()) });
			Reminder reminder = schedule.getReminder();

			if (reminder != null) {
				reminder.setEventId(schedule.getName());
				insertReminder(reminder);
				Log.d("EasyTrack:DBHelper", "[update]insert 1 reminders"
						+ " for idea " + schedule.getName());
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Placeholders take the title column (note), createtime (start time), answer (the model's
	 * title) and id. Type 4 reminders are replaced by at most one new reminder.
	 */
	public void updateQuestion(Question schedule) {
		ensureDatabase();
		String sql = "update question set title = ?"
				+ ", createtime = ?"
				+ ", result = " + schedule.getResult()
				+ ", answer = ?"
				+ ", updatetime = datetime(CURRENT_TIMESTAMP,'localtime') where id = ?";
		Object[] values = new Object[] { String.valueOf(schedule.getNote()),
				String.valueOf(schedule.getStartTimeString()),
				String.valueOf(schedule.getTitle()),
				String.valueOf(schedule.getName()) };
		database.beginTransaction();
		try {
			database.execSQL(sql, values);
			sql = "delete from reminder where event_id = ? and event_type = 4";
			database.execSQL(sql, new Object[] { String.valueOf(schedule.getName()) });
			Reminder reminder = schedule.getReminder();

			if (reminder != null) {
				reminder.setEventId(schedule.getName());
				insertReminder(reminder);
				Log.d("EasyTrack:DBHelper", "[update]insert 1 reminders"
						+ " for question " + schedule.getName());
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Rewrites every column from the model and always sets status to 1, the same value
	 * markReminderDone uses. The row is found by the reminder's name.
	 */
	public void updateReminder(Reminder reminder) {
		ensureDatabase();
		String sql = "update reminder set event_type = "
				+ reminder.getEventType() + ", event_id = ?"
				+ ", triggertime = ?"
				+ ", remindertype = " + reminder.getReminderOffset()
				+ ", status = 1"
				+ ", description = ?"
				+ ", repetition = " + reminder.getRepeat() + ", source = "
				+ reminder.getAlertType() + ", forcealarm = "
				+ reminder.getFlag() + ", alarmmedia = ?"
				+ ", updatetime = datetime(CURRENT_TIMESTAMP,'localtime') where id = ?";
		database.execSQL(sql, new Object[] {
				String.valueOf(reminder.getEventId()),
				String.valueOf(reminder.getTriggerTimeString()),
				String.valueOf(reminder.getNote()),
				String.valueOf(reminder.getExtra()),
				String.valueOf(reminder.getName()) });
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file is first created. It creates the
	 * seven tables and stores DB_VERSION as the single dbversion row.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DB_CREATE_ACTIVITY);
		database.execSQL(DB_CREATE_GOAL);
		database.execSQL(DB_CREATE_IDEA);
		database.execSQL(DB_CREATE_LINK);
		database.execSQL(DB_CREATE_QUESTION);
		database.execSQL(DB_CREATE_REMINDER);
		database.execSQL(DB_CREATE_DBVERSION);
		database.execSQL("insert into dbversion values (" + DB_VERSION + ")");
	}

	/**
	 * Only logs, so a higher DB_VERSION leaves the existing schema and rows unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.d("EasyTrack:DBHelper", "DB upgrade from " + oldVersion
				+ " to newVersion " + newVersion);
	}

	/**
	 * Closes and clears only the cached handle. The helper stays usable because ensureDatabase
	 * reopens it through getWritableDatabase.
	 */
	@Override
	public void close() {
		if (database != null) {
			database.close();
		}
		database = null;
	}

	/**
	 * linktype 1 rows point from child to parent, so destid is matched to this goal's name. Each
	 * type 2 srcid is loaded with getGoal, which also fetches its reminders. Only one level is
	 * attached, because getGoal does not load children of its own.
	 */
	public void loadSubGoals(Goal schedule) {
		ensureDatabase();
		String sql = "select srcid, srctype from link where linktype = 1"
				+ " and destid= ?";
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(schedule.getName()) });
		if (cursor == null || cursor.getCount() == 0) {
			Log.d("EasyTrack:DBHelper", "getAllLinksForGoal: no links found");
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		cursor.moveToFirst();

		do {
			String srcId = cursor.getString(0);
			switch (cursor.getInt(1)) {
			case 2:
				Goal subGoal = getGoal(srcId);
				if (subGoal != null) {
					schedule.addChild(subGoal);
					subGoal.setParent(schedule);
				}
				break;
			default:
				break;

			}

		} while (cursor.moveToNext());
		cursor.close();
	}
}
