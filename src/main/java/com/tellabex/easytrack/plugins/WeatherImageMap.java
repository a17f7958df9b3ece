package com.tellabex.easytrack.plugins;

import android.graphics.Color;
import android.text.format.Time;
import android.util.Log;

import com.tellabex.easytrack.R;
import com.tellabex.easytrack.util.DateTimes;

import java.util.HashMap;

/**
 * Maps weather text to icon and background drawable IDs, picking day or night variants from the
 * current time.
 */
public class WeatherImageMap {
	
	/**
	 * Raw maps from weather key to Integer drawable ID. Lookups always go through
	 * normalizeWeather, so only keys listed in weatherNames can be reached.
	 */
	private static HashMap dayIcons = new HashMap();
	private static HashMap nightIcons = new HashMap();

	
	static {

		dayIcons.put("\u6674", R.drawable.sun);
		dayIcons.put("\u591a\u4e91", R.drawable.sun_cloud);
		dayIcons.put("\u9634", R.drawable.cloudy);
		dayIcons.put("\u9635\u96e8", R.drawable.shower);
		dayIcons.put("\u96f7\u9635\u96e8", R.drawable.thunder_shower);
		dayIcons.put("\u51b0\u96f9", R.drawable.hail);
		dayIcons.put("\u96e8\u5939\u96ea", R.drawable.rain_snow);
		dayIcons.put("\u96e8", R.drawable.light_rain);
		dayIcons.put("\u5c0f\u96e8", R.drawable.light_rain);
		dayIcons.put("\u4e2d\u96e8", R.drawable.moderate_rain);
		dayIcons.put("\u5927\u96e8", R.drawable.heavy_rain);
		dayIcons.put("\u66b4\u96e8", R.drawable.storm);
		dayIcons.put("\u5927\u66b4\u96e8", R.drawable.heavy_storm);
		dayIcons.put("\u7279\u5927\u66b4\u96e8", R.drawable.very_heavy_storm);
		dayIcons.put("\u9635\u96ea", R.drawable.snow_shower);
		dayIcons.put("\u96ea", R.drawable.light_snow);
		dayIcons.put("\u5c0f\u96ea", R.drawable.light_snow);
		dayIcons.put("\u4e2d\u96ea", R.drawable.moderate_snow);
		dayIcons.put("\u5927\u96ea", R.drawable.heavy_snow);
		dayIcons.put("\u66b4\u96ea", R.drawable.snow_storm);
		dayIcons.put("\u96fe", R.drawable.frog);
		dayIcons.put("\u51bb\u96e8", R.drawable.ice_rain);
		dayIcons.put("\u6c99\u5c18\u66b4", R.drawable.sand_storm);
		dayIcons.put("\u6d6e\u5c18", R.drawable.dust);
		dayIcons.put("\u626c\u6c99", R.drawable.blowed_sand);
		dayIcons.put("\u5f3a\u6c99\u5c18\u66b4", R.drawable.heavy_sand_storm);
		dayIcons.put("\u973e", R.drawable.smoke);
	
		nightIcons.put("\u6674", R.drawable.moon);
		nightIcons.put("\u591a\u4e91", R.drawable.moon_cloud);
		nightIcons.put("\u9634", R.drawable.cloudy);
		nightIcons.put("\u9635\u96e8", R.drawable.shower);
		nightIcons.put("\u96f7\u9635\u96e8", R.drawable.thunder_shower);
		nightIcons.put("\u51b0\u96f9", R.drawable.hail);
		nightIcons.put("\u96e8\u5939\u96ea", R.drawable.rain_snow);
		nightIcons.put("\u96e8", R.drawable.light_rain);
		nightIcons.put("\u5c0f\u96e8", R.drawable.light_rain);
		nightIcons.put("\u4e2d\u96e8", R.drawable.moderate_rain);
		nightIcons.put("\u5927\u96e8", R.drawable.heavy_rain);
		nightIcons.put("\u66b4\u96e8", R.drawable.storm);
		nightIcons.put("\u5927\u66b4\u96e8", R.drawable.heavy_storm);
		nightIcons.put("\u7279\u5927\u66b4\u96e8", R.drawable.very_heavy_storm);
		nightIcons.put("\u9635\u96ea", R.drawable.snow_shower);
		nightIcons.put("\u96ea", R.drawable.light_snow);
		nightIcons.put("\u5c0f\u96ea", R.drawable.light_snow);
		nightIcons.put("\u4e2d\u96ea", R.drawable.moderate_snow);
		nightIcons.put("\u5927\u96ea", R.drawable.heavy_snow);
		nightIcons.put("\u66b4\u96ea", R.drawable.snow_storm);
		nightIcons.put("\u96fe", R.drawable.frog);
		nightIcons.put("\u51bb\u96e8", R.drawable.ice_rain);
		nightIcons.put("\u6c99\u5c18\u66b4", R.drawable.sand_storm);
		nightIcons.put("\u6d6e\u5c18", R.drawable.dust);
		nightIcons.put("\u626c\u6c99", R.drawable.blowed_sand);
		nightIcons.put("\u5f3a\u6c99\u5c18\u66b4", R.drawable.heavy_sand_storm);
		nightIcons.put("\u973e", R.drawable.smoke);
		
	}

