/*
 * Keeps one CalendarLayoutParams per calendar widget, keyed by widget id, and carries out the
 * numbered commands that arrive as update_widget intents. onStartCommand hands the command extra
 * to doCommand. Command 1 redraws all widgets, a list of widgets, or one clicked widget; 2 reloads
 * all events from DbHelper and redraws all; 3 forgets deleted widgets; 4 and 5 move a widget one
 * month back or forward; 6 redraws a widget and opens the event editor for the chosen day. The
 * drawing is done by a new WidgetUpdateThread started for each request and given this service.
 * onCreate seeds a state for every widget the system already has, and onDestroy clears them.
 */
package com.tellabex.easytrack.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import com.tellabex.easytrack.EventEditorActivity;
import com.tellabex.easytrack.R;
import com.tellabex.easytrack.model.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Handles the commands sent to the calendar widgets and keeps the state of each widget.
 */
public class CalendarAppWidgetService extends Service {
    static final int colorLightGray = Color.rgb(222, 222, 222);
    static final int colorPink = Color.rgb(255, 222, 222);
    static final int colorBlack = Color.rgb(0, 0, 0);
    static final int colorRed = Color.rgb(255, 0, 0);
    /**
     * Application context, set in onCreate and used to reach DbHelper.
     */
    Context context;
    /**
     * holds the layout params for each AppWidget.
     */
    HashMap<Integer, CalendarLayoutParams> widgetStates;
    boolean dataLoaded = false;
    /**
     * Events from the last command 2. The previous list is emptied before it is replaced.
     */
    ArrayList events = null;
    boolean paused = false;
    /**
     * Started in onCreate and interrupted in onDestroy.
     */
    private CalendarLoaderThread loaderThread;

    @Override
    public IBinder onBind(Intent arg0) {
        // This is a started-only service, so binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("EasyTrack:CalendarAppWidgetService", "onCreate");
        dataLoaded = false;
        context = this.getApplicationContext();
        loaderThread = new CalendarLoaderThread(this);
        loaderThread.start();

        // Initialize widgetId to its layout params mapping
        widgetStates = new HashMap<Integer, CalendarLayoutParams>();
        // Seeds a state for each existing widget, so paging commands after the service restarts
        // find an entry.
        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        int[] ids = awm.getAppWidgetIds(new ComponentName(this,
                CalendarAppWidgetProvider.class));
        for (int id : ids) {
            CalendarLayoutParams state = createWidgetState(id);
            widgetStates.put(id, state);
        }

        super.onCreate();
    }

