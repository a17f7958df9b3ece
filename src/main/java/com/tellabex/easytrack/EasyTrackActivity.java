/*
 * Main screen, showing the time axis together with the calendar, weather, about and agenda views
 * inside a pull-up panel. onCreate builds the views, draws today's month and day onto the today
 * button icon, and registers a content observer on the event provider that reports through
 * refreshHandler. It then starts EasyTrackService with the init action and binds PluginService.
 * onResume decides whether to reload: it runs the weather task behind a loading dialog, or runs
 * InitDataTask alone, or just asks refreshHandler to redraw the cached events. onDestroy undoes
 * the observer and the binding, drops the cached events and sets refreshNeeded on the application,
 * so the next instance reloads.
 */
package com.tellabex.easytrack;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.model.Event;
import com.tellabex.easytrack.plugins.IPluginList;
import com.tellabex.easytrack.plugins.PluginService;
import com.tellabex.easytrack.util.DateTimes;
import com.tellabex.easytrack.widget.AboutView;
import com.tellabex.easytrack.widget.AgendaAppWidgetProvider;
import com.tellabex.easytrack.widget.AgendaView;
import com.tellabex.easytrack.widget.CalendarView;
import com.tellabex.easytrack.widget.OnAgendaItemClickListener;
import com.tellabex.easytrack.widget.OnDateSelectedListener;
import com.tellabex.easytrack.widget.PullUpView;
import com.tellabex.easytrack.widget.TimeAxis;
import com.tellabex.easytrack.widget.TimeAxisListener;
import com.tellabex.easytrack.widget.WeatherView;

import java.util.ArrayList;

/**
 * Shows TimeAxis view, which is the main view of this application
 * 
 */
public class EasyTrackActivity extends Activity {

    /**
     * The observer is registered on this root with notifyForDescendants true, so a change on any
     * path below it triggers a refresh.
     */
    public static final Uri eventProviderUri = Uri
            .parse("content://com.tellabex.easytrack.eventprovider/");

    CalendarView calendarView;
    WeatherView weatherView;
    PullUpView pullUpView;
    TimeAxis timeAxis;
    TextView highlightDayText;
    AgendaView agendaView;
    AboutView aboutView;
    ArrayList weatherRecords = new ArrayList();
    Time selectedTime = null;
    ArrayList<Event> events;
    /**
     * Filled in onResume from DbHelper.getInstance and closed in onDestroy.
     */
    DbHelper eventDatabase = null;
    private ReminderObserver contentObserver = null;
    WaitingDialog loadingDialog = null;
    private Time now;
    private Bitmap todayBitmap;

    /**
     * These listeners are created at field initialization and each receives this activity.
     */
    private TimeAxisListener cellClickListener = new CalendarDayListener(this);
    private OnAgendaItemClickListener popupItemClickListener = new EventUpdateListener(
            this);
    private OnDateSelectedListener addNewEventListener = new TimeSelectListener(
            this);

    /**
     * Handed to ReminderObserver in onCreate, and sent message 1 from onResume when cached events
     * are reused.
     */
    RefreshHandler refreshHandler = new RefreshHandler(this);

    IPluginList pluginBinder = null;
    private ServiceConnection pluginConnection = new PluginServiceConnection(
            this);

    /**
     * The city string is appended raw to the provider path. For example, city "x" queries
     * .../cityname/x. Returns column 0 of the first row, or an empty string when the cursor is
     * null or has no rows.
     */
    final String queryCityName(ContentResolver cr, String city) {
        String ret = "";
        int count = 0;
        final Uri cityUri = Uri
                .parse("content://com.tellabex.easytrack.plugins.weatherprovider/cityname/" + city);
        Cursor c = cr.query(cityUri, null, null, null, null);
        if (c != null) {
            count = c.getCount();
            if (count > 0) {
                c.moveToFirst();
                ret = c.getString(0);
            }
        }
        // The cursor is closed whether or not a row was found.
        if (c != null) {
            c.close();
        }
        return ret;
    }

