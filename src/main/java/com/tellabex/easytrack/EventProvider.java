/*
 * Takes reminder inserts from other components and turns them into database rows plus follow-up
 * signals. Insert handles two URIs: weather and SMS reminders are stored as event type 5. Each
 * then notifies content observers, asks the widgets to update and starts EasyTrackService so its
 * alarms are recomputed. Delete, update, query and getType only log or return 0 or null.
 */
package com.tellabex.easytrack;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.model.Reminder;
import com.tellabex.easytrack.widget.CalendarAppWidgetService;

import java.util.ArrayList;

public class EventProvider extends ContentProvider {
  private static final UriMatcher uriMatcher;

  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("com.tellabex.easytrack.eventprovider", "addreminder/weather", 1);
    uriMatcher.addURI("com.tellabex.easytrack.eventprovider", "addreminder/sms", 2);
    uriMatcher.addURI("com.tellabex.easytrack.eventprovider", "addactivity/", 3);
    uriMatcher.addURI("com.tellabex.easytrack.eventprovider", "removeactivity/", 5);
  }

  /**
   * Sends two widget signals: it starts CalendarAppWidgetService with command 2 and a URI whose
   * last segment is -1, then broadcasts the same action with command 1.
   */
  private void updateWidgets() {
    //Notify widget update.
    Intent widgetIntent = new Intent();
    widgetIntent.setClass(getContext(), CalendarAppWidgetService.class);
    widgetIntent.setAction("com.tellabex.easytrack.update_widget");
    Uri.Builder uriBuilder = Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
    ContentUris.appendId(uriBuilder, -1);
    widgetIntent.setData(uriBuilder.build());
    widgetIntent.putExtra("command", 2);
    widgetIntent.putExtra("data.awids", "");
    getContext().startService(widgetIntent);

    //Broadcast the widget update.
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.tellabex.easytrack.update_widget");
    broadcastIntent.putExtra("command", 1);
    getContext().sendBroadcast(broadcastIntent);
  }

  /**
   * The service maps this action to a message that reloads available reminders and sets alarms for
   * the earliest due ones.
   */
  private void requestReminderRefresh() {
    Intent requestRefreshIntent = new Intent();
    requestRefreshIntent.setClass(getContext(), EasyTrackService.class);
    requestRefreshIntent.setAction("com.tellabex.easytrack.action.refreshreminder");
    getContext().startService(requestRefreshIntent);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    Log.d("EasyTrack:EventProvider", "Event Provider delete:"+uri);
    switch (uriMatcher.match(uri)) {
      case 1:
        break;
    }

    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues contentValues) {
    // Only cases 1 and 2 fill and store this reminder; other matches leave it unused.
    Reminder reminder = new Reminder();
    Time triggerTime = null;
    Time currentTime;

    Log.d("EasyTrack:EventProvider", "Event Provider insert:"+uri);
    DbHelper dbHelper = DbHelper.getInstance(getContext());
    switch (uriMatcher.match(uri)) {
      case 1: //add weather reminder
        triggerTime = new Time();
        // A missing triggertime makes getAsLong return null, so longValue throws.
        triggerTime.set(contentValues.getAsLong("triggertime").longValue());
        String description = contentValues.getAsString("description");

        //delete all outdated weather reminder and the weather reminder with triggertime;
        reminder.setNote(description);
        reminder.setTriggerTime(triggerTime);
        reminder.setEventId("");
        // With type 5 and an empty event id, the service's notifyReminder uses the reminder id as
        // the event id.
        reminder.setEventType(5);
        reminder.setReminderOffset(0);
        reminder.setAlertType(1);
        Log.d("EasyTrack:EventProvider", "Try to insert weather reminder at:"+triggerTime);
        ArrayList weatherReminders = dbHelper.getWeatherReminders();
        Reminder r;
        // Cancels the alarm of every stored weather reminder. This works only because
        // createPendingIntent builds the same intent that refreshReminders passed to AlarmManager.
        if(weatherReminders.size() > 0) {
          AlarmManager alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
          for(int i = 0; i < weatherReminders.size(); i++) {
            r = (Reminder)weatherReminders.get(i);
            PendingIntent pi = r.createPendingIntent(getContext());
            alarmManager.cancel(pi);
          }
        }

        // The cutoff is yesterday at 23:59:59. Example: now Mar 10 14:00 gives Mar 9 23:59:59. On
        // the 1st, day 0 normalizes to the last day of the previous month.
        currentTime = new Time();
        currentTime.setToNow();
        currentTime.monthDay--;
        currentTime.hour = 23;
        currentTime.minute = 59;
        currentTime.second = 59;
        currentTime.normalize(false);
        // Serializes inserts on this provider, so two callers' delete-then-insert steps cannot
        // interleave. The refresh is requested after the row is written, so the service reads it.
        synchronized(this) {
          dbHelper.deleteWeatherRemindersBefore(currentTime);
          // Together with the insert, this leaves one weather reminder per trigger time from this
          // path.
          dbHelper.deleteWeatherReminderAt(triggerTime); //make sure trigger time is not duplicated.
          dbHelper.insertReminder(reminder);
          getContext().getContentResolver().notifyChange(uri, null);

          updateWidgets();
          requestReminderRefresh();
        }
        break;
      case 2: //add greeting sms reminder
        triggerTime = new Time();
        triggerTime.set(contentValues.getAsLong("triggertime").longValue());
        String text = contentValues.getAsString("description");
        String sender = contentValues.getAsString("sender");
        reminder.setNote(text);
        reminder.setTriggerTime(triggerTime);
        reminder.setEventId("");
        reminder.setEventType(5);
        reminder.setReminderOffset(0);
        reminder.setAlertType(2);
        Log.d("EasyTrack:EventProvider", "Try to insert sms reminder at:"+triggerTime);
        synchronized(this) {
          // Removes an earlier row matched by this trigger time and the sender, so repeating the
          // same request replaces the reminder instead of adding a second one.
          dbHelper.deleteReminderByTimeAndText(reminder.getTriggerTime(), sender);

          dbHelper.insertSmsReminder(reminder, sender);
          getContext().getContentResolver().notifyChange(uri, null);

          updateWidgets();
          requestReminderRefresh();
        }
        break;
      case 3: //add activity
        break;
      case 4:
        break;
    }

    // Every case returns null, so callers never get a URI for the new row.
    return null;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

    return null;
  }

  @Override
  public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
    Log.d("EasyTrack:EventProvider", "Event Provider update:"+uri);
    switch (uriMatcher.match(uri)) {
      case 1:
        break;
      case 2:
        break;
      case 3:
        break;
      case 4:
        break;
    }

    return 0;
  }
}
