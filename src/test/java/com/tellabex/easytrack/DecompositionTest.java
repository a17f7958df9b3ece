/*
 * Robolectric tests of splitting a goal: the editor's split link opens DecomposeEventActivity,
 * sub-goals are added or edited through GoalEditDialog and dropped by clicking their rows, and the
 * plan's okbutton hands the result back through the application. The editor picks that hand-off up
 * when it resumes and saves it on its own okbutton. The first test goes through add mode and then
 * edit mode, and checks the store after each save. The second test checks that the handed-over
 * goal is the parent object of its children. The helpers split, addSubGoal and drawnTexts are
 * shared by both tests.
 */
package com.tellabex.easytrack;

import static com.tellabex.easytrack.EditorTest.day;
import static com.tellabex.easytrack.EditorTest.pickTime;
import static com.tellabex.easytrack.HomeScreenTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.model.Goal;
import com.tellabex.easytrack.util.DateTimes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DecompositionTest {

	/** Follows the split link of the editor to the decomposition screen. */
	static DecomposeEventActivity split(EventEditorActivity editor) {
		// Robolectric only records the intent that the split link starts, so the next line builds
		// the plan screen from that recorded intent.
		click(editor.findViewById(R.id.splitgoal));
		DecomposeEventActivity plan = Robolectric.buildActivity(DecomposeEventActivity.class,
				shadowOf(editor).getNextStartedActivity()).setup().get();
		Host.idle();
		return plan;
	}

	/** Adds a sub-goal through its dialog; endDate null keeps the parent's end. */
	static GoalEditDialog addSubGoal(DecomposeEventActivity plan, String title, String endDate) {
		click(plan.findViewById(R.id.addsubgoal));
		// The dialog that the add button opened is the latest one Robolectric has recorded.
		GoalEditDialog dialog = (GoalEditDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.sub_goal_title)).setText(title);
		if (endDate != null) {
			dialog.endDateButton.setText(endDate);
		}
		click(dialog.findViewById(R.id.sg_ok));
		return dialog;
	}

	/** The strings that the plan view writes when it is drawn. */
	static List<String> drawnTexts(DecomposeEventActivity plan) {
		View view = plan.findViewById(R.id.eventsview);
		List<String> texts = new ArrayList<>();
		// The Canvas subclass collects every drawText call instead of painting. The bitmap is
		// sized from the view, so the view must already have a non-zero size from layout, or
		// createBitmap throws.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void decomposesGoalInAddAndEditModeAndStoresTheSubGoals() {
		Application app = Host.start();
		Time now = EditorTest.now();
		ActivityController<EasyTrackActivity> main = Robolectric.buildActivity(EasyTrackActivity.class).setup();
		Host.idle();
		ActivityController<EventEditorActivity> add = Robolectric.buildActivity(EventEditorActivity.class,
				EditorTest.addAt(app, day(now, 1, 10))).setup();
		Host.idle();
		EventEditorActivity editor = add.get();
		// Position 1 selects the goal type; spinner positions are the type code minus one, as
		// EditorTest's loop over the types uses.
		EditorTest.select(editor, editor.eventTypeSpinner, 1);
		((TextView) editor.findViewById(R.id.point_title)).setText("Write a book");
		// The goal ends 30 days ahead, so a sub-goal ending on day 40 falls outside it.
		editor.endDateButton.setText(DateTimes.formatDate(day(now, 30, 0)));
		// This row is added before splitting, so the check after returning shows that the row
		// survives the trip to the plan screen.
		click(editor.findViewById(R.id.add_reminder));

		DecomposeEventActivity plan = split(editor);
		// An end later than the goal's end is refused with a toast, and the dialog stays open for
		// correction.
		GoalEditDialog refused = addSubGoal(plan, "Chapter one", DateTimes.formatDate(day(now, 40, 0)));
		assertEquals(app.getString(R.string.error_goal_later_with_num), ShadowToast.getTextOfLatestToast());
		assertTrue(refused.isShowing());
		refused.endDateButton.setText(DateTimes.formatDate(day(now, 10, 0)));
		// An end before the start pulls the start to an hour before it; a new start keeps that hour.
		refused.startDateButton.setText(DateTimes.formatDate(day(now, 10, 0)));
		refused.startTimeButton.setText("12:00");
		// Start and end are both on day 10. Picking an end of 11:00 before the 12:00 start pulls
		// the start back to 10:00; picking 12:00 as the start again then pushes the end to 13:00.
		pickTime(refused.endTimeButton, 11, 0);
		pickTime(refused.startTimeButton, 12, 0);
		assertEquals("13:00", refused.endTimeButton.getText().toString());
		click(refused.findViewById(R.id.sg_ok));
		// Chapter two is added next, keeping the dialog's default end date.
		addSubGoal(plan, "Chapter two", null);
		ViewGroup rows = (ViewGroup) plan.findViewById(R.id.subgoaloperations);
		// One operation row per sub-goal, in the order the sub-goals were added.
		assertEquals(2, rows.getChildCount());
		assertTrue(drawnTexts(plan).containsAll(List.of("Write a book", "Chapter one", "Chapter two")));

		// Tapping the first bar edits that sub-goal.
		int barHeight = app.getResources().getDimensionPixelSize(R.dimen.plan_view_bar_height);
		// x 10 is near the left edge; y is the middle of the second band of bar height.
		MainScreenTest.tap(plan.findViewById(R.id.eventsview), 10, barHeight * 1.5f);
		GoalEditDialog edit = (GoalEditDialog) ShadowDialog.getLatestDialog();
		((TextView) edit.findViewById(R.id.sub_goal_title)).setText("Chapter 1");
		click(edit.findViewById(R.id.sg_ok));
		// Removing the second row drops that sub-goal.
		click(rows.getChildAt(1));
		// Confirming finishes the plan screen and leaves the goal and its sub-goals in the
		// application's hand-off fields.
		click(plan.findViewById(R.id.okbutton));
		assertTrue(plan.isFinishing());

		// Pause and resume bring the editor back after the plan screen, and on resume it reads
		// what the plan left behind.
		add.pause().resume();
		Host.idle();
		assertEquals("Write a book", ((TextView) editor.findViewById(R.id.point_title)).getText().toString());
		// The form keeps its single reminder row across the split.
		assertEquals(1, ((ViewGroup) editor.findViewById(R.id.reminder_container)).getChildCount());
		click(editor.findViewById(R.id.okbutton));
		assertTrue(editor.isFinishing());
		// Resuming the main screen merges the hand-off and reloads the list.
		main.pause().resume();
		Host.idle();

		DbHelper db = DbHelper.getInstance(app);
		// The editor's pending event carries the name that the store uses as the goal's key; the
		// sub-goals are loaded separately.
		Goal book = db.getGoal(editor.pendingEvent.getName());
		db.loadSubGoals(book);
		// The renamed Chapter 1 remains; the removed Chapter two was never stored.
		assertEquals(1, book.getChildren().size());
		Goal chapter = (Goal) book.getChildren().get(0);
		assertEquals("Chapter 1", chapter.getNote());

		// Edit mode: reopening shows the sub-goal; removing it deletes it on save.
		ActivityController<EventEditorActivity> edit2 = Robolectric.buildActivity(EventEditorActivity.class,
				EditorTest.update(app, book)).setup();
		Host.idle();
		// Edit mode: the editor is opened on the stored goal and split again.
		plan = split(edit2.get());
		rows = (ViewGroup) plan.findViewById(R.id.subgoaloperations);
		// The stored sub-goal comes back as the only row, labelled with its note.
		assertEquals(1, rows.getChildCount());
		assertEquals("Chapter 1", ((TextView) rows.getChildAt(0)).getText().toString());
		List<String> texts = drawnTexts(plan);
		assertTrue(texts.containsAll(List.of("Write a book", "Chapter 1")));
		// Only notes are drawn; the names that serve as store keys are not.
		assertFalse(texts.contains(book.getName()) || texts.contains(chapter.getName()));
		// Clicking the only row removes the sub-goal from the plan before it is confirmed.
		click(rows.getChildAt(0));
		click(plan.findViewById(R.id.okbutton));
		edit2.pause().resume();
		Host.idle();
		click(edit2.get().findViewById(R.id.okbutton));
		assertTrue(edit2.get().isFinishing());
		// Saving the goal deleted the removed sub-goal from the store.
		assertNull(db.getGoal(chapter.getName()));
	}

	@Test
	public void editedStoredSubGoalIsSavedAndHandedOverUnderItsGoal() {
		Application app = Host.start();
		Time now = EditorTest.now();
		DbHelper db = DbHelper.getInstance(app);
		// The goal and its child are stored together through insertGoal before the editor opens on
		// them.
		Goal book = new Goal();
		book.setNote("Write a book");
		book.setStartTime(day(now, 1, 8));
		book.setEndTime(day(now, 30, 8));
		Goal chapter = new Goal();
		chapter.setNote("Chapter one");
		chapter.setStartTime(day(now, 1, 9));
		chapter.setEndTime(day(now, 10, 20));
		book.addChild(chapter);
		db.insertGoal(book);
		ActivityController<EventEditorActivity> edit = Robolectric.buildActivity(EventEditorActivity.class,
				EditorTest.update(app, book)).setup();
		Host.idle();
		DecomposeEventActivity plan = split(edit.get());
		int barHeight = app.getResources().getDimensionPixelSize(R.dimen.plan_view_bar_height);
		// The tap lands on the stored sub-goal's bar and opens its edit dialog.
		MainScreenTest.tap(plan.findViewById(R.id.eventsview), 10, barHeight * 1.5f);
		GoalEditDialog dialog = (GoalEditDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.sub_goal_title)).setText("Chapter 1");
		click(dialog.findViewById(R.id.sg_ok));
		click(plan.findViewById(R.id.okbutton));
		// After confirming, the goal sits in the application's pendingEvent before the editor has
		// resumed.
		Goal handed = (Goal) ((EasyTrackApplication) app).pendingEvent;
		// The child handed over points back to that same goal object, not to a copy.
		assertSame(handed, ((Goal) handed.getChildren().get(0)).getParent());
		edit.pause().resume();
		Host.idle();
		click(edit.get().findViewById(R.id.okbutton));
		assertTrue(edit.get().isFinishing());
		// Saving the goal also wrote the edited sub-goal's note under its original name.
		assertEquals("Chapter 1", db.getGoal(chapter.getName()).getNote());
	}
}
