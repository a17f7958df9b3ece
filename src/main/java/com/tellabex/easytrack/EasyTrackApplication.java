package com.tellabex.easytrack;

import android.app.Application;

import com.tellabex.easytrack.model.Event;

/**
 * Carries the hand-off between screens. An editor, or the decomposition screen on confirm, leaves
 * the event it produced in pendingEvent and the ids of goals to remove in subGoalIds; the editor
 * reads them back on return from decomposition and the main screen merges them (null ids: the
 * event is added or replaced, ids given: it is dropped). refreshNeeded asks the main screen to
 * reload. eventToDecompose is the goal handed to the decomposition screen.
 */
public class EasyTrackApplication extends Application {
	Event pendingEvent = null;
	String[] subGoalIds = null;
	boolean refreshNeeded = false;
	Event eventToDecompose = null;
}
