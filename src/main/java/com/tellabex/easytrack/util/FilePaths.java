/*
 * Builds names and paths for an event's files under an easytrack folder in external storage. A
 * name is the event name plus .json or .png, and a null name becomes the text null through
 * String.valueOf.
 */
package com.tellabex.easytrack.util;

import android.os.Environment;

public class FilePaths {
	public final static String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/easytrack";
	
	public static String jsonName(String eventName){
		return new StringBuilder(String.valueOf(eventName)).append(".json").toString();
	}
	public static String pngName(String eventName){
		return new StringBuilder(String.valueOf(eventName)).append(".png").toString();
	}
	
	public static String pngPath(String eventName){
		return new StringBuilder(baseDir).append("/").append(pngName(eventName)).toString();
	}

}
