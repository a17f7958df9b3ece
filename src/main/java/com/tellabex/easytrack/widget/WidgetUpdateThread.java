/*
 * Draws a month calendar home-screen widget on a background thread and hands the result to
 * AppWidgetManager, one widget id after another. run waits until the service reports its data
 * loaded and sets the service's paused flag while it works. For each widget it reads or creates
 * that widget's CalendarLayoutParams, picks a layout with getLayoutId and fills 42 day cells
 * through updateDayCell. For a clicked day with events it also fills the event panel through
 * updateArrow and updateEvents. Cells and arrow buttons carry PendingIntents back to
 * CalendarAppWidgetService with a day and a command number, and setClickState must be called
 * before start() so run sees the click. The thread shares widgetStates, events, dataLoaded and
 * paused with the service, and keeps year, month, selectedDay, layoutId and leadingDays in each
 * widget's params between renders.
 */
package com.tellabex.easytrack.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.tellabex.easytrack.DateLabels;
import com.tellabex.easytrack.EventEditorActivity;
import com.tellabex.easytrack.EventListActivity;
import com.tellabex.easytrack.R;
import com.tellabex.easytrack.Util;
import com.tellabex.easytrack.model.Event;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Each instance does one pass of drawing. The constructor fixes the widget set and resetToNow,
 * setClickState supplies the click, and run does the work. Fields written before start() are
 * visible inside run because Thread.start orders everything the caller did before it ahead of the
 * new thread's actions, so none of these fields needs to be volatile as long as that order is
 * kept.
 */
class WidgetUpdateThread extends Thread {
	
	private static final String TAG = "EasyTrack:CalendarAppWidgetService";
	
	/**
	 * Count of previous-month cells drawn for the widget being rendered. run resets it to 0 for
	 * each widget, updateDayCell raises it once per leading cell, and run copies it into
	 * params.leadingDays after the grid is filled.
	 */
	private int leadingDays = 0;
	/**
	 * Day of the month that was clicked, set by setClickState, with -1 meaning none. It is
	 * compared with every current-month day in updateDayCell, turned into a grid position by
	 * getClickPosition and used as the day shown in the event panel.
	 */
	private int selectedDay = -1;
	/**
	 * Ids to draw in this pass. When the constructor receives null, loadWidgetIds fills it with
	 * every id placed for CalendarAppWidgetProvider.
	 */
	private int[] widgetIds = null;
	/**
	 * True when this pass answers a tap on a day cell. It decides whether getClickPosition runs,
	 * whether getLayoutId may pick a line layout and whether the event panel is filled.
	 */
	private boolean clicked = false;
	/**
	 * When true, run moves each widget's params.year and params.month to the current month before
	 * drawing, so the widgets drop whatever month they were scrolled to.
	 */
	private boolean resetToNow = false;
	final private CalendarAppWidgetService service;
	
	/**
	 * When widgetIds is null, loadWidgetIds runs here on the calling thread rather than in run. It
	 * stores the full id list and makes sure every placed widget already has an entry in
	 * service.widgetStates before the thread starts.
	 */
	public WidgetUpdateThread(CalendarAppWidgetService service, int[] widgetIds, boolean resetToNow) {
		this.service = service;
		this.resetToNow = resetToNow;
		if(widgetIds != null) {
			this.widgetIds = widgetIds;
			Log.d(TAG, "Update some widgets");
		} else {
			loadWidgetIds();
			Log.d(TAG, "Refresh mWidgets");
		}
	}
	
	/**
	 * Picks the layout whose event panel opens under the clicked row. Rows 0 to 5 map to line1 to
	 * line6, but only when the selected day has events; every other case returns the plain
	 * calendar_widget layout. Without a click, params.selectedDay is reset to -1 so no day stays
	 * selected.
	 */
	private int getLayoutId(int year, int monthOfYear, int viewSelected, boolean isClicked,
			int[] clickPosition, CalendarLayoutParams params) {
		// Every path that does not return a line layout ends with this plain layout, which run
		// treats as "no event panel".
		int resId = R.layout.calendar_widget;
		if(clickPosition!=null) {
			Log.d(TAG, "getUIId, day="+viewSelected+" isclicked="+isClicked+" pos[1]="+clickPosition[1]+
					" selectedDay="+params.selectedDay);
		} else {
			Log.d(TAG, "getUIId, day="+viewSelected+" isclicked="+isClicked+" pos=null");
		}
		if(isClicked) {
			if(clickPosition!=null) {
				// hasEvent takes the 0-based month stored in params.month, the same numbering Time
				// uses.
				boolean showEvents = hasEvent(year, monthOfYear, viewSelected);
				Log.d(TAG, "getUIId, hasEvent="+showEvents);
				// clickPosition[1] is the grid row from getClickPosition. For a 42-cell grid it
				// runs from 0 to 5, so each row has its own layout with the panel opening beneath
				// it.
				switch(clickPosition[1]) {
				case 0:
					if(showEvents) {
						resId = R.layout.calendar_widget_line1;
					}
					break;
				case 1:
					if(showEvents) {
						resId = R.layout.calendar_widget_line2;
					}
					break;
				case 2:
					if(showEvents) {
						resId = R.layout.calendar_widget_line3;
					}
					break;
				case 3:
					if(showEvents) {
						resId = R.layout.calendar_widget_line4;
					}
					break;
				case 4:
					if(showEvents) {
						resId = R.layout.calendar_widget_line5;
					}
					break;
				case 5:
					if(showEvents) {
						resId = R.layout.calendar_widget_line6;
					}
				default:
						break;
				}
			}
		} else {
			params.selectedDay = -1;
		}
		return resId;
	}
	
	/**
	 * Replaces widgetIds with every id AppWidgetManager reports for CalendarAppWidgetProvider. It
	 * then creates a state for any id that has none yet. The containsKey check keeps existing
	 * states untouched, so a widget's shown month and its selection carry over to the next render.
	 */
	private void loadWidgetIds() {
		AppWidgetManager manager = AppWidgetManager.getInstance(service);
		widgetIds = manager.getAppWidgetIds(new ComponentName(service, CalendarAppWidgetProvider.class));
		for(int i=0; i<widgetIds.length; i++) {
			if(!service.widgetStates.containsKey(widgetIds[i])) {
				CalendarLayoutParams params = service.createWidgetState(widgetIds[i]);
				service.widgetStates.put(widgetIds[i], params);
			}
		}
	}
	
