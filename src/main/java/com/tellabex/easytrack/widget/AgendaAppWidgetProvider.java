/*
 * Drives the agenda home-screen widget. Broadcasts and widget updates lead to onUpdate, which
 * binds each widget's list to AgendaAppWidgetService and fills its header from the weather
 * provider's content URIs. When current weather rows exist, the header shows weather text,
 * temperature, an icon, themed backgrounds, the date and the city, and an alarm is set to
 * rebroadcast the update action at the next morning or evening switch. When there are no weather
 * rows, only a two-line date title with default backgrounds is shown. The refresh animation is
 * started and stopped by sending actions to the service.
 */
package com.tellabex.easytrack.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.tellabex.easytrack.EasyTrackService;
import com.tellabex.easytrack.EventEditorActivity;
import com.tellabex.easytrack.R;
import com.tellabex.easytrack.Util;
import com.tellabex.easytrack.util.DateTimes;
import com.tellabex.easytrack.plugins.WeatherImageMap;

public class AgendaAppWidgetProvider extends AppWidgetProvider {
	/**
	 * Weather rows read in onUpdate. A single row is enough to switch the header into weather
	 * mode.
	 */
	public static final Uri currentWeatherUri =
		Uri.parse("content://com.tellabex.easytrack.plugins.weatherprovider/currentweather");
	/**
	 * Expected to return exactly two rows, the morning switch time and then the evening one, each
	 * in column 0.
	 */
	public static final Uri morningEveningUri =
		Uri.parse("content://com.tellabex.easytrack.plugins.weatherprovider/morningevening");

	@Override
	public void onEnabled(Context context) {
		Log.d("EasyTrack:AgendaAppWidgetProvider", "Agenda widget onEnabled");
		super.onEnabled(context);
		Intent intent = new Intent();
		intent.setClass(context, EasyTrackService.class);
		intent.setAction("com.tellabex.easytrack.action.init");
		context.startService(intent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int command = intent.getIntExtra("command", -1);
		Log.d("EasyTrack:AgendaAppWidgetProvider", "AgendaAppWidgetProvider onReceive:" + intent);
		// This runs for every action, so standard widget broadcasts reach the base class handlers
		// before the custom actions below are checked.
		super.onReceive(context, intent);
		
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName name = new ComponentName(context, AgendaAppWidgetProvider.class);
		
		if ("com.tellabex.easytrack.update_widget".equals(action)) {
			int[] appIds = awm.getAppWidgetIds(name);
			onUpdate(context, awm, appIds);
			// Command 1 also makes every widget's list reload its data through the service's
			// factory. Any other command only redraws the views.
			if (command == 1) {
				int[] appWidgetIds = awm.getAppWidgetIds(new ComponentName(context,
						AgendaAppWidgetProvider.class));
				awm.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.aw_agenda_list);
				return;
			}
			return;
		}

		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(context, EasyTrackService.class);
			serviceIntent.setAction("com.tellabex.easytrack.action.init");
			context.startService(serviceIntent);
			return;
		}

		if ("com.tellabex.easytrack.updateweather".equals(action)) {
			Intent updateIntent = new Intent();
			updateIntent.setClass(context, AgendaAppWidgetService.class);
			updateIntent.setAction("stopanimation");
			context.startService(updateIntent);
			int[] appIds = awm.getAppWidgetIds(name);
			onUpdate(context, awm, appIds);
			return;
		}

