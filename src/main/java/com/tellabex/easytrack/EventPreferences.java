/*
 * Keeps two settings in the private "easytrack" shared preferences: the chosen event type code and
 * whether to ask the user for a type. The stored code is turned into a category through
 * Event.getCategory. Each call opens the preferences again, so nothing is cached here.
 */
package com.tellabex.easytrack;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellabex.easytrack.model.CategoryOption;
import com.tellabex.easytrack.model.Event;

/**
 * Stores all values in the "easytrack" preferences file in private mode.
 */
public class EventPreferences {
	private Context context;

	public EventPreferences(Context context_) {
		context = context_;
	}

	private void saveInt(String key, int value) {
		SharedPreferences prefs = context.getSharedPreferences(
				"easytrack", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		// commit writes synchronously and returns only when the value is saved.
		editor.commit();
	}

	private void saveBoolean(String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(
				"easytrack", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	private int getEventType() {
		SharedPreferences prefs = context.getSharedPreferences(
				"easytrack", Context.MODE_PRIVATE);
		// Without a saved value the type code is 5.
		return prefs.getInt("event_type", 5);
	}

	public CategoryOption getCurrentEvent() {
		return Event.getCategory(context, getEventType());
	}

	public void setEventType(int eventType) {
		saveInt("event_type", eventType);
	}

	public void setPromptEventType(boolean promptEventType) {
		saveBoolean("prompt_event_type",
				promptEventType);
	}
		
	public boolean shouldPromptEventType() {
		SharedPreferences prefs = context.getSharedPreferences(
				"easytrack", Context.MODE_PRIVATE);
		// Defaults to true, so the prompt shows until it is set to false.
		return prefs.getBoolean(
				"prompt_event_type", true);
	}

}
