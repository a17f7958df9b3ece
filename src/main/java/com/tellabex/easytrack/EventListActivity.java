/*
 * Shows the events of a time range passed in by the launching intent. onCreate builds the view,
 * database helper, handler and adapter, then starts LoadEventsTask for that range, and onDestroy
 * closes the cursor held in the cursor field if one is set.
 */
package com.tellabex.easytrack;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.ListView;

import com.tellabex.easytrack.model.DbHelper;

public class EventListActivity extends Activity {
  private final int eventKind = 1;

  DbHelper database = null;
  Cursor cursor = null;
  EventsHandler eventsHandler;
  ListView eventListView = null;
  EventCursorAdapter listAdapter;

  
  @Override
  protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    this.setContentView(R.layout.event_list);
    
    database = DbHelper.getInstance(this);
    eventsHandler = new EventsHandler(this);
    eventListView = (ListView) findViewById(R.id.event_list);
    listAdapter = new EventCursorAdapter(this);
    
    // An absent extra reads as -1, and loading starts only when both ends are given, so an intent
    // missing either one leaves the list unloaded.
    long calendarStartMillis = getIntent().getLongExtra("DATA_START_TIME", -1);
    long calendarEndMillis = getIntent().getLongExtra("DATA_END_TIME", -1);
    if (calendarStartMillis != -1 && calendarEndMillis != -1) {
        Time start = new Time(); start.set(calendarStartMillis);
        Time end = new Time(); end.set(calendarEndMillis);
        new LoadEventsTask(this, start, end).execute(new Void[]{});
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (cursor != null) {
      cursor.close();
    }
  }
}
