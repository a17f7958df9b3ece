/*
 * Stand-in for the weather plugin's content provider, authority
 * com.tellabex.easytrack.plugins.weatherprovider (see README). Paths: currentweather (one row per
 * forecast day), morningevening (two rows: the day's start and end, "HH:mm") and
 * cityname/<city id>. Rows are computed from WeatherData on each query.
 */
package com.tellabex.easytrack.plugins.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

public class WeatherProvider extends ContentProvider {
	public static final String AUTHORITY = "com.tellabex.easytrack.plugins.weatherprovider";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		WeatherData data = WeatherData.load();
		List<String> path = uri.getPathSegments();
		String what = path.isEmpty() ? "" : path.get(0);
		if (what.equals("currentweather")) {
			MatrixCursor c = new MatrixCursor(new String[] { "description", "high", "low", "city_id",
					"start_time", "end_time", "wind" });
			for (String[] day : data.days) {
				// start_time carries a one-character prefix before its ical time.
				c.addRow(new Object[] { day[2], day[3], day[4], data.cityId, "S" + day[0], day[1], day[5] });
			}
			return c;
		} else if (what.equals("morningevening")) {
			MatrixCursor c = new MatrixCursor(new String[] { "time" });
			c.addRow(new Object[] { data.morning });
			c.addRow(new Object[] { data.evening });
			return c;
		} else if (what.equals("cityname") && path.size() > 1) {
			MatrixCursor c = new MatrixCursor(new String[] { "name" });
			if (path.get(1).equals(data.cityId)) {
				c.addRow(new Object[] { data.cityName });
			}
			return c;
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
