/*
 * Reloads all events from the event database and the current weather rows from the widget
 * provider's content URI on a background thread. Events are sorted and their links loaded. Each
 * weather row becomes an EventRecord whose fields are reused to hold the city, temperatures,
 * description, times and wind. Message 1 then tells the refresh handler to push both lists into
 * the views.
 */
package com.tellabex.easytrack;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;

import com.tellabex.easytrack.model.EventRecord;
import com.tellabex.easytrack.widget.AgendaAppWidgetProvider;

import java.util.Collections;

class LoadWeatherTask extends AsyncTask {

	final EasyTrackActivity activity;
	LoadWeatherTask(EasyTrackActivity activity) {
		super();
		this.activity = activity;
	}

	private Void loadWeatherData(Void... params) {
			if (activity.events != null) {
				// The old list is emptied before it is replaced by the list the database returns.
				activity.events.clear();
			}

			Cursor srcCursor = null;
			activity.events = activity.eventDatabase.getAllEvents();
			if (activity.events != null) {
				// The list is sorted only when the database returned one; loadLinks below still
				// receives it as returned.
				Collections.sort(activity.events);
			}
			try {
				// This is a 10 ms pause; an interruption is only printed and loading continues.
				Thread.sleep(10);				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			activity.eventDatabase.loadLinks(activity.events);
			// Load the current weather records.
            ContentResolver cr = activity.getContentResolver();
            srcCursor = cr.query(AgendaAppWidgetProvider.currentWeatherUri, null, null /* selection */, 
            		null /* Selection args */, null /* sort order */);
            // Weather records are replaced only when the query returned at least one row;
            // otherwise the previous records stay, and the cursor is closed if one came back.
            if (srcCursor != null && srcCursor.getCount() > 0) {
            	srcCursor.moveToFirst();

            	activity.weatherRecords.clear();

    			int descIdx = srcCursor.getColumnIndex("description");
    			int highIdx = srcCursor.getColumnIndex("high");
    			int lowIdx = srcCursor.getColumnIndex("low");
    			int cityIdx = srcCursor.getColumnIndex("city_id");
    			int startIdx = srcCursor.getColumnIndex("start_time");
    			int endIdx = srcCursor.getColumnIndex("end_time");
    			int windIdx = srcCursor.getColumnIndex("wind");
    			// The city id is read once from the first row and its name is looked up once, so
    			// every record gets that same city.
    			String city = srcCursor.getString(cityIdx);
    			String cityName = activity.queryCityName(cr, city);
                do {
            		try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					EventRecord event = new EventRecord();

					event.description = cityName;
					event.title = city;
					String ht = srcCursor.getString(highIdx);
					String lt = srcCursor.getString(lowIdx);
		            Log.d("EasyTrack:EasyTrackActivity", "ht =" + ht + " lt=" + lt);
					event.repeatText = srcCursor.getString(descIdx);
					// A missing value or the literal text "null" becomes an empty string, so the
					// text null is not stored as a temperature.
					event.location = (ht != null && !"null".equals(ht)) ? ht : "";
					event.category = (lt != null && !"null".equals(lt)) ? lt : "";
			        String timeString = srcCursor.getString(startIdx);
			        if (timeString != null && timeString.length() > 1) {
			        	Time st = new Time();
				        // The first character of the start time is skipped before parsing, while
				        // the end time is parsed whole. A string of length 0 or 1 leaves the time
				        // null.
				        st.parse(timeString.substring(1));
				        st.normalize(false);
				        event.startTime = st;
				    } else {
				    	event.startTime = null;
				    }
			        timeString = srcCursor.getString(endIdx);
			        if (timeString != null && timeString.length() > 1) {
			        	Time et = new Time();
				        et.parse(timeString);
				        et.normalize(false);
				        event.endTime = et;
			        } else {
			        	event.endTime = null;
			        }
					// The wind text is kept in resultText, and the record is appended in cursor
					// order.
					event.resultText = srcCursor.getString(windIdx);
					activity.weatherRecords.add(event);
				} while (srcCursor.moveToNext());
		            
				srcCursor.close();
            } else if (srcCursor != null) {
            	srcCursor.close();
            }
            // This is sent whether or not weather rows were found, so the events still refresh
            // when the weather query is empty.
            activity.refreshHandler.sendEmptyMessage(1);
            Log.d("EasyTrack:EasyTrackActivity", "Send empty msg MSG_DATA_REFRESHED");
            return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return loadWeatherData();
	}

}