	/**
	 * Hides all nine event slots, laid out as three rows of three, along with their badges and the
	 * six splitters between slots in a row. updateEvents calls this first so only the slots it
	 * fills afterwards are visible, whatever the layout's own defaults are. The first slot of each
	 * row has no splitter.
	 */
	private void hideAllEvents(RemoteViews views) {
		views.setViewVisibility(R.id.aw_event_badge_00, View.GONE);
		views.setViewVisibility(R.id.aw_event_00, View.GONE);
		views.setViewVisibility(R.id.aw_event_splitter_01, View.GONE);
		views.setViewVisibility(R.id.aw_event_badge_01, View.GONE);
		views.setViewVisibility(R.id.aw_event_01, View.GONE);
		views.setViewVisibility(R.id.aw_event_splitter_02, View.GONE);
		views.setViewVisibility(R.id.aw_event_badge_02, View.GONE);
		views.setViewVisibility(R.id.aw_event_02, View.GONE);
		views.setViewVisibility(R.id.aw_event_badge_10, View.GONE);
		views.setViewVisibility(R.id.aw_event_10, View.GONE);
		views.setViewVisibility(R.id.aw_event_splitter_11, View.GONE);
		views.setViewVisibility(R.id.aw_event_badge_11, View.GONE);
		views.setViewVisibility(R.id.aw_event_11, View.GONE);
		views.setViewVisibility(R.id.aw_event_splitter_12, View.GONE);
		views.setViewVisibility(R.id.aw_event_badge_12, View.GONE);
		views.setViewVisibility(R.id.aw_event_12, View.GONE);
		views.setViewVisibility(R.id.aw_event_badge_20, View.GONE);
		views.setViewVisibility(R.id.aw_event_20, View.GONE);
		views.setViewVisibility(R.id.aw_event_splitter_21, View.GONE);
		views.setViewVisibility(R.id.aw_event_badge_21, View.GONE);
		views.setViewVisibility(R.id.aw_event_21, View.GONE);
		views.setViewVisibility(R.id.aw_event_splitter_22, View.GONE);
		views.setViewVisibility(R.id.aw_event_badge_22, View.GONE);
		views.setViewVisibility(R.id.aw_event_22, View.GONE);
	}
	
