/*
 * Turns widget broadcasts into commands for CalendarAppWidgetService. Updates send command 1 and
 * deletions send command 3, both under the update_widget action. The affected widget ids are
 * packed into a comma-prefixed string in data.awids, which the service splits back into ints.
 * Enabling, and the system update broadcast, also start EasyTrackService with its init action.
 * Disabling the last widget stops the calendar service.
 */
package com.tellabex.easytrack.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tellabex.easytrack.EasyTrackService;

/**
 * Forwards the calendar widget's lifecycle events to <code>CalendarAppWidgetService</code>
 * and starts <code>EasyTrackService</code> when widgets are enabled or updated.
 */
public class CalendarAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget actions to onUpdate, onDeleted, onEnabled
        // and onDisabled before the checks below run. So a system update both sends command 1
        // through onUpdate and starts EasyTrackService here.
        super.onReceive(context, intent);
        Log.d("EasyTrack:CalendarAppWidgetProvider",
                "CalendarAppWidgetProvider on Receive:" + intent);
        String action = intent.getAction();
        int[] defaultIds;
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // Custom broadcast: refreshes every widget of this provider without the refresh flag.
        if ("com.tellabex.easytrack.update_widget".equals(action)) {
            defaultIds = awm
                    .getAppWidgetIds(new ComponentName(context,
                            CalendarAppWidgetProvider.class));
            sendUpdateCommand(context, awm, defaultIds, false);
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE
                .equals(action)) {
            Intent initIntent = new Intent();
            initIntent.setClass(context, EasyTrackService.class);
            initIntent.setAction("com.tellabex.easytrack.action.init");
            context.startService(initIntent);
        } else if (!AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)
                && !AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            // Not for deleted or disabled widgets: that would restart the service onDisabled stops.
            defaultIds = awm
                    .getAppWidgetIds(new ComponentName(context,
                            CalendarAppWidgetProvider.class));
            // Any other action, including the enabled broadcast, refreshes all widgets with
            // isClick true, which adds data.refreshtime.
            sendUpdateCommand(context, awm, defaultIds, true);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i("EasyTrack:CalendarAppWidgetProvider", "onDeleted");

        if (appWidgetIds != null) {
            for (int id : appWidgetIds) {
                Log.i("EasyTrack:CalendarAppWidgetProvider", "onDeleted:"
                        + id);
            }
        }
        // Tells the service, with command 3, to drop the state of the deleted widgets.
        Intent intent = new Intent();
        intent.setClass(context, CalendarAppWidgetService.class);
        intent.setAction("com.tellabex.easytrack.update_widget");
        Uri.Builder builder = Uri.parse(
                "content://com.tellabex.easytrack/appwidget").buildUpon();
        ContentUris.appendId(builder, 0);
        intent.setData(builder.build());
        intent.putExtra("command", 3);
        String idList = "";
        if (appWidgetIds != null) {
            for (int id : appWidgetIds) {
                // Ids 4 and 9 become ",4,9"; the service removes the leading comma before
                // splitting.
                idList += "," + id;
            }
        }
        intent.putExtra("data.awids", idList);
        context.startService(intent);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.i("EasyTrack:CalendarAppWidgetProvider", "onDisabled");
        Intent intent = new Intent();
        intent.setClass(context, CalendarAppWidgetService.class);
        // Stopping the service ends its per-widget states, since its onDestroy clears them.
        context.stopService(intent);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Log.i("EasyTrack:CalendarAppWidgetProvider", "onEnabled");
        super.onEnabled(context);
        Intent intent = new Intent();
        intent.setClass(context, CalendarAppWidgetService.class);
        intent.setAction("com.tellabex.easytrack.update_widget");
        // An empty id list makes the service redraw all widgets.
        intent.putExtra("command", 1);
        intent.putExtra("data.awids", "");
        context.startService(intent);
        // 启动主SERVICE
        Intent initIntent = new Intent();
        initIntent.setClass(context, EasyTrackService.class);
        initIntent.setAction("com.tellabex.easytrack.action.init");
        context.startService(initIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        sendUpdateCommand(context, appWidgetManager, appWidgetIds, false);
    }

    /**
     * Builds a command 1 intent for the given ids. A null array yields an empty list, which the
     * service treats as all widgets. isClick only adds data.refreshtime = 1, which the service
     * reads as a forced refresh.
     */
    private void sendUpdateCommand(Context context,
                                   AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean isClick) {
        Log.i("EasyTrack:CalendarAppWidgetProvider",
                "CalendarAppWidgetProvider --> onUpdate");
        if (appWidgetIds != null) {
            for (int id : appWidgetIds) {
                Log.i("EasyTrack:CalendarAppWidgetProvider",
                        "HelloWidgetProvider --> onUpdate:" + id);
            }
        }
        Intent intent = new Intent();
        intent.setClass(context, CalendarAppWidgetService.class);
        intent.setAction("com.tellabex.easytrack.update_widget");
        Uri.Builder builder = Uri.parse(
                "content://com.tellabex.easytrack/appwidget").buildUpon();
        ContentUris.appendId(builder, 0);
        intent.setData(builder.build());
        intent.putExtra("command", 1);
        String idList = "";
        if (appWidgetIds != null) {
            for (int id : appWidgetIds) {
                idList += "," + id;
            }
        }
        intent.putExtra("data.awids", idList);
        if (isClick) {
            intent.putExtra("data.refreshtime", 1);
        }
        Log.d("EasyTrack:CalendarAppWidgetProvider",
                "Try to start calendar widget service " + intent);
        context.startService(intent);
    }
}
