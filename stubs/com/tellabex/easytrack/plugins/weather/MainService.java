/*
 * Stand-in for the weather plugin's service (see README). EasyTrack's PluginService starts it with
 * com.tellabex.easytrack.plugins.init once the plugin is installed: it writes the plugin's
 * <package>.json and <package>.png into EasyTrack's folder on external storage and posts its
 * weather reminders to EasyTrack's event provider.
 */
package com.tellabex.easytrack.plugins.weather;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.format.Time;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainService extends Service {
	/** The plugin's package, which PluginService names as <package>.MainService. */
	static final String PACKAGE = MainService.class.getPackage().getName();
	static final Uri WEATHER_REMINDER = Uri.parse("content://com.tellabex.easytrack.eventprovider/addreminder/weather");

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.tellabex.easytrack.plugins.init".equals(intent.getAction())) {
			try {
				writePluginFiles();
			} catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}
			postReminders(this, WeatherData.load());
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void writePluginFiles() throws IOException, JSONException, PackageManager.NameNotFoundException {
		File dir = new File(Environment.getExternalStorageDirectory(), "easytrack");
		dir.mkdirs();
		PackageManager pm = getPackageManager();
		PackageInfo info = pm.getPackageInfo(PACKAGE, 0);
		JSONObject json = new JSONObject();
		json.put("pluginname", String.valueOf(pm.getApplicationLabel(info.applicationInfo)));
		json.put("packagename", PACKAGE);
		json.put("version", info.versionName);
		try (FileOutputStream out = new FileOutputStream(new File(dir, PACKAGE + ".json"))) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		Bitmap icon = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.rgb(255, 152, 0));
		try (FileOutputStream out = new FileOutputStream(new File(dir, PACKAGE + ".png"))) {
			icon.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * One reminder at the morning time of each forecast day still to come, telling its weather.
	 */
	static void postReminders(Context context, WeatherData data) {
		if (data.morning.length() != 5) {
			return;
		}
		for (String[] day : data.days) {
			Time at = new Time();
			at.parse(day[0]);
			at.hour = Integer.parseInt(data.morning.substring(0, 2));
			at.minute = Integer.parseInt(data.morning.substring(3));
			long millis = at.normalize(false);
			if (millis <= System.currentTimeMillis()) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("triggertime", millis);
			values.put("description", data.cityName + " " + day[2] + " " + day[3] + "/" + day[4]);
			context.getContentResolver().insert(WEATHER_REMINDER, values);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