	/**
	 * Shows the arrow above column x and makes the other six INVISIBLE rather than GONE, which
	 * keeps their space so the row of arrows does not shift. x comes from getClickPosition and
	 * lies between 0 and 6. Any other value falls to default and leaves every arrow as the layout
	 * set it.
	 */
	private void updateArrow(RemoteViews views, int x) {
		Log.d(TAG, "Upadte arrow: pos="+x);
		switch(x) {
		case 0:
			views.setViewVisibility(R.id.aw_arrow_u0, View.VISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u1, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u2, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u3, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u4, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u5, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u6, View.INVISIBLE);
			break;
		case 1:
			views.setViewVisibility(R.id.aw_arrow_u0, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u1, View.VISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u2, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u3, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u4, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u5, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u6, View.INVISIBLE);
			break;
		case 2:
			views.setViewVisibility(R.id.aw_arrow_u0, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u1, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u2, View.VISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u3, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u4, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u5, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u6, View.INVISIBLE);
			break;
		case 3:
			views.setViewVisibility(R.id.aw_arrow_u0, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u1, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u2, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u3, View.VISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u4, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u5, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u6, View.INVISIBLE);
			break;
		case 4:
			views.setViewVisibility(R.id.aw_arrow_u0, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u1, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u2, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u3, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u4, View.VISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u5, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u6, View.INVISIBLE);
			break;
		case 5:
			views.setViewVisibility(R.id.aw_arrow_u0, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u1, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u2, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u3, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u4, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u5, View.VISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u6, View.INVISIBLE);
			break;
		case 6:
			views.setViewVisibility(R.id.aw_arrow_u0, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u1, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u2, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u3, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u4, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u5, View.INVISIBLE);
			views.setViewVisibility(R.id.aw_arrow_u6, View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fills one grid cell and uses up one unit from exactly one of the three shared counters.
	 * dayResId gets the day number and otherDayResId gets the label from DateLabels. bgResId gets
	 * the background and, for days of the shown month only, the click intent. monthCells and
	 * nextCells are the starting values of their counters, needed to turn the counts still left
	 * back into day numbers. DateLabels takes a 1-based month while hasEvent takes Time's 0-based
	 * month.
	 */
	private void updateDayCell(RemoteViews views, int dayResId, int otherDayResId,
			int bgResId, Counter prevCellsLeft, int monthCells, Counter monthCellsLeft,
			int nextCells, Counter nextCellsLeft, Time preMonthTime, Time curMonthTime,
			Time aftMonthTime, CalendarLayoutParams params, int lastIndex) {
		
		int mday = 0;		
		// The branches are tried in the order previous, current, next, so the first counter still
		// above zero decides which month this cell shows. A call made with all three counters at
		// zero changes nothing.
		if(prevCellsLeft.getValue()>0) {
			// preMonthTime holds the last day of the previous month, so the leading cells count
			// back from it. Example: a last day of 30 with prevCellsLeft at 3 gives 28, 29, 30 in turn.
			mday = preMonthTime.monthDay - prevCellsLeft.getValue()+1;
			views.setTextViewText(dayResId, Integer.toString(mday));
			// Leading cells start in column 0, which is Sunday in Time.weekDay numbering, so this
			// value never wraps. Example: a month whose first day has weekDay 3 has a previous
			// last day with weekDay 2. prevCellsLeft then runs 3, 2, 1, giving wday 0, 1, 2.
			int wday = preMonthTime.weekDay - prevCellsLeft.getValue()+1;
			// In Time's numbering 0 is Sunday and 6 is Saturday. Weekend days of the neighbouring
			// months are pink, and their other days are light gray.
			if(wday==0 || wday==6) {
				views.setTextColor(dayResId, CalendarAppWidgetService.colorPink);
				views.setTextColor(otherDayResId, CalendarAppWidgetService.colorPink);
			} else {
				views.setTextColor(dayResId, CalendarAppWidgetService.colorLightGray);
				views.setTextColor(otherDayResId, CalendarAppWidgetService.colorLightGray);
			}
			DateLabels labels = new DateLabels();
			// DateLabels takes a 1-based month, hence month + 1. hasEvent below is passed the
			// 0-based month unchanged.
			String lable = labels.getDateLabel(preMonthTime.year, preMonthTime.month+1, mday);
			// A null or empty label falls back to the default label, and the color chosen above
			// stays.
			if(lable==null || "".equals(lable)) {
				lable = labels.getDefaultLabel();
			} else {
				// A weekday whose label does not start with " (" is colored pink like a weekend.
				if(wday!=0 && wday!=6 && !lable.startsWith(" (")) {
					views.setTextColor(dayResId, CalendarAppWidgetService.colorPink);
					views.setTextColor(otherDayResId, CalendarAppWidgetService.colorPink);
				}
			}
			views.setTextViewText(otherDayResId, lable);
			if(hasEvent(preMonthTime.year, preMonthTime.month, mday)) {
				views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_day_events);
			} else {
				views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_button_bg);
			}
			prevCellsLeft.decrease(1);
			// Feeds params.leadingDays, which getClickPosition later uses as the column of day 1.
			leadingDays++;
		} else if(monthCellsLeft.getValue()>0){
			// curMonthTime.monthDay is 1 and monthCellsLeft starts at monthCells, so the first call yields
			// day 1 and each later call one more.
			mday = curMonthTime.monthDay + monthCells - monthCellsLeft.getValue();
			views.setTextViewText(dayResId, Integer.toString(mday));
			DateLabels labels = new DateLabels();
			// Example: in a month whose first day has weekDay 3, day 5 gives (3 + 4) % 7 = 0, a
			// Sunday.
			int wday = (curMonthTime.weekDay + mday - 1) % 7;
			String lable = labels.getDateLabel(curMonthTime.year, curMonthTime.month+1, mday);
			// Without a label, weekends are red and weekdays black. With a label, only a weekday
			// whose label starts with " (" stays black, and every other labelled day is red.
			if(lable==null || "".equals(lable)) {
				lable = labels.getDefaultLabel();
				if(wday==0 || wday==6) {
					views.setTextColor(dayResId, CalendarAppWidgetService.colorRed);
					views.setTextColor(otherDayResId, CalendarAppWidgetService.colorRed);
				} else {
					views.setTextColor(dayResId, CalendarAppWidgetService.colorBlack);
					views.setTextColor(otherDayResId, CalendarAppWidgetService.colorBlack);
				}
			} else {
				if(lable.startsWith(" (") 
						&& wday!=0 && wday!=6) {
					views.setTextColor(dayResId, CalendarAppWidgetService.colorBlack);
					views.setTextColor(otherDayResId, CalendarAppWidgetService.colorBlack);
				} else {
					views.setTextColor(dayResId, CalendarAppWidgetService.colorRed);
					views.setTextColor(otherDayResId, CalendarAppWidgetService.colorRed);
				}
			}
			views.setTextViewText(otherDayResId, lable);

			// command sent on click; 6 when this cell is the selected day
			int cmd = 1;
			// The branches below pick the background from three facts: whether the day is today,
			// whether it has events, and whether it is the selected day. A selected day always
			// sends command 6 and ends with params.selectedDay equal to mday; when lastIndex already
			// equals mday the index is left as it was.
			if(Util.isToday(curMonthTime.year, curMonthTime.month, mday)) {
				if(hasEvent(curMonthTime.year, curMonthTime.month, mday)) { //events and today
					if(mday == selectedDay) {//clicked
						if(lastIndex==-1) {
							params.selectedDay = mday;
							cmd = 6;
							views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_today_events_selected);
						} else {
							if(mday!=lastIndex) {
								params.selectedDay = mday;
							}
							cmd = 6;
							views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_today_events_selected);
						}
					} else {
						views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_button_today_events_bg);
					}
				} else {//no events and today
					if(mday == selectedDay) {//clicked
						if(lastIndex==-1) {
							params.selectedDay = mday;
							cmd = 6;
							views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_today_selected);
						} else {
							if(mday!=lastIndex) {
								params.selectedDay = mday;
							}
							cmd = 6;
							views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_today_selected);
						}
					} else {
						views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_button_today_bg);
					}
				}
			} else {
				if(hasEvent(curMonthTime.year, curMonthTime.month, mday)) { //events but not today
					if(mday == selectedDay) {//clicked
						if(lastIndex==-1) {
							params.selectedDay = mday;
							cmd = 6;
							views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_day_event_selected);
						} else {
							if(mday!=lastIndex) {
								params.selectedDay = mday;
							}
							cmd = 6;
							views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_day_event_selected);
						}
					} else {
						views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_button_event_bg);
					}
				} else {//no events and not today
					if(mday == selectedDay) {//clicked
						if(lastIndex==-1) {
							params.selectedDay = mday;
							cmd = 6;
							views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_day_selected_bg);
							Log.d(TAG, "Set cmd as add 1");
						} else {
							if(mday!=lastIndex) {
								params.selectedDay = mday;
								Log.d(TAG, "Set cmd as add 2");
							}
							cmd = 6;
							views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_day_selected_bg);
						}
					} else {
						views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_button_bg);
					}
				}
			}
			// Each cell's PendingIntent gets its own data URI built from params.widgetId, the day and
			// the command. Android treats intents that differ only in extras as the same, so
			// without this every cell would share one PendingIntent. Example: params.widgetId 12, day
			// 5 and command 1 give the id 1251.
			Intent intent = new Intent("com.tellabex.easytrack.update_widget");
			Uri.Builder builder = Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
			ContentUris.appendId(builder,
					Long.parseLong(""+params.widgetId+""+mday+""+cmd));
			intent.setData(builder.build());
			// The explicit class routes the tap to CalendarAppWidgetService. "data.selectedday"
			// and "data.awid" tell it which day of which widget was tapped, and "data.isclick"
			// marks the intent as a tap.
			intent.setClass(service, CalendarAppWidgetService.class);
			intent.putExtra("data.selectedday", mday);
			intent.putExtra("data.isclick", true);
			intent.putExtra("command", cmd);
			intent.putExtra("data.awids", "");
			intent.putExtra("data.awid", params.widgetId);
			// FLAG_ONE_SHOT lets this PendingIntent be sent only once. Request code 0 is shared by
			// all cells, so only the data URI keeps one cell's intent apart from another's.
			PendingIntent pintent = PendingIntent.getService(service.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			views.setOnClickPendingIntent(bgResId, pintent);
			
			monthCellsLeft.decrease(1);
		} else if(nextCellsLeft.getValue()>0){
			// aftMonthTime.monthDay is 1 after normalization, so the trailing cells read 1, 2, 3
			// and so on.
			mday = aftMonthTime.monthDay + nextCells - nextCellsLeft.getValue();
			// Example: a following month that starts on weekDay 5 gives its third trailing cell 5
			// + 2 = 7, which wraps to 0, a Sunday.
			int wday = aftMonthTime.weekDay + nextCells - nextCellsLeft.getValue();
			if(wday>=7) {
				wday = wday % 7;
			}
			views.setTextViewText(dayResId, Integer.toString(mday));
			if(wday==0 || wday==6) {
				views.setTextColor(dayResId, CalendarAppWidgetService.colorPink);
				views.setTextColor(otherDayResId, CalendarAppWidgetService.colorPink);
			} else {
				views.setTextColor(dayResId, CalendarAppWidgetService.colorLightGray);
				views.setTextColor(otherDayResId, CalendarAppWidgetService.colorLightGray);
			}
			DateLabels labels = new DateLabels();
			String lable = labels.getDateLabel(aftMonthTime.year, aftMonthTime.month+1, mday);
			if(lable==null || "".equals(lable)) {
				lable = labels.getDefaultLabel();
			} else {
				if(wday!=0 && wday!=6 && !lable.startsWith(" (")) {
					views.setTextColor(dayResId, CalendarAppWidgetService.colorPink);
					views.setTextColor(otherDayResId, CalendarAppWidgetService.colorPink);
				}
			}
			views.setTextViewText(otherDayResId, lable);
			// Trailing cells, like leading ones, only show events through their background. No
			// click intent is set for them here.
			if(hasEvent(aftMonthTime.year, aftMonthTime.month, mday)) {
				views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_day_events);
			} else {
				views.setInt(bgResId, "setBackgroundResource", R.drawable.aw_button_bg);
			}
			nextCellsLeft.decrease(1);
		}
	}
	
	/**
	 * Fills the event panel for one day, with month 0-based. It collects every event whose own
	 * time falls on the date, adds those in extraEvents not already present, hides every slot and
	 * then fills the slots in order. With nine or fewer events each one gets a slot. With ten or
	 * more, the ninth slot becomes a link to the day's event list instead.
	 */
	private void updateEvents(RemoteViews views, int year, int month, int day, ArrayList extraEvents) {
		Log.d(TAG, "updateEvents year="+year+" month="+month+" day="+day);
		// With no events loaded at all the method returns before hideAllEvents, so the panel keeps
		// whatever the layout draws by default.
		if(service.events==null || service.events.size()==0) {
			Log.w(TAG, " No events...");
			return;
		}
		ArrayList<Event> events = new ArrayList<Event>();
		Iterator it = service.events.iterator();
		while(it.hasNext()) {
			Event event = (Event)it.next();
			Time time = Util.getEventTime(event);
			// Only exact date matches are collected here. Other events for the day can only arrive
			// through extraEvents.
			if(time.year==year
					&& time.month==month
					&& time.monthDay==day) {
				events.add(event);
			}
		}
		
    	// extraEvents may be null or empty, in which case only the date matches are shown.
    	if(extraEvents!=null && extraEvents.size()>0) {
    		Iterator extraIt = extraEvents.iterator();
    		while(extraIt.hasNext()) {
    			Event ee = (Event)extraIt.next();
    			// contains relies on Event.equals. An event found both ways is listed once only if
    			// equals treats the two objects as equal.
    			if(!events.contains(ee)) {
    				events.add(ee);
    			}
    		}
    	}
    	
		Log.d(TAG, "updateEvents, totally "+events.size()+" events");
		
		// Must come before the loop, because the loop only turns slots on and never off.
		hideAllEvents(views);
		
		for(int i=0; i<events.size(); i++) {
			Event event = events.get(i);
			String name;
			// Notes longer than five characters are cut to four characters plus an ellipsis.
			// Example: "Meeting" becomes "Meet…", while a five-character note is shown whole.
			int limit = 5;
			if(event.getNote().length()>limit) {
				name = (event.getNote().substring(0, limit-1) + "\u2026");
			} else {
				name = event.getNote();
			}
			// Index i maps row by row onto the ids 00, 01, 02, 10, 11, 12, 20, 21, 22. Slots 0, 3
			// and 6 open a row and turn on no splitter.
			switch(i) {
			case 0:
				views.setViewVisibility(R.id.aw_event_badge_00, View.VISIBLE);
				views.setImageViewResource(R.id.aw_event_badge_00,
						event.getIconRes());
				views.setViewVisibility(R.id.aw_event_00, View.VISIBLE);
				views.setTextViewText(R.id.aw_event_00, name);
				{
					Uri.Builder builder =
						Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
					// Each slot appends its own digits, 90 to 99, to the sum year + month + day,
					// so the slots' editor intents get different data URIs. Example: year 2000,
					// month 0, day 5 in slot 0 give 200590. The sum repeats across days and a slot
					// shows another event after a change, so FLAG_UPDATE_CURRENT puts this event's
					// extras on the PendingIntent.
					ContentUris.appendId(builder,
							Long.parseLong(""+(year + month + day)+""+90));
					Intent i00 = new Intent();
					i00.setAction("com.tellabex.easytrack.updateevent");
					i00.setData(builder.build());
					i00.setClass(service, EventEditorActivity.class);
					i00.putExtra("data.eventtype", event.getType());
					// The editor receives the event type, plus getName() under the key
					// data.eventid, and nothing else.
					i00.putExtra("data.eventid", event.getName());
					PendingIntent pi00 = PendingIntent.getActivity(
							service.context, 0, i00, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.aw_event_00, pi00);
				}
				break;
			case 1:
				views.setViewVisibility(R.id.aw_event_01, View.VISIBLE);
				views.setTextViewText(R.id.aw_event_01, name);
				views.setViewVisibility(R.id.aw_event_badge_01, View.VISIBLE);
				views.setImageViewResource(R.id.aw_event_badge_01,
						event.getIconRes());
				// Slot 1 follows slot 0 in its row, so its splitter is turned on. Slots 2, 4, 5
				// and 7, and a ninth slot that holds an event, do the same.
				views.setViewVisibility(R.id.aw_event_splitter_01, View.VISIBLE);
				{
					Uri.Builder builder =
						Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
					ContentUris.appendId(builder,
							Long.parseLong(""+(year + month + day)+""+91));
					Intent i01 = new Intent();
					i01.setAction("com.tellabex.easytrack.updateevent");
					i01.setData(builder.build());
					i01.setClass(service, EventEditorActivity.class);
					i01.putExtra("data.eventtype", event.getType());
					i01.putExtra("data.eventid",
							event.getName());
					PendingIntent pi01 = PendingIntent.getActivity(
							service.context, 0, i01, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.aw_event_01, pi01);
				}
				break;
			case 2:
				views.setViewVisibility(R.id.aw_event_02, View.VISIBLE);
				views.setTextViewText(R.id.aw_event_02, name);
				views.setViewVisibility(R.id.aw_event_badge_02, View.VISIBLE);
				views.setImageViewResource(R.id.aw_event_badge_02,
						event.getIconRes());
				views.setViewVisibility(R.id.aw_event_splitter_02, View.VISIBLE);
				{
					Uri.Builder builder =
						Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
					ContentUris.appendId(builder,
							Long.parseLong(""+(year + month + day)+""+92));
					Intent i02 = new Intent();
					i02.setAction("com.tellabex.easytrack.updateevent");
					i02.setData(builder.build());
					i02.setClass(service, EventEditorActivity.class);
					i02.putExtra("data.eventtype", event.getType());
					i02.putExtra("data.eventid",
							event.getName());
					PendingIntent pi02 = PendingIntent.getActivity(
							service.context, 0, i02, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.aw_event_02, pi02);
				}
				break;
			case 3:
				views.setViewVisibility(R.id.aw_event_10, View.VISIBLE);
				views.setTextViewText(R.id.aw_event_10, name);
				views.setViewVisibility(R.id.aw_event_badge_10, View.VISIBLE);
				views.setImageViewResource(R.id.aw_event_badge_10,
						event.getIconRes());
				{
					Uri.Builder builder =
						Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
					ContentUris.appendId(builder,
							Long.parseLong(""+(year + month + day)+""+93));
					Intent i10 = new Intent();
					i10.setAction("com.tellabex.easytrack.updateevent");
					i10.setData(builder.build());
					i10.setClass(service, EventEditorActivity.class);
					i10.putExtra("data.eventtype", event.getType());
					i10.putExtra("data.eventid",
							event.getName());
					PendingIntent pi10 = PendingIntent.getActivity(
							service.context, 0, i10, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.aw_event_10, pi10);
				}
				break;
			case 4:
				views.setViewVisibility(R.id.aw_event_11, View.VISIBLE);
				views.setTextViewText(R.id.aw_event_11, name);
				views.setViewVisibility(R.id.aw_event_badge_11, View.VISIBLE);
				views.setImageViewResource(R.id.aw_event_badge_11,
						event.getIconRes());
				views.setViewVisibility(R.id.aw_event_splitter_11, View.VISIBLE);
				{
					Uri.Builder builder =
						Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
					ContentUris.appendId(builder,
							Long.parseLong(""+(year + month + day)+""+94));
					Intent i11 = new Intent();
					i11.setAction("com.tellabex.easytrack.updateevent");
					i11.setData(builder.build());
					i11.setClass(service, EventEditorActivity.class);
					i11.putExtra("data.eventtype", event.getType());
					i11.putExtra("data.eventid",
							event.getName());
					PendingIntent pi11 = PendingIntent.getActivity(
							service.context, 0, i11, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.aw_event_11, pi11);
				}
				break;
			case 5:
				views.setViewVisibility(R.id.aw_event_12, View.VISIBLE);
				views.setTextViewText(R.id.aw_event_12, name);
				views.setViewVisibility(R.id.aw_event_badge_12, View.VISIBLE);
				views.setImageViewResource(R.id.aw_event_badge_12,
						event.getIconRes());
				views.setViewVisibility(R.id.aw_event_splitter_12, View.VISIBLE);
				{
					Uri.Builder builder =
						Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
					ContentUris.appendId(builder,
							Long.parseLong(""+(year + month + day)+""+95));
					Intent i12 = new Intent();
					i12.setAction("com.tellabex.easytrack.updateevent");
					i12.setData(builder.build());
					i12.setClass(service, EventEditorActivity.class);
					i12.putExtra("data.eventtype", event.getType());
					i12.putExtra("data.eventid",
							event.getName());
					PendingIntent pi12 = PendingIntent.getActivity(
							service.context, 0, i12, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.aw_event_12, pi12);
				}
				break;
			case 6:
				views.setViewVisibility(R.id.aw_event_20, View.VISIBLE);
				views.setTextViewText(R.id.aw_event_20, name);
				views.setViewVisibility(R.id.aw_event_badge_20, View.VISIBLE);
				views.setImageViewResource(R.id.aw_event_badge_20,
						event.getIconRes());
				{
					Uri.Builder builder =
						Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
					ContentUris.appendId(builder,
							Long.parseLong(""+(year + month + day)+""+96));
					Intent i20 = new Intent();
					i20.setAction("com.tellabex.easytrack.updateevent");
					i20.setData(builder.build());
					i20.setClass(service, EventEditorActivity.class);
					i20.putExtra("data.eventtype", event.getType());
					i20.putExtra("data.eventid",
							event.getName());
					PendingIntent pi20 = PendingIntent.getActivity(
							service.context, 0, i20, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.aw_event_20, pi20);
				}
				break;
			case 7:
				views.setViewVisibility(R.id.aw_event_21, View.VISIBLE);
				views.setTextViewText(R.id.aw_event_21, name);
				views.setViewVisibility(R.id.aw_event_badge_21, View.VISIBLE);
				views.setImageViewResource(R.id.aw_event_badge_21,
						event.getIconRes());
				views.setViewVisibility(R.id.aw_event_splitter_21, View.VISIBLE);
				{
					Uri.Builder builder =
						Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
					ContentUris.appendId(builder,
							Long.parseLong(""+(year + month + day)+""+97));
					Intent i21 = new Intent();
					i21.setAction("com.tellabex.easytrack.updateevent");
					i21.setData(builder.build());
					i21.setClass(service, EventEditorActivity.class);
					i21.putExtra("data.eventtype", event.getType());
					i21.putExtra("data.eventid",
							event.getName());
					PendingIntent pi21 = PendingIntent.getActivity(
							service.context, 0, i21, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.aw_event_21, pi21);
				}
				break;
			case 8:
				// i < size - 1 holds when at least one event follows the ninth, that is, ten or
				// more in total.
				if(i < events.size()-1) {
					// The slot then shows the more-events string with the multi-event badge and
					// opens EventListActivity instead of the editor. No splitter is turned on in
					// this case.
					name = service.getString(R.string.more_events);
					views.setViewVisibility(R.id.aw_event_22, View.VISIBLE);
					views.setTextViewText(R.id.aw_event_22, name);
					views.setViewVisibility(R.id.aw_event_badge_22, View.VISIBLE);
					views.setImageViewResource(R.id.aw_event_badge_22,
							R.drawable.multievents_small);
					{
						Uri.Builder builder =
							Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
						ContentUris.appendId(builder,
								Long.parseLong(""+(year + month + day)+""+99));
						Intent i22 = new Intent();
						i22.setAction("com.tellabex.easytrack.updateevent");
						i22.setData(builder.build());
						i22.setClass(service, EventListActivity.class);
						// The list shows the events from the day's first to its last second.
						Time dayStart = new Time();
						// Time.set takes second, minute, hour, day, month and year in that order,
						// with month 0-based as everywhere here.
						dayStart.set(0, 0, 0, day, month, year);
						Time dayEnd = new Time();
						dayEnd.set(59, 59, 23, day, month, year);
						i22.putExtra("DATA_START_TIME", dayStart.toMillis(false));
						i22.putExtra("DATA_END_TIME", dayEnd.toMillis(false));
						// FLAG_UPDATE_CURRENT, as for the slots: the range must be this day's.
						PendingIntent pi22 = PendingIntent.getActivity(
								service.context, 0, i22, PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.aw_event_22, pi22);
					}
				} else {
					// Exactly nine events: the ninth is shown like the others, with 98 as the
					// digits that set its URI apart.
					views.setViewVisibility(R.id.aw_event_22, View.VISIBLE);
					views.setTextViewText(R.id.aw_event_22, name);
					views.setViewVisibility(R.id.aw_event_badge_22, View.VISIBLE);
					views.setImageViewResource(R.id.aw_event_badge_22,
							event.getIconRes());
					views.setViewVisibility(R.id.aw_event_splitter_22, View.VISIBLE);
					{
						Uri.Builder builder =
							Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
						ContentUris.appendId(builder,
								Long.parseLong(""+(year + month + day)+""+98));
						Intent i22 = new Intent();
						i22.setAction("com.tellabex.easytrack.updateevent");
						i22.setData(builder.build());
						i22.setClass(service, EventEditorActivity.class);
						i22.putExtra("data.eventtype", event.getType());
						i22.putExtra("data.eventid",
								event.getName());
						PendingIntent pi22 = PendingIntent.getActivity(
								service.context, 0, i22, PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.aw_event_22, pi22);
					}
				}
				break;
			}
			// Stops after the ninth slot. Any events beyond it are reachable only through the list
			// link.
			if(i==8) {
				break;
			}
		}
		// Clears only the local list. service.events is left as it was.
		events.clear();
	}

	/**
	 * Returns {column, row} of the clicked day in the 6 x 7 grid. It returns null when the service
	 * has no state map or no state for widgetid. getLayoutId then keeps the plain layout and run
	 * ends the pass after drawing that widget. The column comes from params.leadingDays stored at
	 * the last render, and the row from preMonthDayNum of the month about to be drawn. Both equal
	 * that month's weekday of day 1 while the widget's month is the same as at that render.
	 */
	private int[] getClickPosition(int day, int widgetid, int preMonthDayNum) {
		if(service.widgetStates==null) {
			Log.e(TAG,
					"No widgets but clicked msg is received");
			return null;
		}
		
		CalendarLayoutParams params = service.widgetStates.get(widgetid);
		if(params==null) {
			Log.e(TAG,
					"No widgets found for id "+widgetid
					+" but clicked msg is received");
			return null;
		}
		int[] pos = new int[2];
		// params.leadingDays holds the leading-cell count stored after the previous render, so it is the
		// column of day 1. Example: 3 leading cells and day 10 give x = 3 + 9 % 7 = 5 and y = (3 +
		// 9) / 7 = 1.
		int x = (params.leadingDays + (day-1) % 7);
		// The sum is at most 6 + 6 = 12, and this folds it back into 0 to 6.
		if(x>6) {
			x = x%7;
		}
		// Rows run from 0 to 5 for 42 cells. Example: 5 leading cells and day 31 give (5 + 30) / 7
		// = 5, the last row.
		int y = (preMonthDayNum + day-1) / 7;
		Log.d(TAG, "Get click pos x="+x+" y="+y
				+" day="+day+" preMonthDayNum="+preMonthDayNum);
		pos[0] = x;
		pos[1] = y;
		return pos;
	}

	/**
	 * True when some event's own time falls on the date, or when Util.getDayFlags marks the day
	 * for that event. month is 0-based. day is normalized to a midnight Time before getDayFlags
	 * sees it, and the flags are read at index monthDay - 1, so day 1 reads element 0. The search
	 * stops at the first event that matches.
	 */
	private boolean hasEvent(int year, int month, int monthDay) {
		if(service.events==null || service.events.size()==0) {
			return false;
		}
		Time day = new Time();
		day.year = year;
		day.month = month;
		day.monthDay = monthDay;
		day.second = 0;
		day.minute = 0;
		day.hour = 0;
		day.normalize(false);
		Iterator it = service.events.iterator();
		while(it.hasNext()) {
			Event event = (Event)it.next();
			Time time = Util.getEventTime(event);
			if(time.year==year
					&& time.month==month
					&& time.monthDay==monthDay) {
				return true;
			} else if(Util.getDayFlags(event, day)[day.monthDay-1]==1) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Call this before start(), because run reads clicked and selectedDay only from these fields.
	 * selectday is a day of the month the widget is showing.
	 */
	public void setClickState(boolean clicked, int selectday) {
		this.clicked = clicked;
		this.selectedDay = selectday;
	}

	@Override
	public void run() {
		// Polls every 100 ms until the service has loaded its data. An interrupt is printed and
		// the wait goes on, so interrupting the thread does not end it here.
		while(!service.dataLoaded) {
			try {
				sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		Log.d(TAG, "Start to update app widget...");
		// paused stays true while widgets are drawn. It is cleared on both normal exits below: the
		// early return after a missing click position and the end of the loop.
		service.paused = true;

		/**Set buffered widget ids*/
		if(widgetIds==null) {
			Log.d(TAG, "No buffered ids, set to all ids");
			loadWidgetIds();
		}
		
		// Declared outside the loop. When clicked is true it is recomputed for every widget before
		// getLayoutId reads it.
		int clickPos[] = null;
		AppWidgetManager manager = AppWidgetManager.getInstance(service);
		Time today = new Time();
		// today is read once, so resetToNow moves every widget in this pass to the same month.
		today.setToNow();
		for(int i=0; i<widgetIds.length; i++) {
			// Each widget counts its own leading cells.
			leadingDays = 0;
			// An id without state gets one here too, in the same way as in loadWidgetIds.
			CalendarLayoutParams params = service.widgetStates.get(widgetIds[i]);
			if(params==null) {
				params = service.createWidgetState(widgetIds[i]);
				service.widgetStates.put(widgetIds[i], params);
			}
			if(resetToNow) {
				params.year = today.year;
				params.month = today.month;
			}
			Time curMonthTime = new Time();
			curMonthTime.year = params.year;
			curMonthTime.month = params.month;
			curMonthTime.monthDay = 1;
			curMonthTime.allDay = true;
			// Normalizing the first day fills in curMonthTime.weekDay, which is also the number of
			// leading cells. A month that starts on a Sunday (0) has none.
			curMonthTime.normalize(false);
			int daysInMonth = Util.daysInMonth(curMonthTime.year, curMonthTime.month);
			// The three running counts are Counter objects because updateDayCell must change them
			// in place across the 42 calls. An int argument would not carry its change back to the
			// caller.
			Counter monthCellsLeft = new Counter(service, daysInMonth);
			int monthCells = monthCellsLeft.getValue();
			Counter prevCellsLeft = new Counter(service, curMonthTime.weekDay);
			Log.d(TAG, "Update widget: " +
					"year="+curMonthTime.year+
					" month="+curMonthTime.month+
					" predn="+prevCellsLeft.getValue());
			//previous and following month
			Time preMonthTime = new Time(curMonthTime);
			// monthDay 0 normalizes to the last day of the previous month, with its weekDay filled
			// in. For a month starting in January this rolls back into December of the year
			// before.
			preMonthTime.monthDay = 0;
			preMonthTime.normalize(false);
			Time aftMonthTime = new Time(curMonthTime);
			// month + 1 normalizes across December into January of the next year. monthDay stays
			// 1, the first day of the following month.
			aftMonthTime.month++;
			aftMonthTime.normalize(false);
			// The grid has 42 cells. Example: a 31-day month with 5 leading cells leaves 42 - 31 -
			// 5 = 6 trailing cells.
			int nextCells = 42 - monthCells - prevCellsLeft.getValue();
			Counter nextCellsLeft = new Counter(service, nextCells);
			nextCells = nextCellsLeft.getValue();
			if(clicked) {
				// prevCellsLeft has not been used up by any cell yet, so its value is still the
				// leading-cell count.
				clickPos = getClickPosition(selectedDay, widgetIds[i], prevCellsLeft.getValue());
			}
			int layoutId = getLayoutId(params.year, params.month,
					selectedDay,
					clicked,
					clickPos, params);
			// params.layoutId keeps the layout id of this render; the event panel below is filled only
			// when it is not the plain layout.
			params.layoutId = layoutId;
			if(params.layoutId==R.layout.calendar_widget_line1) {
				Log.d(TAG, "widget("+widgetIds[i]+") layout: line1");
			} else if(params.layoutId==R.layout.calendar_widget_line2) {
				Log.d(TAG, "widget("+widgetIds[i]+") layout: line2");
			} else if(params.layoutId==R.layout.calendar_widget_line3) {
				Log.d(TAG, "widget("+widgetIds[i]+") layout: line3");
			} else if(params.layoutId==R.layout.calendar_widget_line4) {
				Log.d(TAG, "widget("+widgetIds[i]+") layout: line4");
			} else if(params.layoutId==R.layout.calendar_widget_line5) {
				Log.d(TAG, "widget("+widgetIds[i]+") layout: line5");
			} else if(params.layoutId==R.layout.calendar_widget_line6) {
				Log.d(TAG, "widget("+widgetIds[i]+") layout: line6");
			} else if(params.layoutId==R.layout.calendar_widget) {
				Log.d(TAG, "widget("+widgetIds[i]+") layout: no line");
			} else {
				Log.d(TAG, "widget("+widgetIds[i]+") layout: bad layout");
			}
			// The RemoteViews is built fresh from the chosen layout, so any view not set below
			// keeps the layout's own value.
			RemoteViews views = new RemoteViews(service.getPackageName(),
					params.layoutId);
			
				// Time.month is 0-based, so the title shows month + 1.
				int m = curMonthTime.month + 1;
				views.setTextViewText(R.id.aw_title, ""+curMonthTime.year + " - " + m);
				
				/**set pre button*/
				Intent intent_pre = new Intent("com.tellabex.easytrack.update_widget");
				Uri.Builder builder =
					Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
				// curMonthTime.monthDay is 1 here. Example: widget 12 gets the id 1214 for its
				// previous button and 1215 for its next button.
				ContentUris.appendId(builder,
						Long.parseLong(""+params.widgetId+""+curMonthTime.monthDay+""+4));//4 for prevPressed
				intent_pre.setData(builder.build());
				intent_pre.setClass(service, CalendarAppWidgetService.class);
				intent_pre.putExtra("command", 4);
				intent_pre.putExtra("data.awids", "");
				intent_pre.putExtra("data.awid", params.widgetId);
				PendingIntent pintent_pre = PendingIntent.getService(service.context,
						0, intent_pre, PendingIntent.FLAG_ONE_SHOT);
				views.setOnClickPendingIntent(R.id.aw_pre, pintent_pre);

				/**set next button*/
				Intent intent_next = new Intent("com.tellabex.easytrack.update_widget");
				Uri.Builder builder_next =
					Uri.parse("content://com.tellabex.easytrack/appwidget").buildUpon();
				ContentUris.appendId(builder_next,
						Long.parseLong(""+params.widgetId+""+curMonthTime.monthDay+""+5));//5 for nextPressed
				intent_next.setData(builder_next.build());
				intent_next.setClass(service, CalendarAppWidgetService.class);
				intent_next.putExtra("command", 5);
				intent_next.putExtra("data.awids", "");
				intent_next.putExtra("data.awid", params.widgetId);
				PendingIntent pintent_next = PendingIntent.getService(service.context,
						0, intent_next, PendingIntent.FLAG_ONE_SHOT);
				views.setOnClickPendingIntent(R.id.aw_next, pintent_next);

				/**set launch calendar*/
				Intent intent_main = new Intent("com.tellabex.easytrack.calendar");
				// This intent has no data URI and uses request code 0, so every widget shares one
				// PendingIntent for the title. FLAG_UPDATE_CURRENT keeps that shared intent up to
				// date.
				PendingIntent pintent_main = PendingIntent.getActivity(service.context,
						0, intent_main, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.aw_title, pintent_main);

				/** set day cells */
				int lastIndex = params.selectedDay;
				// The 42 calls below fill a 6 x 7 grid row by row, and their order matters. Each
				// call uses up one unit from the first non-zero counter, checked in the order
				// prevCellsLeft, monthCellsLeft, nextCellsLeft. So the leading cells show the previous month, then the
				// current month, then the following one. lastIndex is read once above, so every
				// cell compares against the selection as it stood before this pass, even though
				// updateDayCell may rewrite params.selectedDay.
				updateDayCell(views, R.id.aw_day_00, R.id.aw_lday_00, R.id.aw_cell_00,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_01, R.id.aw_lday_01, R.id.aw_cell_01,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_02, R.id.aw_lday_02, R.id.aw_cell_02,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_03, R.id.aw_lday_03, R.id.aw_cell_03,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_04, R.id.aw_lday_04, R.id.aw_cell_04,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_05, R.id.aw_lday_05, R.id.aw_cell_05,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_06, R.id.aw_lday_06, R.id.aw_cell_06,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	
		    	updateDayCell(views, R.id.aw_day_10, R.id.aw_lday_10, R.id.aw_cell_10,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_11, R.id.aw_lday_11, R.id.aw_cell_11,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_12, R.id.aw_lday_12, R.id.aw_cell_12,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_13, R.id.aw_lday_13, R.id.aw_cell_13,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_14, R.id.aw_lday_14, R.id.aw_cell_14,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_15, R.id.aw_lday_15, R.id.aw_cell_15,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_16, R.id.aw_lday_16, R.id.aw_cell_16,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	
		    	updateDayCell(views, R.id.aw_day_20, R.id.aw_lday_20, R.id.aw_cell_20,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_21, R.id.aw_lday_21, R.id.aw_cell_21,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_22, R.id.aw_lday_22, R.id.aw_cell_22,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_23, R.id.aw_lday_23, R.id.aw_cell_23,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_24, R.id.aw_lday_24, R.id.aw_cell_24,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_25, R.id.aw_lday_25, R.id.aw_cell_25,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_26, R.id.aw_lday_26, R.id.aw_cell_26,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	
		    	updateDayCell(views, R.id.aw_day_30, R.id.aw_lday_30, R.id.aw_cell_30,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_31, R.id.aw_lday_31, R.id.aw_cell_31,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_32, R.id.aw_lday_32, R.id.aw_cell_32,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_33, R.id.aw_lday_33, R.id.aw_cell_33,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_34, R.id.aw_lday_34, R.id.aw_cell_34,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_35, R.id.aw_lday_35, R.id.aw_cell_35,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_36, R.id.aw_lday_36, R.id.aw_cell_36,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	
		    	updateDayCell(views, R.id.aw_day_40, R.id.aw_lday_40, R.id.aw_cell_40,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_41, R.id.aw_lday_41, R.id.aw_cell_41,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_42, R.id.aw_lday_42, R.id.aw_cell_42,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_43, R.id.aw_lday_43, R.id.aw_cell_43,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_44, R.id.aw_lday_44, R.id.aw_cell_44,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_45, R.id.aw_lday_45, R.id.aw_cell_45,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_46, R.id.aw_lday_46, R.id.aw_cell_46,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	
		    	updateDayCell(views, R.id.aw_day_50, R.id.aw_lday_50, R.id.aw_cell_50,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_51, R.id.aw_lday_51, R.id.aw_cell_51,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_52, R.id.aw_lday_52, R.id.aw_cell_52,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_53, R.id.aw_lday_53, R.id.aw_cell_53,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_54, R.id.aw_lday_54, R.id.aw_cell_54,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_55, R.id.aw_lday_55, R.id.aw_cell_55,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
		    	updateDayCell(views, R.id.aw_day_56, R.id.aw_lday_56, R.id.aw_cell_56,
		        		prevCellsLeft, monthCells, monthCellsLeft,
		        		nextCells, nextCellsLeft,
		        		preMonthTime, curMonthTime, aftMonthTime, params, lastIndex);
			
			/**set events if needed*/
			if(params.layoutId!=R.layout.calendar_widget) {
				if(clicked) {
					// The column from getClickPosition puts the arrow over the clicked day.
					updateArrow(views, clickPos[0]);
					Time time = new Time();
					time.year = curMonthTime.year;
					time.month = curMonthTime.month;
					// selectedDay belongs to the shown month. Normalizing gives
					// Util.getEventsForDay a valid midnight Time for that day.
					time.monthDay = selectedDay;
					time.second = 0;
					time.minute = 0;
					time.hour = 0;
					time.normalize(false);
					ArrayList extraEvents = Util.getEventsForDay(service.events, time);
					updateEvents(views, curMonthTime.year, curMonthTime.month,
							selectedDay, extraEvents);
				}
			}
			
			ComponentName componentName =
				new ComponentName(service, CalendarAppWidgetProvider.class);
			if(widgetIds==null) {
				manager.updateAppWidget(componentName, views);
			} else {
				// Each widget receives its own views under its own id.
				manager.updateAppWidget(widgetIds[i], views);
			}
			// updateDayCell raised leadingDays once per previous-month cell; storing it in
			// params.leadingDays gives getClickPosition its column offset for the next click.
			params.leadingDays = leadingDays;
			
			// A click without a position ends the whole pass after this widget has been drawn with
			// the plain layout. Ids later in widgetIds are not updated.
			if(clicked && clickPos==null) {
				Log.e(TAG, "click pos is null");
				service.paused = false;
				return;
			}
		}
		// Cleared once every widget in widgetIds has been drawn.
		service.paused = false;
	}
}