    /**
     * Create layout for a new widget before anything has loaded
     *
     * @param appWidgetId the id of the widget
     * @return the initial state, showing the current month
     */
    CalendarLayoutParams createWidgetState(int appWidgetId) {
        CalendarLayoutParams layoutParams = new CalendarLayoutParams(this);
        Time now = new Time();
        now.setToNow();
        layoutParams.widgetId = appWidgetId;
        // The -1 values for leadingDays and selectedDay match what paging resets them to. layoutId
        // stays -1 until the first paging command sets the calendar layout.
        layoutParams.layoutId = -1;
        layoutParams.leadingDays = -1;
        layoutParams.year = now.year;
        layoutParams.month = now.month;
        layoutParams.selectedDay = -1;
        return layoutParams;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("EasyTrack:CalendarAppWidgetService", "onStartCommand:"
                + intent);
        // A null intent comes from the system restarting a sticky service, and nothing is done for
        // it.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        } else {
            if ("com.tellabex.easytrack.update_widget".equals(intent
                    .getAction())) {
                int command = intent.getIntExtra("command", -1);
                doCommand(command, intent);
            }
            // START_STICKY is returned for every non-null intent, whatever its action.
            return START_STICKY;
        }
    }

    /**
     * Command numbers outside 1 to 6 fall through the switch and do nothing.
     */
    private void doCommand(int command, Intent intent) {
        Log.d("EasyTrack:CalendarAppWidgetService", "Do command:"
                + command + " intent=" + intent);
        // While paused is true, every command is dropped, not queued.
        if (paused) {
            return;
        }

        String awids = "";
        switch (command) {
            case 1: {
                awids = intent.getStringExtra("data.awids");
                boolean isClick = intent.getBooleanExtra("data.isclick", false);
                // The refresh flag is set whenever data.refreshtime holds any value other than -1;
                // the provider puts 1 there.
                boolean refresh = intent.getIntExtra("data.refreshtime", -1) != -1;
                Log.d("EasyTrack:CalendarAppWidgetService",
                        "doCommand: CMD_UPD_WIDGET, ids=" + awids);
                // There are three routes. A click redraws the single widget named by data.awid; an
                // empty or missing list redraws all widgets; otherwise the list is parsed.
                if (awids == null || awids.length() == 0 || isClick) {
                    if (!isClick) {
                        updateAllUI(intent, refresh);
                    } else {
                        int[] widgetIds = new int[1];
                        widgetIds[0] = intent.getIntExtra("data.awid", -1);
                        Log.d("EasyTrack:CalendarAppWidgetService",
                                "Get Clicked id:" + widgetIds[0]);
                        updateUIByIds(widgetIds, intent, refresh);
                    }
                } else {
                    // The list starts with a comma, so ",4,9" becomes "4,9" and then the ids 4 and
                    // 9.
                    awids = awids.substring(1);
                    StringTokenizer st = new StringTokenizer(awids, ",");
                    int widgetIds[] = new int[st.countTokens()];
                    for (int i = 0; i < widgetIds.length; i++) {
                        widgetIds[i] = Integer.parseInt(st.nextToken());
                    }
                    updateUIByIds(widgetIds, intent, refresh);
                }
                break;
            }
            case 2:
                Log.d("EasyTrack:CalendarAppWidgetService",
                        "doCommand: CMD_UPD_DATA");
                if (events != null)
                    events.clear();
                // The reload runs on the thread that called onStartCommand, before the redraw
                // thread is started.
                events = DbHelper.getInstance(context).getAllEvents();
                dataLoaded = true;
                updateAllUI(intent, false);
                break;
            case 3: {
                Log.d("EasyTrack:CalendarAppWidgetService",
                        "doCommand: CMD_DELETE");
                awids = intent.getStringExtra("data.awids");
                Log.d("EasyTrack:CalendarAppWidgetService",
                        "doCommand: CMD_DELETE, ids=" + awids);
                // Command 3 with no ids only logs a warning and changes nothing.
                if (awids == null || awids.length() == 0) {
                    Log.w("EasyTrack:CalendarAppWidgetService",
                            "doCommand: CMD_DELETE, no ids, return");
                } else {
                    awids = awids.substring(1);
                    StringTokenizer st = new StringTokenizer(awids, ",");
                    int widgetIds[] = new int[st.countTokens()];
                    for (int i = 0; i < widgetIds.length; i++) {
                        widgetIds[i] = Integer.parseInt(st.nextToken());
                    }
                    removeWidgets(widgetIds);
                }
                break;
            }
            case 4: {
                Log.d("EasyTrack:CalendarAppWidgetService",
                        "doCommand: CMD_PREVIOUS");
                int awid = intent.getIntExtra("data.awid", -1);
                if (awid == -1) {
                    Log.w("EasyTrack:CalendarAppWidgetService",
                            "awid is null when doing CMD_PREVIOUS");
                    break;
                }
                if (widgetStates == null) {
                    Log.w("EasyTrack:CalendarAppWidgetService",
                            "widgetStates is null when doing CMD_PREVIOUS");
                    break;
                }
                CalendarLayoutParams state = widgetStates.get(awid);
                if (state == null) {
                    Log.w("EasyTrack:CalendarAppWidgetService",
                            "state is null when doing CMD_PREVIOUS");
                    break;
                }
                // normalize carries month overflow into the year: month 0 minus one becomes month
                // 11 of the previous year.
                Time t = new Time();
                t.year = state.year;
                t.month = state.month - 1;
                t.monthDay = 1;
                t.allDay = true;
                t.normalize(false);
                // Paging resets the layout to the calendar layout and clears the selected day and
                // leading days to -1.
                state.layoutId = R.layout.calendar_widget;
                state.month = t.month;
                state.selectedDay = -1;
                state.leadingDays = -1;
                state.year = t.year;
                // data.awid names a known widget here, so updateUIByIds redraws only this widget.
                updateUIByIds(new int[]{awid}, intent, false);
                break;
            }
            case 5: {
                Log.d("EasyTrack:CalendarAppWidgetService",
                        "doCommand: CMD_NEXT");
                int nextawid = intent.getIntExtra("data.awid", -1);
                if (nextawid == -1) {
                    Log.w("EasyTrack:CalendarAppWidgetService",
                            "awid is null when doing CMD_NEXT");
                    break;
                }
                if (widgetStates == null) {
                    Log.w("EasyTrack:CalendarAppWidgetService",
                            "widgetStates is null when doing CMD_NEXT");
                    break;
                }
                CalendarLayoutParams state = widgetStates.get(nextawid);
                if (state == null) {
                    Log.w("EasyTrack:CalendarAppWidgetService",
                            "state is null when doing CMD_NEXT");
                    break;
                }
                Time t = new Time();
                t.year = state.year;
                // Month 11 plus one normalizes to month 0 of the next year.
                t.month = state.month + 1;
                t.monthDay = 1;
                t.allDay = true;
                t.normalize(false);
                state.layoutId = R.layout.calendar_widget;
                state.month = t.month;
                state.selectedDay = -1;
                state.leadingDays = -1;
                state.year = t.year;
                updateUIByIds(new int[]{nextawid}, intent, false);
                break;
            }
            case 6: {
                Log.d("EasyTrack:CalendarAppWidgetService",
                        "doCommand: CMD_ADD");
                int awid = intent.getIntExtra("data.awid", -1);
                if (awid == -1) {
                    Log.w("EasyTrack:CalendarAppWidgetService",
                            "awid is null when doing CMD_PREVIOUS");
                    break;
                }
                if (widgetStates == null) {
                    Log.w("EasyTrack:CalendarAppWidgetService",
                            "widgetStates is null when doing CMD_PREVIOUS");
                    break;
                }
                CalendarLayoutParams state = widgetStates.get(awid);
                if (state == null) {
                    Log.w("EasyTrack:CalendarAppWidgetService",
                            "state is null when doing CMD_PREVIOUS");
                    break;
                }
                Log.d("EasyTrack:CalendarAppWidgetService", "CM_ADD: get Clicked id:" + awid);
                // The widget is redrawn before the editor opens.
                updateUIByIds(new int[]{awid}, intent, false);
                // The day comes from the intent. If data.selectedday is missing, -1 goes to
                // normalize, which counts back from the 1st into the previous month.
                int selectedDate = intent.getIntExtra("data.selectedday", -1);
                Time t = new Time();
                t.year = state.year;
                t.month = state.month;
                t.monthDay = selectedDate;
                t.normalize(false);
                Intent selectIntent = new Intent();
                selectIntent.setClass(this, EventEditorActivity.class);
                selectIntent.setAction("com.tellabex.easytrack.addevent");
                // The chosen day is sent to the editor in milliseconds.
                selectIntent.putExtra("data.createtime", t.toMillis(false));
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                selectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(selectIntent);
                break;
            }
        }
    }

    /**
     * Starts a thread that redraws all widgets.
     *
     * @param intent the command intent
     * @param force  whether the refresh was requested
     */
    private void updateAllUI(Intent intent, boolean force) {
        Log.d("EasyTrack:CalendarAppWidgetService", "updateAllUI");
        // Passes null ids and forwards force; no click state is set on this thread.
        WidgetUpdateThread wut = new WidgetUpdateThread(this, null, force);
        wut.start();
    }

    /**
     * @param widgetIds the ids of the widget
     */
    private void removeWidgets(int[] widgetIds) {
        // Ids that have no state are simply ignored by HashMap.remove.
        if (widgetStates == null || widgetIds == null)
            return;
        for (int id : widgetIds)
            widgetStates.remove(Integer.valueOf(id));
    }

    /**
     * Starts a thread that redraws the given widgets, or only the widget named in the
     * intent if it is known.
     *
     * @param widgetIds the ids of the widgets
     * @param intent the command intent
     * @param force  whether the refresh was requested
     */
    private void updateUIByIds(int[] widgetIds, Intent intent, boolean force) {
        // If the intent names a widget that is known, only that widget is redrawn and widgetIds is
        // ignored. widgetStates must be non-null, which holds once onCreate has run.
        int selectedDate = intent.getIntExtra("data.selectedday", -1);
        int awid = intent.getIntExtra("data.awid", -1);
        boolean isClick = intent.getBooleanExtra("data.isclick", false);
        // With data.awid 7 and widget 7 known, only widget 7 is redrawn, even if widgetIds lists
        // more. If 7 is unknown, widgetIds is used instead.
        if (awid != -1 && widgetStates.containsKey(awid)) {
            WidgetUpdateThread wut = new WidgetUpdateThread(this,
                    new int[]{awid}, force);
            wut.setClickState(isClick, selectedDate);
            wut.start();
        } else {
            Log.d("EasyTrack:CalendarAppWidgetService",
                    "updateUIByIds, not found awid:" + awid);
            WidgetUpdateThread wut = new WidgetUpdateThread(this, widgetIds, force);
            wut.setClickState(isClick, selectedDate);
            wut.start();
        }
    }

    @Override
    public void onDestroy() {
        // interrupt only asks the thread to stop; the service does not wait for it to finish.
        if (loaderThread != null && loaderThread.isAlive())
            loaderThread.interrupt();
        // The states are rebuilt from AppWidgetManager in the next onCreate.
        widgetStates.clear();
        Log.d("EasyTrack:CalendarAppWidgetService", "onDestroy");
        super.onDestroy();
    }

}