		if ("com.tellabex.easytrack.beginupdate".equals(action)) {
			Intent updateIntent = new Intent();
			updateIntent.setClass(context, AgendaAppWidgetService.class);
			updateIntent.setAction("startanimation");
			context.startService(updateIntent);
			return;
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		int appWidgetCount = appWidgetIds.length;
		for (int i = 0; i < appWidgetCount; i++) {
			int currentId = appWidgetIds[i];
			Log.d("EasyTrack:AgendaAppWidgetProvider", "AgendaAppWidgetProvider onUpdate " + currentId);
		}

		for (int i = 0; i < appWidgetIds.length; i++) {
			Log.d("EasyTrack:AgendaAppWidgetProvider", "AgendaAppWidgetProvider onUpdate:" + i);

			int widgetId = appWidgetIds[i];
			Intent intent = new Intent(context, AgendaAppWidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// Intent equality ignores extras, so writing the intent into its own data URI keeps
			// each widget id's adapter intent distinct. Without this, the system could reuse one
			// list for every widget.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.agenda_widget);
			rv.setRemoteAdapter(appWidgetIds[i], R.id.aw_agenda_list, intent);
			rv.setEmptyView(R.id.aw_agenda_list, R.id.aw_agenda_empty);

			Intent updateEventsIntent = new Intent(context, EventEditorActivity.class);
			updateEventsIntent.setAction("com.tellabex.easytrack.updateevent");
			// Reuses the per-widget URI as data, so each widget gets its own activity
			// PendingIntent template.
			updateEventsIntent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			PendingIntent viewEventsPendingIntent = PendingIntent.getActivity(context, 0,
					updateEventsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setPendingIntentTemplate(R.id.aw_agenda_list, viewEventsPendingIntent);

			Intent animationIntent = new Intent();
			animationIntent.setAction("com.tellabex.easytrack.manualupdate");
			Log.d("EasyTrack:AgendaAppWidgetProvider", "Set intent: updating ani for " + appWidgetIds[i]);

			// Tapping refresh broadcasts the manualupdate action. FLAG_CANCEL_CURRENT replaces any
			// earlier PendingIntent for it.
			PendingIntent animationPendingIntent = PendingIntent.getBroadcast(context, 0,
					animationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			rv.setOnClickPendingIntent(R.id.aw_agenda_refresh, animationPendingIntent);

			Cursor plugincursor = context.getContentResolver().query(currentWeatherUri, null, null,
					null, null);
			Cursor timecursor = context.getContentResolver().query(morningEveningUri, null, null, null,
					null);
			Time currentTime = new Time();
			currentTime.setToNow();
			// Now is pushed one second ahead. If the alarm fires right at a switch, whose seconds
			// are set to 0, that switch no longer counts as after now and the next one is chosen.
			// Example: firing at 18:00:00 with evening at 18:00 gives now as 18:00:01, so
			// tomorrow's morning is picked.
			currentTime.second++;
			currentTime.normalize(false);
			String morningstr = null;
			String eveningstr = null;
			if (plugincursor != null && plugincursor.getCount() > 0) {
				// Only a result of exactly two rows is used. Any other result skips the alarm but
				// still shows the weather.
				if (timecursor != null && timecursor.getCount() == 2) {
					timecursor.moveToFirst();
					morningstr = timecursor.getString(0);
					timecursor.moveToNext();
					eveningstr = timecursor.getString(0);
					timecursor.close();
					Log.d("EasyTrack:AgendaAppWidgetProvider",
							"Moring:" + morningstr + " evening:" + eveningstr);
					// splitTime gives the hour at index 0 and the minute at index 1. Both switch
					// times are placed on today's date.
					int morning[] = DateTimes.splitTime(morningstr);
					Time morningT = new Time(currentTime);
					morningT.hour = morning[0];
					morningT.minute = morning[1];
					morningT.second = 0;
					morningT.normalize(false);
					int evening[] = DateTimes.splitTime(eveningstr);
					Time eveningT = new Time(currentTime);
					eveningT.hour = evening[0];
					eveningT.minute = evening[1];
					eveningT.second = 0;
					eveningT.normalize(false);
					Intent updateIntent = new Intent("com.tellabex.easytrack.update_widget");
					AlarmManager alarmMgr = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					// Request code 0 with FLAG_CANCEL_CURRENT and the same action means each run
					// replaces the earlier pending refresh alarm instead of adding another.
					PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
							updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					// schedule the next refresh at the coming morning or evening switch
					if (eveningT.after(currentTime)) {
						// Example with morning at 6:00 and evening at 18:00. At 5:00 both are
						// ahead, so 6:00 is set. At 12:00 only the evening is ahead, so 18:00 is
						// set. At 20:00 neither is ahead, so the else branch sets 6:00 tomorrow.
						if (morningT.after(currentTime)) {
							alarmMgr.set(AlarmManager.RTC_WAKEUP, morningT.toMillis(false), alarmIntent);
						} else {
							alarmMgr.set(AlarmManager.RTC_WAKEUP, eveningT.toMillis(false), alarmIntent);
						}

					} else {
						// normalize rolls the date over, so the 31st of a month becomes the 1st of
						// the next.
						morningT.monthDay++;
						morningT.normalize(false);
						alarmMgr.set(AlarmManager.RTC_WAKEUP, morningT.toMillis(false), alarmIntent);
					}
				} else {
					Log.d("EasyTrack:AgendaAppWidgetProvider", "Can not find day night time settings");
				}
				rv.setViewVisibility(R.id.aw_agenda_refresh, View.VISIBLE);
				rv.setViewVisibility(R.id.aw_agenda_weather, View.VISIBLE);
				rv.setViewVisibility(R.id.aw_agenda_weatherimg, View.VISIBLE);
				rv.setViewVisibility(R.id.aw_agenda_day, View.VISIBLE);
				rv.setViewVisibility(R.id.aw_agenda_city, View.VISIBLE);
				rv.setViewVisibility(R.id.aw_agenda_title, View.INVISIBLE);
				Log.d("EasyTrack:AgendaAppWidgetProvider", "Has Weather");

				// The first row supplies the start time, the temperatures and the city. If any of
				// the five columns is missing, the weather texts and images are left unset.
				plugincursor.moveToFirst();
				int descIndex = plugincursor.getColumnIndex("description");
				int lowIndex = plugincursor.getColumnIndex("low");
				int highIndex = plugincursor.getColumnIndex("high");
				int cityIdIndex = plugincursor.getColumnIndex("city_id");
				int startTimeIndex = plugincursor.getColumnIndex("start_time");
				Log.d("EasyTrack:AgendaAppWidgetProvider", "Find weather data, " + descIndex + " " + highIndex
						+ " " + lowIndex + " " + cityIdIndex);
				if (descIndex >= 0 && highIndex >= 0 && lowIndex >= 0 && cityIdIndex >= 0
						&& startTimeIndex >= 0) {
					Time startT = new Time();
					String startString = plugincursor.getString(startTimeIndex);
					// The stored start time has one leading character before the time text, and it
					// is dropped before parsing. The search below trims start times the same way.
					startT.parse(startString.substring(1));
					String low = plugincursor.getString(lowIndex);
					String high = plugincursor.getString(highIndex);
					Log.d("EasyTrack:AgendaAppWidgetProvider", "ht =" + high + " lt=" + low);
					// A missing high (null or the literal "null") is taken from the second row, if
					// there is one, and so is a missing low.
					if (high == null || "null".equals(high)) {
						high = "";
						if (plugincursor.getCount() > 1) {
							plugincursor.moveToNext();
							high = plugincursor.getString(highIndex);
							plugincursor.moveToFirst();
						}

					}
					if (low == null || "null".equals(low)) {
						low = "";
						if (plugincursor.getCount() > 1) {
							plugincursor.moveToNext();
							low = plugincursor.getString(lowIndex);
							plugincursor.moveToFirst();
						}
					}

					String temperature = "";
					// Example: a high of 25 and a low of 15 give "25/15" plus the unit. With only
					// one value, the slash and the other side are left out. With neither value,
					// only the unit remains.
					if ("".equals(high)) {
						temperature = low + " " + context.getString(R.string.tu);
					} else if ("".equals(low)) {
						temperature = high + " " + context.getString(R.string.tu);
					} else {
						temperature = high + "/" + low + " " + context.getString(R.string.tu);
					}

					int endTimeIndex = plugincursor.getColumnIndex("end_time");
					String weatherdesc;
					if (startTimeIndex >= 0 && endTimeIndex >= 0) {
						// Start and end strings are compared with this text character by
						// character. That matches time order only when all of them share one
						// fixed-width format.
						String curTime = DateTimes.formatIcal(currentTime);
						// look for the forecast row that covers the current time
						do {
							String startTime = plugincursor.getString(startTimeIndex);
							if (startTime != null && startTime.length() > 1) {
								startTime = startTime.substring(1);
							}
							String endTime = plugincursor.getString(endTimeIndex);
							if (endTime != null && endTime.length() == startTime.length()) {
								// A row that does not cover now sets the no-weather text, and the
								// search moves on to the next row; after the last row the weather
								// is hidden. A covering row ends the search.
								if (startTime.compareTo(curTime) > 0 || endTime.compareTo(curTime) < 0) {
									weatherdesc = context.getString(R.string.nocurweather);
									if (plugincursor.isLast()) {
										Toast.makeText(context, R.string.nocurweather,
												Toast.LENGTH_SHORT).show();
										rv.setViewVisibility(R.id.aw_agenda_weather, View.INVISIBLE);
									}
								} else {
									weatherdesc = plugincursor.getString(descIndex);
									break;
								}
							} else {
								// Handles a row whose end time is absent or differs in length from
								// its trimmed start. Its text is taken and kept if the next row
								// starts at or after now. Otherwise the cursor steps back, so the
								// loop's moveToNext lands on that next row and tries it. If no row
								// follows, the no-weather text is used.
								weatherdesc = plugincursor.getString(descIndex);
								if (plugincursor.moveToNext()) {
									String nextStartTime = plugincursor.getString(startTimeIndex);
									if (nextStartTime != null && nextStartTime.length() > 1) {
										nextStartTime = nextStartTime.substring(1);
									}
									if (nextStartTime.compareTo(curTime) >= 0) {
										break;
									}
									plugincursor.moveToPrevious();
								} else {
									weatherdesc = context.getString(R.string.nocurweather);
									Toast.makeText(context, R.string.nocurweather,
											Toast.LENGTH_SHORT).show();
									rv.setViewVisibility(R.id.aw_agenda_weather, View.INVISIBLE);
								}
							}
						} while (plugincursor.moveToNext());
						// Rewinds the cursor because the city id below is read from the current
						// row.
						plugincursor.moveToFirst();
						Log.d("EasyTrack:AgendaAppWidgetProvider", "weather des:" + weatherdesc);
					} else {
						weatherdesc = context.getString(R.string.nocurweather);
						Toast.makeText(context, R.string.nocurweather, Toast.LENGTH_SHORT).show();
						rv.setViewVisibility(R.id.aw_agenda_weather, View.INVISIBLE);
						Log.d("EasyTrack:AgendaAppWidgetProvider", "Des missing");
					}

					// The chosen description and the first row's start time pick the weather part.
					// Together with the morning and evening strings, that part also selects the
					// backgrounds and the icon.
					String weather = WeatherImageMap.pickWeatherPart(weatherdesc, startT);
					rv.setTextViewText(R.id.aw_agenda_weather, weather + "\n" + temperature);
					int backgroundId[] = WeatherImageMap
							.getBackgroundImages(weather, morningstr, eveningstr);
					int titleColor = WeatherImageMap
							.getTitleColor(backgroundId != null ? backgroundId[0]
									: R.drawable.agenda_aw_title_day_c_bg);
					rv.setTextColor(R.id.aw_agenda_weather, titleColor);
					// When no background pair is found, the default daytime pair supplies both the
					// title colour and the images. Index 0 is the title background and index 1 the
					// clock background.
					if (backgroundId == null)
						backgroundId = new int[] { R.drawable.agenda_aw_title_day_c_bg, R.drawable.agenda_aw_clock_day_c_bg };
					rv.setImageViewResource(R.id.aw_agenda_title_bg, backgroundId[0]);

					rv.setInt(R.id.aw_agenda_clock, "setBackgroundResource", backgroundId[1]);

					rv.setViewVisibility(R.id.aw_agenda_weatherimg, View.VISIBLE);
					rv.setImageViewResource(R.id.aw_agenda_weatherimg,
							WeatherImageMap.getWeatherIconByTime(weather, morningstr, eveningstr));
					// Time months start at 0, hence the +1 for the month name lookup.
					String datestr = Util.getMonthName(currentTime.month + 1, context);
					// For the cn language code, the day number joins the month name without a
					// space and is followed by a day suffix. Other languages separate the parts
					// with spaces.
					if (DateTimes.getLanguageCode(context).equals("cn")) {
						datestr = datestr + currentTime.monthDay + "日 "
								+ Util.getWeekdayName(currentTime.weekDay, context);
					} else {
						datestr = datestr + " " + currentTime.monthDay + " "
								+ Util.getWeekdayName(currentTime.weekDay, context);
					}
					rv.setTextViewText(R.id.aw_agenda_day, datestr);
					rv.setTextColor(R.id.aw_agenda_day, titleColor);
					// The city name is looked up by appending the first row's city id to the
					// provider path. If nothing is found, the city text is not set.
					Cursor citycursor = context.getContentResolver().query(
							Uri.parse("content://com.tellabex.easytrack.plugins.weatherprovider/cityname/"
									+ plugincursor.getString(cityIdIndex)), null, null, null,
							null);
					if (citycursor != null && citycursor.getCount() > 0) {
						citycursor.moveToFirst();
						rv.setTextViewText(R.id.aw_agenda_city, citycursor.getString(0));
						rv.setTextColor(R.id.aw_agenda_city, titleColor);
					}
					if (citycursor != null) {
						citycursor.close();
					}

					// Tapping the title area opens the agenda activity with code 1 as an extra.
					Intent calIntent = new Intent("com.tellabex.easytrack.agenda");
					calIntent.putExtra("code", 1);
					PendingIntent calPendingIntent = PendingIntent.getActivity(context, 0, calIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					rv.setOnClickPendingIntent(R.id.aw_agenda_title_container, calPendingIntent);
					Log.d("EasyTrack:AgendaAppWidgetProvider", "Remoteview update over");
				}
			} else {
				// No weather rows or no provider: the weather views are hidden, and a two-line
				// date title is shown on the default backgrounds.
				rv.setViewVisibility(R.id.aw_agenda_refresh, View.INVISIBLE);
				rv.setViewVisibility(R.id.aw_agenda_weather, View.INVISIBLE);
				rv.setViewVisibility(R.id.aw_agenda_weatherimg, View.INVISIBLE);
				rv.setViewVisibility(R.id.aw_agenda_day, View.INVISIBLE);
				rv.setViewVisibility(R.id.aw_agenda_city, View.INVISIBLE);
				rv.setViewVisibility(R.id.aw_agenda_title, View.VISIBLE);
				rv.setInt(R.id.aw_agenda_clock,
						"setBackgroundResource",
						R.drawable.agenda_aw_clock_default_bg);
				rv.setImageViewResource(R.id.aw_agenda_title_bg,
						R.drawable.agenda_aw_title_default_bg);
				String datestr = Util.getMonthName(currentTime.month + 1, context);
				if (DateTimes.getLanguageCode(context).equals("cn")) {
					datestr = datestr + currentTime.monthDay + "日 \n"
							+ Util.getWeekdayName(currentTime.weekDay, context);
				} else {
					datestr = datestr + " " + currentTime.monthDay + "\n"
							+ Util.getWeekdayName(currentTime.weekDay, context);
				}
				rv.setTextViewText(R.id.aw_agenda_title, datestr);
				Log.d("EasyTrack:AgendaAppWidgetProvider", "No Weather data");
			}
			if (plugincursor != null)
				plugincursor.close();
			if (timecursor != null)
				timecursor.close();

			Log.d("EasyTrack:AgendaAppWidgetProvider", "updateAppWidget:" + appWidgetIds[i]);
			// Replaces the widget's whole view with rv, including the list adapter, the click
			// handlers and the header.
			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