	private static String[] weatherNames = {"\u6674","\u9634","\u591a\u4e91", "\u96f7\u9635\u96e8", "\u9635\u96e8", "\u51b0\u96f9", "\u96e8\u5939\u96ea", "\u5c0f\u96e8", "\u4e2d\u96e8", 
		"\u5927\u96e8", "\u7279\u5927\u66b4\u96e8", "\u5927\u66b4\u96e8", "\u66b4\u96e8", "\u51bb\u96e8", "\u96e8",
		"\u9635\u96ea", "\u5c0f\u96ea", "\u4e2d\u96ea", "\u5927\u96ea", "\u66b4\u96ea", "\u96ea", "\u96fe",
		"\u5f3a\u6c99\u5c18\u66b4", "\u6c99\u5c18\u66b4", "\u6d6e\u5c18", 
		"\u626c\u6c99", "\u973e"};

	/**
	 * Only the cloudy daytime title background gets dark gray text, rgb(69,69,69). Every other ID,
	 * including -1, gets white.
	 */
	public static int getTitleColor(int background){
	int titlecolor=Color.WHITE;
	     switch(background){
		     case R.drawable.agenda_aw_title_day_c_bg:
        	        titlecolor=Color.rgb(69,69,69);break;
		     default:
			        break;
	     }
	     return titlecolor;
	}
	
	/**
	 * get weather icon by given weather and current time.
	 * @param weather day's weather
	 * @param dayStart morning time
	 * @param dayEnd evening time
	 * @return weather icon ID; unknown icon if weather is empty or not recognized,
	 * or if dayStart, dayEnd is null or their length not equal 5;
	 * -1 if no icon is mapped for the weather
	 */
	public static int getWeatherIconByTime(String weather, String dayStart, String dayEnd) {
		int iconId = R.drawable.unknown;
		
		Time time = new Time();
		time.setToNow();
		String currentTime = DateTimes.formatTime(time);

		if (dayStart==null || dayStart.length()!=5
				|| dayEnd==null||dayEnd.length()!=5) {
			return iconId;
		}
		
		String weatherKey = normalizeWeather(weather);
		if (weatherKey.length()==0)
			return iconId;
		
		Integer icon = null;
		// Times are compared as strings, which follows clock order only when all three share one
		// zero-padded five-character form. Day is the half-open range [dayStart, dayEnd). If
		// dayStart is not before dayEnd, the night map is always used.
		if (currentTime.compareTo(dayStart)>=0 && currentTime.compareTo(dayEnd)<0) {

			icon = (Integer) dayIcons.get(weatherKey);
		} else {
			
			icon = (Integer) nightIcons.get(weatherKey);
		}
		
		// Gives -1, not the unknown icon, when the key is recognised but missing from the chosen
		// map.
		return icon==null? -1 : icon.intValue();
	}
	
	/**
	 * @param weather day's weather
	 * @param isDayTime true means day time, otherwise night time. 
	 * @return weather icon ID; unknown icon if weather is empty or not recognized,
	 * -1 if no icon is mapped for the weather
	 */
	public static int getWeatherIcon(String weather, boolean isDayTime) {
		String weatherKey = normalizeWeather(weather);
		if (weatherKey.length()==0)
			return R.drawable.unknown;
		
		Integer icon = isDayTime ? 
				((Integer) dayIcons.get(weatherKey)) : ((Integer) nightIcons.get(weatherKey));
		
		return icon==null? -1 : icon.intValue();
	}
	
