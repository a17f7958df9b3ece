/*
 * Refreshes the agenda home-screen widget on a background thread. It first cycles the refresh icon
 * through the service's six frame bitmaps every 400 ms, until stopAnimation sets the volatile flag
 * or two minutes pass. It then rebuilds one shared RemoteViews for each widget id: the list
 * adapter, the click templates, and the weather or date header read from content providers. With
 * weather rows it also sets an alarm for the next morning or evening boundary. The views are
 * pushed to all instances once at the end.
 */
package com.tellabex.easytrack.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.tellabex.easytrack.EventEditorActivity;
import com.tellabex.easytrack.R;
import com.tellabex.easytrack.Util;
import com.tellabex.easytrack.plugins.WeatherImageMap;
import com.tellabex.easytrack.util.DateTimes;

class AgendaUpdateThread extends Thread
{
	/**
	 * Supplies the six animation frames and serves as the context for providers, alarms, strings
	 * and pending intents.
	 */
	final AgendaAppWidgetService service;

	/**
	 * Volatile so a write from stopAnimation on another thread is seen by the loop in run.
	 */
	private volatile boolean stopped = false;

	/**
	 * Shows the no-weather toast. A toast needs a looper, which this thread has not, so it is
	 * posted to the main one.
	 */
	private final Runnable noWeatherToast = new Runnable()
	{
		public void run()
		{
			Toast.makeText(service, R.string.nocurweather, Toast.LENGTH_SHORT).show();
		}
	};

	AgendaUpdateThread(AgendaAppWidgetService service)
	{
		this.service = service;
	}

	/**
	 * Only ends the animation loop early; the widget rebuild after it still runs.
	 */
	public void stopAnimation()
	{
		this.stopped = true;
	}

