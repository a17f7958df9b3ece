/*
 * A panel listing daily weather: setWeather inflates one weather_item row per EventRecord into
 * weather_item_container. Each row shows the date, weekday, description, conditions text,
 * temperature, wind and up to two icons from WeatherImageMap. When it has no data, onDraw paints a
 * message instead.
 */
package com.tellabex.easytrack.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellabex.easytrack.R;
import com.tellabex.easytrack.Util;
import com.tellabex.easytrack.model.EventRecord;
import com.tellabex.easytrack.plugins.WeatherImageMap;

import java.util.ArrayList;

public class WeatherView extends BackgroundContainer {
	
	private Paint textPaint = new Paint();
	/**
	 * Holds EventRecord items; it stays null until setWeather gets a non-empty list.
	 */
	private ArrayList weatherList = null;
	
	public WeatherView(Context context) {
		super(context);
		initTextPaint();
	}

	public WeatherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTextPaint();
	}

	public WeatherView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTextPaint();
	}
	
	private void initTextPaint() {
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.rgb(0, 162, 232));	//A blue color
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only the no-data message is drawn here; rows with data are child views.
		if (weatherList == null || weatherList.size() == 0) {
			textPaint.setTextSize(40);
			canvas.drawText(getContext().getString(R.string.weather_no_data), 5, 50, textPaint);
			return;	
		}
	}

	public void setWeather(ArrayList weatherList) {
		// A null or empty list is ignored, so the previous rows and list are kept.
		if (weatherList == null || weatherList.size() == 0) {
			return;
		}
		
		Cursor c = getContext().getContentResolver().query(AgendaAppWidgetProvider.morningEveningUri, 
				null, null, null, null);
		
		if (c != null && c.getCount() == 2) {
			c.moveToFirst();
			c.moveToNext();
		}
		
		if (c != null) {
			c.close();
		}
		
		this.weatherList = weatherList;
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout container = (LinearLayout)findViewById(R.id.weather_item_container);
		// Old rows are removed, so each call replaces the list instead of appending to it.
		container.removeAllViews();
		// One params object is shared by all rows: 30 dp side margins, 12 dp top and 4 dp bottom.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(Util.dpToPx(getContext(), 30), Util.dpToPx(getContext(), 12), Util.dpToPx(getContext(), 30), Util.dpToPx(getContext(), 4));
		EventRecord rcd = null;
		for (int i = 0; i < weatherList.size(); i++) {
			
			rcd = (EventRecord)weatherList.get(i);
			
			LinearLayout item = (LinearLayout)inflater.inflate(R.layout.weather_item, null);
			
			// The month is shown as the stored value plus one, so a stored 0 with monthDay 5
			// prints as 1/5.
			int month = rcd.startTime.month + 1;
			int day = rcd.startTime.monthDay;
			
			((TextView)item.findViewById(R.id.w_date)).setText(month + "/" + day);
			((TextView)item.findViewById(R.id.w_time)).setText(Util.getWeekdayName(rcd.startTime.weekDay, getContext()));
			
			// Set name
			((TextView)item.findViewById(R.id.location)).setText(rcd.description);
			((TextView)item.findViewById(R.id.w_des)).setText(rcd.repeatText);
			
			// location and category are joined with a slash and the R.string.tu suffix is added.
			// "12" and "20" give "12/20" plus the suffix, a single non-empty value shows alone,
			// and two empties leave only the suffix.
			String low = rcd.location == null? "" : rcd.location;
			String high = rcd.category == null ? "" : rcd.category;
			
			if (low.length() == 0) {
				low = high;
			} else {
				if (high.length() != 0) {
					low = low + "/" +high;
				}
			}
			
			low = low + getContext().getString(R.string.tu);
			((TextView)item.findViewById(R.id.temperature)).setText(low);
			
			String wind = rcd.resultText != null ? rcd.resultText : "";
			// A literal "null" text is shown as an empty wind field.
			if ("null".equals(wind)) wind = "";
			
			((TextView)item.findViewById(R.id.wind)).setText(wind);
			
			// When splitting succeeds, the first part sets the first icon with flag true. The
			// second part, or the first again when the second is empty, sets the other icon with
			// flag false.
			String[] strWeather = WeatherImageMap.splitWeatherText(rcd.repeatText);
			
			if (strWeather != null) {
				((ImageView)item.findViewById(R.id.weatherimg1)).setImageResource(WeatherImageMap.getWeatherIcon(strWeather[0], true));
				if (!"".equals(strWeather[1])) {
					((ImageView)item.findViewById(R.id.weatherimg2)).setImageResource(WeatherImageMap.getWeatherIcon(strWeather[1], false));
				} else {	//No second weather, only use first one for both
					((ImageView)item.findViewById(R.id.weatherimg2)).setImageResource(WeatherImageMap.getWeatherIcon(strWeather[0], false));
				}
			}
			
			container.addView(item, params);
		}
		return;
	}
}