	public static String normalizeWeather(String weather) {
		if (weather==null || weather.length()==0)
			return "";
		
		int i=0;
		for (i=0; i<weatherNames.length; i++) {
			if (weather.indexOf(weatherNames[i])>=0)
				break;
		}
		if (i==weatherNames.length)
			i=-1;
		return (i==-1) ? "" :  weatherNames[i];
	}
	
	/**
	 * split Chinese weather text like "\u9634\u8f6c\u96e8" at "\u8f6c" and pick 
	 * corresponding weather according to the given time
	 * if text does not contain "\u8f6c", return original text
	 * @param source Chinese weather text like "\u9634\u8f6c\u96e8"
	 * @param time Current Time
	 * @return corresponding weather or original text
	 */
	public static String pickWeatherPart(String source, Time time) {
		String[] texts = splitWeatherText(source);
		if (texts==null)
			return source;
		
		String part = "";
		
		// A trailing separator leaves texts[1] empty, so the first part is used at any hour.
		if (!"".equals(texts[1])) {
			part = isDaytime(time) ? texts[0] : texts[1];
		} else {
			part = texts[0];
		}
		
		return part;		
	}
	
	/**
	 * Check if it equals daytime: hour 16 and earlier is daytime
	 */
	public static boolean isDaytime(Time time) {
		// Hours 0 through 16 count as day: 16:59 is day and 17:00 is night, so early morning also
		// counts as day.
		return time.hour>16 ? false : true;
	}
	
	/**
	 * get background images by given weather and current time.
	 * Two images are returned. Index 0 is title bar background, index 1 is clock face background
	 * @param weather day's weather
	 * @param dayStart morning time
	 * @param dayEnd evening time
	 * @return two background image IDs;
	 * if weather is empty, dayStart, dayEnd is null or their length not equal 5,
	 * return null
	 */
	public static int[] getBackgroundImages(String weather, String dayStart, String dayEnd) {
		if (weather==null || weather.length()==0)
			return null;		
		if (dayStart==null || dayStart.length()!=5
				|| dayEnd==null||dayEnd.length()!=5)
			return null;
		
		int[] ids = new int[]{-1, -1};
		
		Time time = new Time();
		time.setToNow();
		String currentTime = DateTimes.formatTime(time);
		
		
		// Text with neither of the two sunny keys, including unrecognised text, takes the cloudy
		// backgrounds. Once past the checks, both IDs are always set.
		if (weather.indexOf("\u6674")<0 && weather.indexOf("\u591a\u4e91")<0) {
			//cloudy or unknown
			if (currentTime.compareTo(dayStart)>=0 && currentTime.compareTo(dayEnd)<0) {
				ids[0] = R.drawable.agenda_aw_title_day_c_bg;
				ids[1] = R.drawable.agenda_aw_clock_day_c_bg;
				Log.d("EasyTrack:WeatherImageMapCN", "weather bg: morning and cloudy"
						+dayStart+" "+dayEnd+" "+currentTime);
			} else {
				ids[0] = R.drawable.agenda_aw_title_night_c_bg;
				ids[1] = R.drawable.agenda_aw_clock_night_c_bg;
				Log.d("EasyTrack:WeatherImageMapCN", "weather bg: evening and cloudy"
						+dayStart+" "+dayEnd+" "+currentTime);
			}
		} else {
			//sunny
			if (currentTime.compareTo(dayStart)>=0 && currentTime.compareTo(dayEnd)<0) {
				ids[0] = R.drawable.agenda_aw_title_day_s_bg;
				ids[1] = R.drawable.agenda_aw_clock_day_s_bg;
				Log.d("EasyTrack:WeatherImageMapCN", "weather bg: morning and sunny"
						+dayStart+" "+dayEnd+" "+currentTime);
			} else {
				ids[0] = R.drawable.agenda_aw_title_night_s_bg;
				ids[1] = R.drawable.agenda_aw_clock_night_s_bg;
				Log.d("EasyTrack:WeatherImageMapCN", "weather bg: evening and sunny"
						+dayStart+" "+dayEnd+" "+currentTime);
			}
		}
		
		return ids;
	}
	
	public static String[] splitWeatherText(String source) {
		if (source==null)
			return null;
		
		String[] texts = new String[2];
		// Only the first separator splits, and any later ones stay in texts[1]. A non-null source
		// never yields null.
		int index = source.indexOf("\u8f6c");
		if (index<0) {
			texts[0] = source;
			texts[1] = "";
			return texts;
		}

		texts[0] = source.substring(0, index);
		texts[1] = source.substring(index+1);
		
		return texts;
	}
}
