/*
 * Stand-in for the weather plugin, a separate app that EasyTrack only talks to (see README): the
 * forecast it serves, read from stubs/weather.txt or the file named by the system property
 * weather.data.
 */
package com.tellabex.easytrack.plugins.weather;

import android.text.format.Time;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

final class WeatherData {
	String cityId = "";
	String cityName = "";
	String morning = "";
	String evening = "";
	/** One entry per forecast day: start, end (both ical text), description, high, low, wind. */
	final List<String[]> days = new ArrayList<String[]>();

	static WeatherData load() {
		WeatherData data = new WeatherData();
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(System.getProperty("weather.data", "stubs/weather.txt")),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			return data;
		}
		for (String line : lines) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("city") && f.length >= 3) {
				data.cityId = f[1];
				data.cityName = f[2];
			} else if (f[0].equals("daytime") && f.length >= 3) {
				data.morning = f[1];
				data.evening = f[2];
			} else if (f[0].equals("day") && f.length >= 6) {
				Time start = new Time();
				start.setToNow();
				start.set(0, 0, 0, start.monthDay + Integer.parseInt(f[1]), start.month, start.year);
				start.normalize(false);
				Time end = new Time(start);
				end.set(59, 59, 23, start.monthDay, start.month, start.year);
				data.days.add(new String[] { start.format2445(), end.format2445(), f[2], f[3], f[4], f[5] });
			}
		}
		return data;
	}
}