    /**
     * Shows a loading dialog that cannot be cancelled, then starts LoadWeatherTask. Because the
     * method is synchronized on the activity, it cannot run at the same time as loadEvents.
     */
    final synchronized void loadEventsWithDialog() {
        loadingDialog = new WaitingDialog(this, this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        LoadWeatherTask weatherTask = new LoadWeatherTask(this);
        weatherTask.execute();
    }

    /**
     * A lighter reload that runs InitDataTask without a dialog or the weather task.
     */
    private synchronized void loadEvents() {
        InitDataTask initTask = new InitDataTask(this);
        initTask.execute();
    }

    final void updateTimeAxisToNow() {
        // Uses a fresh Time rather than the field now, which is fixed when onCreate runs.
        Time now = new Time();
        now.setToNow();
        timeAxis.scrollToDate(now);
    }

    // While the pull-up view is pulled up, back slides it down instead of leaving
    @Override
    public void onBackPressed() {
        if (pullUpView.getStatus() == 1) {
            pullUpView.slideDown();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("EasyTrack:EasyTrackActivity", "EasyTrack main acitivity onCreate");

        /* Get the data and do some initialization */
        this.now = new Time();
        // Captured once here and used for the calendar month, the highlight text and the today
        // icon.
        now.setToNow();
        Log.d("EasyTrack:EasyTrackActivity", "Timezone:" + now.timezone);
        

        /* Setup the view */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        agendaView = (AgendaView) findViewById(R.id.agenda_list);
        calendarView = (CalendarView) findViewById(R.id.calendar_view);
        // Opens the calendar on the current year and month. Time.month is 0-based.
        calendarView.setYearMonth(now.year, now.month);
        weatherView = (WeatherView) findViewById(R.id.weather_view);
        aboutView = (AboutView) findViewById(R.id.about_view);
        timeAxis = (TimeAxis) findViewById(R.id.timeaxis);
        timeAxis.setPopupItemClick(popupItemClickListener);
        timeAxis.setOnAddNewEventListener(addNewEventListener);
        timeAxis.setOnCellClickListener(cellClickListener);

        highlightDayText = (TextView) findViewById(R.id.highlightday);
        // Two lines of text: the DateTimes format of today, then the Util format of its year,
        // month and day.
        String hightlightText = new StringBuilder(
                String.valueOf(DateTimes.formatDate(this.now))).append("\n")
                .append(Util.formatDate(now.year, now.month, now.monthDay))
                .toString();
        highlightDayText.setText(hightlightText);

        pullUpView = (PullUpView) findViewById(R.id.agenda_view);
        // The pull-up panel is given the time axis as the view it slides over.
        pullUpView.setBackgroundView(timeAxis);

        // Query for weather information for this location,
        // if count is 0 then no result then disable weather tab.
        boolean hasWeatherInfo = false;
        Cursor weatherCursor = null;
        weatherCursor = getContentResolver().query(
                AgendaAppWidgetProvider.currentWeatherUri, null, null, null,
                null);
        if (weatherCursor != null && weatherCursor.getCount() > 0) {
            hasWeatherInfo = true;
        }
        if (weatherCursor != null) {
            weatherCursor.close();
        }
        if (!hasWeatherInfo) {
            pullUpView.disableWeatherTab();
        }

        Resources r = getResources();
        int monthSizeRes = r.getDimensionPixelSize(R.dimen.title_bar_month_text_size);
        int dateSizeRes  = r.getDimensionPixelSize(R.dimen.title_bar_day_text_size);
        int monthYRes = r.getDimensionPixelSize(R.dimen.title_bar_month_y);
        int dateYRes  = r.getDimensionPixelSize(R.dimen.title_bar_day_y);

        Bitmap todayBase = BitmapFactory
                .decodeResource(getResources(), R.drawable.today);
        // The decoded resource bitmap is copied with mutable set to true so the canvas can draw on
        // it, and the original is recycled right away.
        todayBitmap = todayBase.copy(todayBase.getConfig(), true);
        todayBase.recycle();
        Canvas newCanvas = new Canvas(todayBitmap);
        // Add month text to bitmap
        Paint paint = new Paint();
        paint.setTextSize(monthSizeRes);
        paint.setColor(Color.WHITE);
        // Time.month is 0-based, so adding 1 passes 1 to 12. The month name is drawn in white at x
        // = 7 px, at the configured baseline.
        newCanvas.drawText(Util.getMonthName(now.month + 1, this), 7, monthYRes, paint);
        // Add date text to bitmap
        paint.setTextSize(dateSizeRes);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        String day = Integer.toString(now.monthDay);
        // The day number is centered horizontally. For example, a 60 px wide icon and a 14 px wide
        // day string give x = (60 - 14) / 2 = 23.
        newCanvas.drawText(day, (int) ((todayBitmap.getWidth() - paint
                .measureText(day)) / 2), dateYRes, paint);
        newCanvas.save(Canvas.ALL_SAVE_FLAG);
        newCanvas.restore();

        TextView todayBtn = (TextView) findViewById(R.id.today);
        // Passing resources gives the drawable the screen density. Bounds are set because
        // setCompoundDrawables draws nothing without them.
        Drawable todayIcon = new BitmapDrawable(getResources(), todayBitmap);
        todayIcon.setBounds(0, 0, todayIcon.getMinimumWidth(),
                todayIcon.getMinimumHeight());
        todayBtn.setCompoundDrawables(todayIcon, null, null, null);
        todayBtn.setOnClickListener(new TodayClickListener(this));

        /* Register the contents observer */
        contentObserver = new ReminderObserver(this, refreshHandler);
        getContentResolver().registerContentObserver(eventProviderUri, true,
                contentObserver);

        // An explicit intent with the init action starts EasyTrackService every time the activity
        // is created.
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, EasyTrackService.class);
        serviceIntent.setAction("com.tellabex.easytrack.action.init");
        startService(serviceIntent);

        Intent pluginServiceIntent = new Intent();
        pluginServiceIntent.setClass(this, PluginService.class);
        // BIND_AUTO_CREATE creates PluginService if it is not already running.
        bindService(pluginServiceIntent, pluginConnection,
                Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (eventDatabase != null) {
            // The database handle comes from onResume, so it may still be null if the activity is
            // destroyed before it resumes.
            eventDatabase.close();
        }
        // Must match the registration in onCreate, or the provider keeps notifying a destroyed
        // activity.
        getContentResolver().unregisterContentObserver(contentObserver);
        // Pairs with the bind in onCreate, whether or not the connection came up.
        unbindService(pluginConnection);
        if (events != null) {
            events.clear();
        }
        events = null;
        EasyTrackApplication app = (EasyTrackApplication) getApplication();
        // Forces the next instance's onResume to reload instead of reusing cached events.
        app.refreshNeeded = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest one.
        setIntent(intent);
        Log.d("EasyTrack:EasyTrackActivity","On new intent:" + intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("EasyTrack:EasyTrackActivity","On pause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The axis origin is reset to the current time on every resume, not only at creation.
        timeAxis.setOriginalPointValue(System.currentTimeMillis());
        eventDatabase = DbHelper.getInstance(this);
        EasyTrackApplication app = (EasyTrackApplication) getApplication();
        Log.d("EasyTrack:EasyTrackActivity",
            "OnResume, need refresh data is " + app.refreshNeeded);
        // A reload happens when the application flags one or when there are no cached events, as
        // after onDestroy nulls them.
        if (app.refreshNeeded || events == null) {
            // With neither pendingEvent nor subGoalIds set, the full load with dialog and weather
            // task runs; otherwise only InitDataTask.
            if (app.pendingEvent == null && app.subGoalIds == null) {
                loadEventsWithDialog();
            } else {
                loadEvents();
            }
        } else {
            Log.d("EasyTrack:EasyTrackActivity","Events size is " + events.size());
            // Cached events are kept, and message 1 to refreshHandler is used instead of a reload.
            refreshHandler.sendEmptyMessage(1);
        }
        // Any selection on the time axis is cleared on every resume.
        timeAxis.clearSelection();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("EasyTrack:EasyTrackActivity","onStop");
        // The pull-up panel is slid down on stop, so the activity comes back with it closed.
        pullUpView.slideDown();
    }
}
