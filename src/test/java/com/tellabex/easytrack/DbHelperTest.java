package com.tellabex.easytrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.format.Time;

import com.tellabex.easytrack.model.Activity2;
import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.model.Goal;
import com.tellabex.easytrack.model.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	static Time at(int year, int month0, int day, int hour) {
		Time t = new Time();
		t.set(0, 0, hour, day, month0, year);
		t.normalize(false);
		return t;
	}

	static Reminder reminder(int eventType, int offset, Time trigger) {
		Reminder r = new Reminder();
		r.setEventType(eventType);
		r.setReminderOffset(offset);
		r.setTriggerTime(trigger);
		return r;
	}

	@Test
	public void storesAndReadsBackActivityWithRemindersAndGoalWithSubGoal() {
		DbHelper db = DbHelper.getInstance(Host.start());

		Activity2 activity = new Activity2();
		activity.setNote("Team meeting");
		activity.setDescription("Room 4");
		activity.setStartTime(at(2031, 2, 10, 9));
		activity.setEndTime(at(2031, 2, 10, 10));
		activity.setRepeat(2);
		ArrayList<Reminder> reminders = new ArrayList<Reminder>();
		reminders.add(reminder(1, 2, at(2031, 2, 10, 8)));
		reminders.add(reminder(1, 9, at(2031, 2, 10, 7)));
		activity.setItems(reminders);
		db.insertActivity(activity);

		Activity2 read = db.getActivity(activity.getName());
		assertEquals("Team meeting", read.getNote());
		assertEquals("Room 4", read.getDescription());
		assertEquals(2, read.getRepeat());
		assertEquals(2, read.getItems().size());
		assertEquals(2, read.getItems().get(0).getRepeat());

		Goal goal = new Goal();
		goal.setNote("Write a book");
		goal.setStartTime(at(2031, 0, 1, 8));
		goal.setEndTime(at(2031, 11, 1, 8));
		Goal chapter = new Goal();
		chapter.setNote("Chapter one");
		chapter.setStartTime(at(2031, 0, 2, 8));
		chapter.setEndTime(at(2031, 1, 1, 8));
		goal.addChild(chapter);
		db.insertGoal(goal);

		Goal stored = db.getGoal(goal.getName());
		db.loadParentGoals(stored);
		assertEquals("Write a book", stored.getNote());
		assertEquals(1, stored.getChildren().size());
		Goal child = (Goal) stored.getChildren().get(0);
		assertEquals("Chapter one", child.getNote());
		// The sub-goal gets one reminder at its end time.
		assertEquals(1, child.getReminders().size());

		db.deleteGoal(stored);
		assertNull(db.getGoal(goal.getName()));
	}
}
