package com.tellabex.easytrack;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.widget.SimpleCursorAdapter;

/**
 * The event list's cursor adapter: one row per event with its title (the title column holds the
 * event's note).
 */
class EventCursorAdapter extends SimpleCursorAdapter {

	EventCursorAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1, null, new String[] { "title" },
				new int[] { android.R.id.text1 }, 0);
	}

	/**
	 * The event query names its key column id, while a cursor adapter looks for _id.
	 */
	@Override
	public Cursor swapCursor(Cursor c) {
		return super.swapCursor(c == null ? null : new CursorWrapper(c) {
			@Override
			public int getColumnIndexOrThrow(String name) {
				return super.getColumnIndexOrThrow("_id".equals(name) ? "id" : name);
			}
		});
	}
}
