package com.tellabex.easytrack;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.format.Time;
import android.util.Log;

import com.tellabex.easytrack.model.ActivityEvent;
import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.model.Event;
import com.tellabex.easytrack.model.Goal;
import com.tellabex.easytrack.model.Idea;
import com.tellabex.easytrack.model.Question;
import com.tellabex.easytrack.model.Reminder;

import java.util.ArrayList;

/**
 * Runs reminder work on one background worker thread: it arms alarms for the earliest due
 * reminders and posts the notification when one fires.
 */
public class EasyTrackService extends Service {

  /**
   * Handles the refresh, alert-notify and init requests on the worker thread.
   */
  private class ServiceMessageHandler extends Handler {
    public ServiceMessageHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      Bundle bundle = (Bundle) msg.obj;
      switch (msg.what) {
        case 101:
          refreshReminders();
          break;
        case 102:
          // Alert intents carry the event type and event id of the reminder being notified.
          int eventType = bundle.getInt("data.eventtype");
          String eventName = bundle.getString("data.eventid");
          notifyReminder(bundle.getString("reminderid"), eventType, eventName);
          // Each armed alarm fires once, so after notifying, the next earliest batch must be armed
          // again.
          refreshReminders();
          break;
        case 103:
          refreshReminders();
          break;
        default:
          Log.e("EasyTrack:EasyTrackService", "Message type not support:"+msg.what);
          break;
      }
      // Stops only if arg1 is still the newest start id, so a command queued after this one keeps
      // the service alive.
      stopSelf(msg.arg1);
    }
  }
  
  private ReminderCallback binder = new ReminderCallback(this);
  private Looper workerLooper = null;
  private com.tellabex.easytrack.ServiceMessageHandler workerHandler;
  boolean initialized = false;
  
  /**
   * Calculate the nearest occurrence of reminder according to
   * source trigger time and repeat type.
   * @param source the trigger time to start from
   * @param repeatType the repeat type of the reminder
   * @param currentTime the current time
   * @return the next trigger time
   */
  private Time nextOccurrence(Time source, int repeatType, Time currentTime) {
    // Works on a copy, so the source time is never changed. A source still in the future comes
    // back unadvanced.
    Time result = new Time(source);
    if(result.after(currentTime)) {
      return result; // Already in the future, nothing to advance.
    }
    
    switch(repeatType) {
      case 1:
        // Daily: today at the source's clock time, or tomorrow if that has passed. Example: source
        // Mar 1 08:00 and now Mar 10 09:00 give Mar 10 08:00, then Mar 11 08:00. normalize(true)
        // keeps the clock time across a change to or from summer time.
        result.year = currentTime.year;
        result.month = currentTime.month;
        result.monthDay = currentTime.monthDay;
        result.normalize(true);

        if(!result.after(currentTime)) {
          result.monthDay++;
          result.normalize(true);
        }
        break;
      case 2:
        // Adds the weekday gap from now to the source (0 to 6 days) to today's date, then one
        // more week if the result is still not after now.
        int daySpanDiff = currentTime.weekDay;
        daySpanDiff = result.weekDay - daySpanDiff;
        daySpanDiff = daySpanDiff < 0 ? daySpanDiff + 7 : daySpanDiff;
        result.year = currentTime.year;
        result.month = currentTime.month;
        result.monthDay = currentTime.monthDay + daySpanDiff;
        result.normalize(true);
        
        if(!result.after(currentTime)) {
          result.monthDay += 7;
          result.normalize(true);
        }
        break;
      case 3:
        int currentDaySpan = currentTime.weekDay;
        int previousDaySpan = result.weekDay;
        int toAdd = 0;
        toAdd = previousDaySpan - currentDaySpan;
        toAdd = toAdd < 0 ? toAdd + 7 : toAdd;
        
        // Whole days between the source's date and today's. When the day the weekday gap reaches
        // lies in the week between two occurrences, one extra week is added.
        long spanDay = Time.getJulianDay(currentTime.toMillis(false), currentTime.gmtoff)
            - Time.getJulianDay(result.toMillis(false), result.gmtoff);
        if((spanDay + toAdd) % 14 != 0)
          toAdd += 7;
        result.year = currentTime.year;
        result.month = currentTime.month;
        result.monthDay = currentTime.monthDay + toAdd;
        result.normalize(true);
        
        if(!result.after(currentTime)) {
          result.monthDay += 14;
          result.normalize(true);
        }
        break;
      case 4:
        // The same weekday in the same week of the following month, at the source's time of day;
        // Util steps the months and skips one without that fifth weekday.
        result = Util.nextRepeatTime(4, result, result);
        break;
      case 5:
        // Every month has a day 1 to 28, so a plain month step cannot overflow. A later day would
        // be rolled by normalize into the month after.
        if(result.monthDay < 29) { //only when the month day < 29, we can simply add a month.
          result.month++;
          result.normalize(true);
          break;
        }

        Time newTime = new Time(result);
        int startMonth = newTime.month;
        int startYear = newTime.year;
        // Skips months that Util.daysInMonth reports as shorter than the source day, so the day of
        // month is kept rather than clamped. Months are 0-based, so month 12 is January.
        while(true) {
            int curMonth = newTime.month + 1;
            int curYear = newTime.year;
            if(curMonth > 11) {
                curMonth = curMonth - 12;
                curYear++;
            }

            int daysInCurM = Util.daysInMonth(curYear, curMonth);
            if(daysInCurM < result.monthDay) {
                newTime.year = curYear;
                newTime.month = curMonth;
                continue;
            }
            else {
                newTime.year = curYear;
                newTime.month = curMonth;
                newTime.monthDay = result.monthDay;
                newTime.hour = result.hour;
                newTime.minute = result.minute;
                newTime.second = result.second;
                newTime.normalize(true);
                result = newTime;
                break;
            }
        }
        break;
      case 6:
        // Time months are 0-based, so this is Feb 29. It jumps four years to the next Feb 29 in
        // the usual leap cycle.
        if(result.month == 1 && result.monthDay == 29)
          result.year += 4;
        else {
          result.year++;
          result.normalize(true);
        }
        break;
      case 7:
        // Today at the source's clock time, or the next day if that has passed. Saturday and
        // Sunday move on to Monday.
        result.year = currentTime.year;
        result.month = currentTime.month;
        result.monthDay = currentTime.monthDay;
        result.normalize(true);

        if(!result.after(currentTime)) {
          result.monthDay++;
          result.normalize(true);
        }
        if(result.weekDay == Time.SATURDAY || result.weekDay == Time.SUNDAY) {
          result.monthDay += result.weekDay == Time.SATURDAY ? 2 : 1;
          result.normalize(true);
        }
        break;
    }
    
    return result;
  }
  
  
  /**
   * Select when the reminders will be triggered next time.
   * Several reminders may be selected to be reminded at the same time.
   * @param reminders The total available reminders.
   * @return the reminders that should be applied with alarm at that time.
   */
  private ArrayList selectDueReminders(ArrayList reminders) {
    // Returns every reminder that shares the single earliest time strictly after now. Null or
    // empty input gives an empty list. Times not after now are dropped.
    ArrayList<Reminder> results = new ArrayList<Reminder>();

    if(reminders == null || reminders.size() == 0)
      return results;

    Time currentTime = new Time();
    currentTime.setToNow();

    Time earliestAlertTime = null;
    Reminder choosed = null;

    for(int i = 0; i < reminders.size(); i++) {
      Reminder reminder = (Reminder)reminders.get(i);

      Time nextRemindTime;
      if(reminder.getRepeat() == 0) {
        nextRemindTime = reminder.getTriggerTime();
      }
      else {
        nextRemindTime = nextOccurrence(reminder.getTriggerTime(), reminder.getRepeat(), currentTime);
        // A step may still be at or before now, so it is repeated until the time is after now.
        while(!nextRemindTime.after(currentTime)) { //advance until it is in the future
          nextRemindTime = nextOccurrence(nextRemindTime, reminder.getRepeat(), currentTime);
        }
      }

      if(nextRemindTime.after(currentTime)) {
        if(choosed == null) { //first reminder alarm
          choosed = reminder;
          // Overwrites the reminder's own trigger time. refreshReminders reads it back to set the
          // alarm.
          choosed.setTriggerTime(nextRemindTime);
          earliestAlertTime = nextRemindTime;
          results.add(choosed);
        }
        else { //compare remind time with first one, if earlier, clear results and add to results, if later, drop it;
          // A strictly earlier time replaces the whole batch collected so far.
          if(nextRemindTime.before(earliestAlertTime)) {
            earliestAlertTime = nextRemindTime;
            results.clear();
            choosed = reminder;
            choosed.setTriggerTime(earliestAlertTime);
            results.add(choosed);
          }
          else if(nextRemindTime.toMillis(false) == earliestAlertTime.toMillis(false)) { //same
            choosed = reminder;
            choosed.setTriggerTime(earliestAlertTime);
            results.add(choosed);
          }
        }
      }
    }

    return results;
  }
  
  /**
   * Refresh the reminders maintained in alarm manager with current available reminders in database.
   */
  final void refreshReminders() {
    // Only the earliest batch is armed. The alert path calls this again to arm the next one.
    DbHelper dbHelper = DbHelper.getInstance(this);
    ArrayList allReminders = dbHelper.getAvailableReminders();
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    Reminder oneReminder = null;

    Log.d("EasyTrack:EasyTrackService", "Refresh reminders, totally: "+allReminders.size());
    ArrayList dueReminders = selectDueReminders(allReminders);

    Log.d("EasyTrack:EasyTrackService", "Need set "+dueReminders.size()+" reminders");
    for(int i = 0; i < dueReminders.size(); i++) {
      oneReminder = (Reminder)dueReminders.get(i);
      Log.d("EasyTrack:EasyTrackService", "Set alarm:"+oneReminder.getTriggerTime().toString()+"   "+oneReminder.getNote());
      PendingIntent pi = oneReminder.createPendingIntent(this);
      // An alarm set with a PendingIntent equal to an existing one replaces that alarm.
      alarmManager.set(AlarmManager.RTC_WAKEUP, oneReminder.getTriggerTime().toMillis(false), pi);
    }
  }
  
  /**
   * Notify a reminder to remind user about an event, generate a notification for the reminder.
   * @param id the reminder id to be notified.
   * @param eventType reminder event type
   * @param eventId reminder eventid
   */
  void notifyReminder(String id, int eventType, String eventId) {
    DbHelper dbHelper = DbHelper.getInstance(this);
    // Type 5 reminders stored with an empty event id are events themselves, so the reminder id is
    // used to look them up.
    if(eventType == 5 && eventId.equals("")) {
      eventId = id;
    }
    
    Event event = dbHelper.getEventByType(eventType, eventId);
    if(event == null) {
      Log.e("EasyTrack:EasyTrackService", "NOT find an event by reminder id "+id);
      return;
    }

    Log.d("EasyTrack:EasyTrackService", "Find an event"+event.getNote()+" by reminder id "+id);


    Notification notification = null;
    // The path holds the type and event id, and the trigger millis are appended, so each
    // occurrence gets distinct intent data.
    Uri.Builder uriBuilder = Uri.parse("content://com.tellabex.easytrack/calendar_alerts/"+eventType+"/"+eventId).buildUpon();
    switch(eventType) {
      case 1:
        ActivityEvent activity = (ActivityEvent)event;
        ArrayList reminders = activity.getReminders();
        Reminder reminder = null;
        // The scan does not stop at a match, so among duplicate names the last one wins.
        for(int i = 0; i < reminders.size(); i++) {
          Reminder r = (Reminder)reminders.get(i);
          if(r.getName().equals(id)) {
            reminder = r;
          }
        }
        if(reminder == null) {
          Log.e("EasyTrack:EasyTrackService", "ERROR: not find a reminder in the activity that is found by this reminder id");
          return;
        }
        notification = new Notification(R.drawable.activity_n, event.getNote(), reminder.getTriggerTime().toMillis(false));
        ContentUris.appendId(uriBuilder, reminder.getTriggerTime().toMillis(false));
        break;
      case 2:
        Goal goal = (Goal)event;
        ArrayList reminders1 = goal.getReminders();
        Reminder reminder1 = null;
        for(int i = 0; i < reminders1.size(); i++) {
          Reminder r = (Reminder)reminders1.get(i);
          if(r.getName().equals(id)) {
            reminder1 = r;
          }
        }
        if(reminder1 == null) {
          Log.e("EasyTrack:EasyTrackService", "ERROR: not find a reminder in the goal that is found by this reminder id");
          return;
        }
        notification = new Notification(R.drawable.goal_n, event.getNote(), reminder1.getTriggerTime().toMillis(false));
        ContentUris.appendId(uriBuilder, reminder1.getTriggerTime().toMillis(false));
        break;
      case 3:
        Idea idea = (Idea)event;
        notification = new Notification(R.drawable.idea_n, event.getNote(), idea.getReminder().getTriggerTime().toMillis(false));
        ContentUris.appendId(uriBuilder, idea.getReminder().getTriggerTime().toMillis(false));
        break;
      case 4:
        Question question = (Question)event;
        notification = new Notification(R.drawable.question_n, event.getNote(), question.getReminder().getTriggerTime().toMillis(false));
        ContentUris.appendId(uriBuilder, question.getReminder().getTriggerTime().toMillis(false));
        break;
      case 5:
        Reminder r = (Reminder)event;
        notification = new Notification(R.drawable.reminder_n, event.getNote(), r.getTriggerTime().toMillis(false));
        ContentUris.appendId(uriBuilder, r.getTriggerTime().toMillis(false));
        break;
    }

    Log.d("EasyTrack:EasyTrackService", "NotifyReminder: notification tag is "+id);
    Intent notificationIntent = new Intent();
    notificationIntent.setClass(this, EventEditorActivity.class);
    notificationIntent.setAction("com.tellabex.easytrack.updatereminder");
    notificationIntent.setData(uriBuilder.build());
    notificationIntent.putExtra("reminderid", id);
    notificationIntent.putExtra("notificationtag", id);
    notificationIntent.putExtra("data.eventtype", event.getType());
    notificationIntent.putExtra("data.eventid", event.getName());

    // Request code 0 is shared, so PendingIntents differ only through the intent data. ONE_SHOT
    // lets this one be used once.
    PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Stays null for event types other than 1 to 5, and then nothing is shown.
    if(notification != null) {
      Log.d("EasyTrack:EasyTrackService", "Go to show the notification:"+event.getNote());
      Log.d("EasyTrack:EasyTrackService", "Notification intent URI:"+uriBuilder.build().toString());
      // Ongoing and no-clear: the user cannot dismiss it, so it stays until cancelled by tag and
      // id.
      notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
      notification.ledARGB = Color.BLUE;
      notification.ledOnMS = 5000;
      notification.defaults = Notification.DEFAULT_ALL;
      notification.setLatestEventInfo(this, event.getNote(), null, pi);
      // Tag is the reminder id and id is fixed at 1001, so a later alert for the same reminder
      // replaces this one.
      nm.notify(id, 1001, notification);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    initialized = false;
    // Create the worker thread.
    HandlerThread worker = new HandlerThread("easytrack.service.workingthread", Process.THREAD_PRIORITY_BACKGROUND);
    worker.start();

    workerLooper = worker.getLooper();
    workerHandler = new com.tellabex.easytrack.ServiceMessageHandler(this, workerLooper);
  }

  @Override
  public void onDestroy() {
    DbHelper.getInstance(this).close();
    // Quitting the looper ends the worker thread. Messages still queued are not handled.
    if(workerLooper != null)
      workerLooper.quit();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d("EasyTrack:EasyTrackService", "onStartCoommand "+intent.toString());
    if(intent != null) {
      String action = intent.getAction();
      Log.d("EasyTrack:EasyTrackService", "onStartCoommand " + action);
      Message msg = null;
      if ("com.tellabex.easytrack.action.refreshreminder".equals(action)) {
        msg = workerHandler.obtainMessage();
        msg.what = 101;
        // Carries the start id; the alert path stops the service with it once handled.
        msg.arg1 = startId;
        msg.obj = intent.getExtras();
      } else if("com.tellabex.easytrack.action.alternotify".equals(action)) {
        msg = workerHandler.obtainMessage();
        msg.what = 102;
        msg.arg1 = startId;
        msg.obj = intent.getExtras();
      } else if("com.tellabex.easytrack.action.init".equals(action)) {
        msg = workerHandler.obtainMessage();
        msg.what = 103;
        msg.arg1 = startId;
        msg.obj = intent.getExtras();
      }

      if(msg != null)
        workerHandler.sendMessage(msg);
    }

    // If the process dies before stopSelf for this start id, the intent is delivered again, so a
    // refresh or alert is not lost.
    return START_REDELIVER_INTENT;
  }
}
