package com.tellabex.easytrack;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.List;

/**
 * Chinese lunar-calendar labels for Gregorian dates; months are one-based. The conversion is done
 * by the lunar library, which covers the years 1 to 9999.
 */
public class DateLabels {

	private static boolean covered(int year) {
		return year >= 1 && year <= 9999;
	}

	/**
	 * The sexagenary name of the lunar year that starts in this year, for example 丙午 for 2026.
	 */
	public String getYearLabel(int year) {
		return covered(year) ? Lunar.fromYmd(year, 1, 1).getYearInGanZhi() : "";
	}

	/**
	 * The zodiac animal of that lunar year, for example 马 for 2026.
	 */
	public String getYearDetail(int year) {
		return covered(year) ? Lunar.fromYmd(year, 1, 1).getYearShengXiao() : "";
	}

	/**
	 * The day's lunar festival or solar term, or "" for an ordinary day.
	 */
	public String getLabel(int year, int month, int day) {
		if (!covered(year)) {
			return "";
		}
		Lunar lunar = Solar.fromYmd(year, month, day).getLunar();
		List<String> festivals = lunar.getFestivals();
		return festivals.isEmpty() ? lunar.getJieQi() : festivals.get(0);
	}

	/**
	 * The festival or solar term when the day has one; otherwise the lunar day in brackets, " (初八)",
	 * or the lunar month, " (冬月)", on its first day. "" when the date cannot be converted.
	 */
	public String getDateLabel(int year, int month, int day) {
		String label = getLabel(year, month, day);
		if (!covered(year) || label.length() > 0) {
			return label;
		}
		Lunar lunar = Solar.fromYmd(year, month, day).getLunar();
		return " (" + (lunar.getDay() == 1 ? lunar.getMonthInChinese() + "月" : lunar.getDayInChinese()) + ")";
	}

	/**
	 * Shown in place of a date label that is "".
	 */
	public String getDefaultLabel() {
		return "";
	}
}