	@Override
	public void run()
	{
		Time now = new Time();
		now.setToNow();
		// Moves now one second ahead, and normalize carries the overflow, so 10:15:59 becomes
		// 10:16:00. Every alarm choice and weather-row comparison below uses this time.
		now.second++;
		now.normalize(false);

		int curFrame = 0;
		long totalDuration = 0;
		AppWidgetManager awm = AppWidgetManager.getInstance(service);
		ComponentName agendaWidget = new ComponentName(service, AgendaAppWidgetProvider.class);
		// Shows the refresh icon at once, before the first frame is drawn.
		RemoteViews rv = new RemoteViews(service.getPackageName(), R.layout.agenda_widget);
		rv.setViewVisibility(R.id.aw_agenda_refresh, View.VISIBLE);
		awm.updateAppWidget(agendaWidget, rv);

		// Animate the refresh icon for at most two minutes or until stopped
		while (!this.stopped)
		{
			Log.d("EasyTrack:AgendaAppWidgetService", "Draw one pic for ani " + agendaWidget);
			// curFrame runs 0 to 5 and picks frame1 to frame6; it wraps back to 0 after 5.
			switch (curFrame)
			{
			case 0:
				rv.setImageViewBitmap(R.id.aw_agenda_refresh, service.frame1);
				break;
			case 1:
				rv.setImageViewBitmap(R.id.aw_agenda_refresh, service.frame2);
				break;
			case 2:
				rv.setImageViewBitmap(R.id.aw_agenda_refresh, service.frame3);
				break;
			case 3:
				rv.setImageViewBitmap(R.id.aw_agenda_refresh, service.frame4);
				break;
			case 4:
				rv.setImageViewBitmap(R.id.aw_agenda_refresh, service.frame5);
				break;
			case 5:
				rv.setImageViewBitmap(R.id.aw_agenda_refresh, service.frame6);
				break;
			}

			awm.updateAppWidget(agendaWidget, rv);
			try
			{
				// An interrupt skips adding the 400 ms and does not end the loop, so the cap
				// counts only completed sleeps.
				sleep(400);
				totalDuration += 400;
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}

			curFrame++;
			if (curFrame == 6)
				curFrame = 0;

			// 120000 / 400 gives at most 300 frames.
			if (totalDuration >= 120000)
				break;
		}

		// The rebuild covers every id registered for this provider; with no ids nothing more is
		// drawn.
		int[] appWidgetIds = awm.getAppWidgetIds(agendaWidget);
		if (appWidgetIds != null)
		{
			for (int i = 0; i < appWidgetIds.length; i++)
			{
				Intent intent = new Intent(service, AgendaAppWidgetService.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				// When intents are compared, the extras are ignored, so we need
				// to embed the extras
				// into the data so that the extras will not be ignored.
				intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

				// Binds the list to AgendaAppWidgetService for this id; the data URI built from
				// the extras keeps intents for different ids distinct.
				rv.setRemoteAdapter(appWidgetIds[i], R.id.aw_agenda_list, intent);
				rv.setEmptyView(R.id.aw_agenda_list, R.id.aw_agenda_empty);

				// Here we setup the a pending intent template. Individuals
				// items of a collection
				// cannot setup their own pending intents, instead, the
				// collection as a whole can
				// setup a pending intent template, and the individual items can
				// set a fillInIntent
				// to create unique before on an item to item basis.
				Intent clickIntent = new Intent(service, EventEditorActivity.class);
				clickIntent.setAction("com.tellabex.easytrack.updateevent");
				// The click template reuses the adapter intent's data URI, so each id yields its
				// own pending intent; FLAG_UPDATE_CURRENT refreshes extras on a match.
				clickIntent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
				PendingIntent clickPI = PendingIntent.getActivity(service, 0, clickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setPendingIntentTemplate(R.id.aw_agenda_list, clickPI);

				Intent refreshIntent = new Intent();
				refreshIntent.setAction("com.tellabex.easytrack.manualupdate");
				// FLAG_CANCEL_CURRENT drops any earlier pending broadcast with this action and
				// makes a new one, which the refresh icon fires.
				PendingIntent refreshPI = PendingIntent.getBroadcast(service, 0, refreshIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				// Swaps the animated bitmap for the static drawable.
				rv.setImageViewResource(R.id.aw_agenda_refresh, R.drawable.sync_1);
				rv.setOnClickPendingIntent(R.id.aw_agenda_refresh, refreshPI);

				ContentResolver cr = service.getContentResolver();
				// Find todays weather
				Cursor weatherData = cr.query(AgendaAppWidgetProvider.currentWeatherUri, null, null, null, null);
				Cursor dayNightTime = cr.query(AgendaAppWidgetProvider.morningEveningUri, null, null, null, null);
				// Without weather rows, the weather views and the refresh icon are hidden and a
				// date title is shown in their place.
				if (weatherData == null || weatherData.getCount() <= 0)
				{
					rv.setViewVisibility(R.id.aw_agenda_refresh, View.INVISIBLE);
					rv.setViewVisibility(R.id.aw_agenda_weather, View.INVISIBLE);
					rv.setViewVisibility(R.id.aw_agenda_weatherimg, View.INVISIBLE);
					rv.setViewVisibility(R.id.aw_agenda_day, View.INVISIBLE);
					rv.setViewVisibility(R.id.aw_agenda_city, View.INVISIBLE);
					rv.setViewVisibility(R.id.aw_agenda_title, View.VISIBLE);

					rv.setInt(R.id.aw_agenda_clock, "setBackgroundResource", R.drawable.agenda_aw_clock_default_bg);
					rv.setImageViewResource(R.id.aw_agenda_title_bg, R.drawable.agenda_aw_title_default_bg);
					String monthName = Util.getMonthName(now.month + 1, service);
					// For "cn", the day number follows the month name with no space and gets a
					// suffix character; other languages put a space between.
					if (DateTimes.getLanguageCode(service).equals("cn"))
						rv.setTextViewText(R.id.aw_agenda_title, monthName + now.monthDay + "\u65e5 \n"
								+ Util.getWeekdayName(now.weekDay, service));
					else
						rv.setTextViewText(R.id.aw_agenda_title, monthName + " " + now.monthDay + "\n"
								+ Util.getWeekdayName(now.weekDay, service));
					Log.d("EasyTrack:AgendaAppWidgetService", "No Weather data");
				} else
				{
					String morning = null;
					String evening = null;
					// Find day and night time
					if (dayNightTime != null && dayNightTime.getCount() == 2)
					{
						dayNightTime.moveToFirst();
						morning = dayNightTime.getString(0);
						dayNightTime.moveToNext();
						evening = dayNightTime.getString(0);
						dayNightTime.close();

						// splitTime yields hour at [0] and minute at [1]; both times are set on
						// today's date with seconds zeroed.
						int[] morningHM = DateTimes.splitTime(morning);
						Time morningTime = new Time(now);
						morningTime.hour = morningHM[0];
						morningTime.minute = morningHM[1];
						morningTime.second = 0;
						morningTime.normalize(false);

						int[] eveningHM = DateTimes.splitTime(evening);
						Time eveningTime = new Time(now);
						eveningTime.hour = eveningHM[0];
						eveningTime.minute = eveningHM[1];
						eveningTime.second = 0;
						eveningTime.normalize(false);
						// set up alarm
						Intent updateIntent = new Intent("com.tellabex.easytrack.update_widget");
						AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
						// FLAG_CANCEL_CURRENT cancels the previous pending broadcast, so only the
						// alarm set below stays live. RTC alarms do not wake the device.
						PendingIntent updatePI = PendingIntent.getBroadcast(service, 0, updateIntent,
								PendingIntent.FLAG_CANCEL_CURRENT);
						// Before morning the alarm is set for morning; between the two, for
						// evening; after evening, for the next morning. Example: with morning
						// 06:30 and evening 18:45, now 12:00 gives 18:45, and now 20:00 gives
						// 06:30 the next day.
						if (eveningTime.after(now))
							if (morningTime.after(now))
								am.set(AlarmManager.RTC, morningTime.toMillis(false), updatePI);
							else
								am.set(AlarmManager.RTC, eveningTime.toMillis(false), updatePI);
						else
						{
							// Normalize rolls the day over, so the 31st of January becomes the 1st
							// of February.
							morningTime.monthDay++;
							morningTime.normalize(false);
							am.set(AlarmManager.RTC, morningTime.toMillis(false), updatePI);
						}
					} else
					{
						Log.d("EasyTrack:AgendaAppWidgetService", "Can not find day night time settings");
					}
					rv.setViewVisibility(R.id.aw_agenda_weather, View.VISIBLE);
					rv.setViewVisibility(R.id.aw_agenda_weatherimg, View.VISIBLE);
					rv.setViewVisibility(R.id.aw_agenda_day, View.VISIBLE);
					rv.setViewVisibility(R.id.aw_agenda_city, View.VISIBLE);
					rv.setViewVisibility(R.id.aw_agenda_title, View.INVISIBLE);
					Log.d("EasyTrack:AgendaAppWidgetService", "Has Weather");
					// Count is above zero here, so the first row exists.
					weatherData.moveToFirst();
					int descColumn = weatherData.getColumnIndex("description");
					int highColumn = weatherData.getColumnIndex("high");
					int lowColumn = weatherData.getColumnIndex("low");
					int cityColumn = weatherData.getColumnIndex("city_id");
					int startColumn = weatherData.getColumnIndex("start_time");
					Log.d("EasyTrack:AgendaAppWidgetService", "Find weather data, " + descColumn + " "
							+ highColumn + " " + lowColumn + " " + cityColumn);
					// All five columns are required; if one is missing, the weather views stay
					// visible but none of their content is set.
					if (descColumn >= 0 && highColumn >= 0 && lowColumn >= 0 && cityColumn >= 0
							&& startColumn >= 0)
					{
						Time todayTime = new Time();
						// The first character of start_time is skipped and the rest is parsed. The
						// same stripped form is compared as a string with formatIcal(now), so
						// string order matches time order only if both share one fixed-width
						// format.
						todayTime.parse(weatherData.getString(startColumn).substring(1));
						String high = weatherData.getString(highColumn);
						String low = weatherData.getString(lowColumn);
						Log.d("EasyTrack:AgendaAppWidgetService", "ht =" + high + " lt=" + low);
						// A missing temperature is taken from the next row if there is one
						if (high == null || "null".equals(high))
						{
							high = "";
							if (weatherData.getCount() > 1)
							{
								weatherData.moveToNext();
								high = weatherData.getString(highColumn);
								weatherData.moveToFirst();
							}
						}
						if (low == null || "null".equals(low))
						{
							low = "";
							if (weatherData.getCount() > 1)
							{
								weatherData.moveToNext();
								low = weatherData.getString(lowColumn);
								weatherData.moveToFirst();
							}
						}
						String temperature;
						// Example: high "25" with low "18" gives "25/18" plus the unit; high ""
						// with low "18" gives "18" plus the unit.
						if ("".equals(high))
						{
							temperature = low + " " + service.getString(R.string.tu);
						} else if ("".equals(low))
						{
							temperature = high + " " + service.getString(R.string.tu);
						} else
						{
							temperature = high + "/" + low + " " + service.getString(R.string.tu);
						}
						String des = "";

						int endColumn = weatherData.getColumnIndex("end_time");
						// startColumn is already known to be valid, so only a missing end_time
						// reaches the else branch.
						if (startColumn >= 0 && endColumn >= 0)
						{
							String nowStr = DateTimes.formatIcal(now);
							// Walks the rows to find a description for now. A row with an end_time
							// of the same length matches when start ≤ now ≤ end. Any other row
							// takes its description, then stops if the next row starts at or after
							// now; else it moves on.
							while (true)
							{
								String startTime = weatherData.getString(startColumn);
								if (startTime != null && startTime.length() > 1)
									startTime = startTime.substring(1);
								String endTime = weatherData.getString(endColumn);
								if (endTime == null || endTime.length() != startTime.length())
								{
									des = weatherData.getString(descColumn);
									if (weatherData.moveToNext())
									{
										String nextStartTime = weatherData.getString(startColumn).substring(1);
										if (nextStartTime.compareTo(nowStr) < 0)
										{
											// The step back is undone by the moveToNext at the
											// loop's end, so the walk advances one row.
											weatherData.moveToPrevious();
										} else
										{
											break;
										}
									} else
									{
										des = service.getString(R.string.nocurweather);
										new Handler(service.getMainLooper()).post(noWeatherToast);
										rv.setViewVisibility(R.id.aw_agenda_weather, View.INVISIBLE);
										break;
									}
								} else if (startTime.compareTo(nowStr) <= 0 && endTime.compareTo(nowStr) >= 0)
								{
									des = weatherData.getString(descColumn);
									break;
								}
								// Past the last row the walk stops, keeping whatever description
								// was taken last, or "" if none.
								if (!weatherData.moveToNext())
									break;
							}
							// Rewinds so the city_id read below comes from the first row.
							weatherData.moveToFirst();
							Log.d("EasyTrack:AgendaAppWidgetService", "Weather des:" + des);
						} else
						{
							des = service.getString(R.string.nocurweather);
							new Handler(service.getMainLooper()).post(noWeatherToast);
							rv.setViewVisibility(R.id.aw_agenda_weather, View.INVISIBLE);
							Log.d("EasyTrack:AgendaAppWidgetService", "Des missing");
						}

						// Receives the chosen description together with the first row's start
						// time.
						des = WeatherImageMap.pickWeatherPart(des, todayTime);
						Log.d("EasyTrack:AgendaAppWidgetService", "Final weather:" + des);
						rv.setTextViewText(R.id.aw_agenda_weather, des + "\n" + temperature);

						int[] bgImgs = WeatherImageMap.getBackgroundImages(des, morning, evening);
						// bgImgs[0] is the title background and bgImgs[1] the clock background; a
						// fixed pair is used when the mapping returns nothing.
						if (bgImgs == null)
							bgImgs = new int[] { R.drawable.agenda_aw_title_day_c_bg, R.drawable.agenda_aw_clock_day_c_bg };
						// One color derived from the title background is applied to the weather,
						// day and city texts drawn on it.
						int titleColor = WeatherImageMap.getTitleColor(bgImgs[0]);
						rv.setTextColor(R.id.aw_agenda_weather, titleColor);

						rv.setImageViewResource(R.id.aw_agenda_title_bg, bgImgs[0]);
						rv.setInt(R.id.aw_agenda_clock, "setBackgroundResource", bgImgs[1]);

						rv.setViewVisibility(R.id.aw_agenda_weatherimg, View.VISIBLE);
						rv.setImageViewResource(R.id.aw_agenda_weatherimg,
								WeatherImageMap.getWeatherIconByTime(des, morning, evening));
						String monthName = Util.getMonthName(now.month + 1, service);
						if (DateTimes.getLanguageCode(service).equals("cn"))
							rv.setTextViewText(R.id.aw_agenda_day, monthName + now.monthDay + "\u65e5 "
									+ Util.getWeekdayName(now.weekDay, service));
						else
							rv.setTextViewText(R.id.aw_agenda_day, monthName + " " + now.monthDay + " "
									+ Util.getWeekdayName(now.weekDay, service));
						rv.setTextColor(R.id.aw_agenda_day, titleColor);
						// Looks up the city name by appending the first row's city_id to the
						// provider path. Without a result row, the city text is left as it was.
						Cursor city = cr.query(Uri.parse("content://com.tellabex.easytrack.plugins.weatherprovider/cityname/"
								+ weatherData.getString(cityColumn)), null, null, null, null);
						if (city != null && city.getCount() > 0)
						{
							city.moveToFirst();
							rv.setTextViewText(R.id.aw_agenda_city, city.getString(0));
							rv.setTextColor(R.id.aw_agenda_city, titleColor);
						}
						if (city != null)
							city.close();

						// The header opens the agenda action with extra code 1.
						Intent openIntent = new Intent("com.tellabex.easytrack.agenda");
						openIntent.putExtra("code", 1);
						PendingIntent openAgendaPI = PendingIntent.getActivity(service, 0, openIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						rv.setOnClickPendingIntent(R.id.aw_agenda_title_container, openAgendaPI);

						Log.d("EasyTrack:AgendaAppWidgetService", "Remoteview update over");
					}
				}
				// Closes both cursors for this id; dayNightTime may already have been closed
				// above.
				if (weatherData != null)
					weatherData.close();
				if (dayNightTime != null)
					dayNightTime.close();
			}// EndOfFor

			// Updating by component applies the views to every instance, so per-id settings such
			// as the remote adapter hold the values from the last id processed.
			awm.updateAppWidget(agendaWidget, rv);
		}
	}
}
