/*
 * Tests the reminder path of EasyTrackService: reminders are stored straight in the database, the
 * service is started or bound, and the alarms it arms are read back from the shadow AlarmManager.
 * Firing the earliest alarm must post a notification that opens the editor, leave one reminder
 * available, arm the next one and release the wake lock. The store and alarms helpers are static
 * so other tests reuse them.
 */
package com.tellabex.easytrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.text.format.Time;

import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.model.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobTest {
	static final String ALERT = "com.tellabex.easytrack.action.altertime";

	/** A standalone reminder repeating by rule (0: once), stored as the editor stores one. */
	static Reminder store(Context app, String note, long at, int rule) {
		Reminder r = new Reminder();
		r.setNote(note);
		Time t = new Time();
		// Dividing and multiplying by 1000 drops the milliseconds: 1234567 becomes 1234000.
		t.set(at / 1000 * 1000);
		r.setTriggerTime(t);
		r.setEventType(5);
		r.setEventId("");
		r.setRepeat(rule);
		DbHelper.getInstance(app).insertReminder(r);
		return r;
	}

	/** The armed alarms whose broadcast has this action. */
	static List<ScheduledAlarm> alarms(Context app, String action) {
		// The action comes from each PendingIntent's saved intent, so alarms of other kinds, such
		// as the widget update, are left out.
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
				.filter(a -> action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				.collect(Collectors.toList());
	}

	@Test
	public void firedAlarmNotifiesMarksDoneArmsNextAndReleasesWakeLock() {
		Application app = Host.start();
		Time today = EditorTest.now();
		long now = today.toMillis(false);
		Reminder dentist = store(app, "Dentist", now + 3600000L, 0);
		store(app, "Call home", now + 7200000L, 0);
		// The init action makes the service arm its alarms from the stored reminders.
		app.startService(new Intent(app, EasyTrackService.class).setAction("com.tellabex.easytrack.action.init"));
		Host.idle();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The widget update alarm is set for hour 0 of the next day.
		assertEquals(EditorTest.day(today, 1, 0).toMillis(false),
				alarms(app, "com.tellabex.easytrack.update_widget").get(0).triggerAtTime);
		// Two alarms in all: the widget update and one reminder alert, for the earlier of the two
		// reminders.
		assertEquals(2, alarms.getScheduledAlarms().size());
		List<ScheduledAlarm> armed = alarms(app, ALERT);
		assertEquals(1, armed.size());
		assertEquals(dentist.getTriggerTime().toMillis(false), armed.get(0).triggerAtTime);

		// fireAlarm sends the alarm's broadcast as the system would at the trigger time.
		alarms.fireAlarm(armed.get(0));
		Host.idle();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted with the reminder's name as tag and 1001 as id.
		Notification n = shadowOf(nm).getNotification(dentist.getName(), 1001);
		assertEquals("Dentist", shadowOf(n).getContentTitle());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(EventEditorActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("com.tellabex.easytrack.updatereminder", open.getAction());
		// After the first reminder fired, only the second one is still available.
		assertEquals(1, DbHelper.getInstance(app).getAvailableReminders().size());
		armed = alarms(app, ALERT);
		assertEquals(1, armed.size());
		// The alert is now armed for the second reminder, two hours ahead.
		assertEquals(now + 7200000L, armed.get(0).triggerAtTime);
		// The latest wake lock must be released by the time the queue is idle.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void boundServiceSyncEventsArmsReminders() throws Exception {
		Application app = Host.start();
		// The service is bound before the reminder is stored, so arming it has to come from the
		// call below.
		IBinder bound = Host.bindService(EasyTrackService.class);
		Reminder dentist = store(app, "Dentist", EditorTest.now().toMillis(false) + 3600000L, 0);

		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// The token must match the descriptor the service checks; FIRST_CALL_TRANSACTION is the
		// interface's first method.
		data.writeInterfaceToken("com.tellabex.easytrack.IEasyTrackService");
		assertTrue(bound.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
		// readException rethrows any exception the service wrote into the reply, so a failing call
		// fails the test.
		reply.readException();
		data.recycle();
		reply.recycle();

		List<ScheduledAlarm> armed = alarms(app, ALERT);
		assertEquals(1, armed.size());
		assertEquals(dentist.getTriggerTime().toMillis(false), armed.get(0).triggerAtTime);
	}
}
