/*
 * Converts between Time objects and text: dates as zero-padded year/month/day, times as two-digit
 * hour and minute, and a 15-character compact form for storage. Parsing reads fixed character
 * positions without checking separators, so input must already have the expected length and
 * layout.
 */
package com.tellabex.easytrack.util;

import android.content.Context;
import android.text.format.Time;

import java.util.Locale;

public class DateTimes {

	public static Time parseDate(String dateString) {
		Time tt = null;
		// Only a 10-character string is parsed; any other length or null returns null.
		if (dateString != null && dateString.length() == 10) {
			int[] dt = splitDate(dateString);
			tt = new Time();
			tt.set(dt[2], dt[1], dt[0]);
		}

		return tt;
	}

	/**
	 * Reads the hour from the first two characters and the minute from character 3 on, so HH:MM
	 * works; nothing checks the length here.
	 */
	public static int[] splitTime(String timeString) {
		int[] result = new int[2];
		result[0] = Integer.parseInt(timeString.substring(0, 2));
		result[1] = Integer.parseInt(timeString.substring(3));
		return result;
	}

	public static Time parseDateTime(String dateString, String timeString) {
		Time tt = null;
		// Both parts must be present with exact lengths 10 and 5, or null is returned.
		if (dateString != null && dateString.length() == 10 && timeString != null && timeString.length() == 5) {
			int[] dt = splitDate(dateString);
			int[] tm = splitTime(timeString);

			tt = new Time();
			// Seconds are set to 0, and normalize(false) carries out-of-range fields over; for
			// example, a minute of 75 becomes minute 15 of the next hour.
			tt.set(0, tm[1], tm[0], dt[2], dt[1], dt[0]);

			tt.normalize(false);

		}
		return tt;

	}

	public static String formatTime(Time t) {

		if (t == null) {
			return "";
		} else {
			return String.format("%02d:%02d", t.hour, t.minute);
		}
	}

	public static int[] splitDate(String dateString) {
		int[] result = new int[3];
		result[0] = Integer.parseInt(dateString.substring(0, 4));
		// Subtracts 1 because Time months run from 0 to 11; a month field of 03 becomes month 2.
		result[1] = Integer.parseInt(dateString.substring(5, 7)) - 1;
		result[2] = Integer.parseInt(dateString.substring(8, 10));
		return result;
	}

	public static String formatDate(Time t) {
		String r;
		if (t == null) {
			r = "";
		} else {
			// Adds 1 back to undo the zero-based Time month before formatting.
			int mm = t.month + 1;
			r = String.format("%04d/%02d/%02d", t.year, mm, t.monthDay);
		}

		return r;
	}

	public static String formatDateTime(Time tt) {
		// A null time gives a single space, since both parts format null as empty.
		return new StringBuilder(formatDate(tt)).append(" ").append(formatTime(tt)).toString();
	}
	
	/**
	 * Returns cn when the default locale's language is Chinese and en otherwise; ctx is not read.
	 */
	public static String getLanguageCode(Context ctx){
		
		if(Locale.getDefault().getLanguage().equals("zh")){
			
			return "cn";
		}
		else return "en";
		
		
	}
	
	/**
	 * Same 15-character compact form and all-zero placeholder as Event.getStartTimeString.
	 */
	public static String formatIcal(Time time) {
		if (time == null) {
			return "00000000T000000";
		} else {
			return time.toString().substring(0, 15);
		}
	}

}
