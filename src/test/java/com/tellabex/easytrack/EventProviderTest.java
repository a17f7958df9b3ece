/*
 * Tests that inserts through the app's event content provider store reminders, replace older ones
 * of the same kind, notify observers, ask the widgets to redraw and arm an alarm. Each insert goes
 * through the application's content resolver and is followed by Host.idle, so the asserts see
 * every observer call, broadcast and alarm it caused. The notes helper reads the results straight
 * back from the database helper.
 */
package com.tellabex.easytrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.model.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventProviderTest {
	/**
	 * Base URI of the provider; the test paths are appended to it, and an observer registered here
	 * with descendants true hears every insert below it.
	 */
	private static final String PROVIDER = "content://com.tellabex.easytrack.eventprovider/";

	private static long insert(Application app, String path, long at, String description, String sender) {
		ContentValues values = new ContentValues();
		values.put("triggertime", at);
		values.put("description", description);
		// The sender column is only put when one is given, so the weather inserts carry none.
		if (sender != null) {
			values.put("sender", sender);
		}
		app.getContentResolver().insert(Uri.parse(PROVIDER + path), values);
		// Runs main-looper messages and started services, so the provider's side effects have all
		// happened before the caller checks them.
		Host.idle();
		return at;
	}

	/** The notes of the stored standalone reminders. */
	@SuppressWarnings("unchecked")
	private static List<String> notes(Application app) {
		List<String> notes = new ArrayList<String>();
		// getAllEvents returns events of several types; only Reminder notes are kept, so
		// activities and other kinds are skipped.
		for (Object e : (ArrayList<Object>) DbHelper.getInstance(app).getAllEvents()) {
			if (e instanceof Reminder) {
				notes.add(((Reminder) e).getNote());
			}
		}
		return notes;
	}

	/** Whether update_widget was broadcast, since the start or the last clearBroadcastIntents. */
	static boolean widgetsUpdated(Application app) {
		// The shadow records each broadcast the application sent; only the action is compared.
		return shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.tellabex.easytrack.update_widget".equals(i.getAction()));
	}

	@Test
	public void weatherReminderReplacesOldOnesNotifiesAndArmsAlarm() {
		Application app = Host.start();
		final List<Uri> changed = new ArrayList<Uri>();
		app.getContentResolver().registerContentObserver(Uri.parse(PROVIDER), true,
				new ContentObserver(new Handler(Looper.getMainLooper())) {
					@Override
					public void onChange(boolean selfChange, Uri uri) {
						changed.add(uri);
					}
				});
		// One day is 86,400,000 ms, so this is the same clock time a day from now.
		long tomorrow = EditorTest.now().toMillis(false) + 86400000L;
		// Tomorrow minus two days is yesterday: a reminder already past.
		insert(app, "addreminder/weather", tomorrow - 2 * 86400000L, "Beijing rain", null);
		insert(app, "addreminder/weather", tomorrow, "Beijing sun", null);
		insert(app, "addreminder/weather", tomorrow, "Beijing snow", null);

		// Each of the three inserts notifies once, and the last notification carries the full
		// insert URI.
		assertEquals(3, changed.size());
		assertEquals(PROVIDER + "addreminder/weather", changed.get(2).toString());
		// Only the newest weather note remains: the past one and the earlier one at the same time
		// were both replaced.
		assertEquals("[Beijing snow]", notes(app).toString());
		assertTrue(widgetsUpdated(app));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next alarm is set for the surviving reminder's time.
		assertEquals(tomorrow, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void smsReminderReplacesOnlySameSenderAndUnknownUriChangesNothing() {
		Application app = Host.start();
		long at = EditorTest.now().toMillis(false) + 3600000L;
		// A reminder stored directly, not through the provider; its note mentions Ann, yet the sms
		// inserts must leave it.
		ReminderJobTest.store(app, "Call Ann", at, 0);
		insert(app, "addreminder/sms", at, "Happy birthday", "Ann");
		insert(app, "addreminder/sms", at, "Best wishes", "JoAnn");
		insert(app, "addreminder/sms", at, "Many happy returns", "Ann");
		// Inserts at the addactivity and unknown paths add no standalone reminder, so the count
		// stays at three.
		insert(app, "addactivity/", at, "Nothing", "Ann");
		insert(app, "unknown", at, "Nothing", "Ann");

		List<String> notes = notes(app);
		// Ann's second message replaced her first, while JoAnn's stayed: the sender must match
		// exactly, not as a substring.
		assertEquals(3, notes.size());
		assertTrue(notes.contains("Call Ann"));
		// The stored note is the description, a newline, then "Sent by" and the sender.
		assertTrue(notes.contains("Best wishes\nSent by JoAnn"));
		assertTrue(notes.contains("Many happy returns\nSent by Ann"));
	}
}
