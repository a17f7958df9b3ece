/*
 * A scrollable Android calendar view that shows six columns side by side: four fill the width
 * right of a day-number axis, and one buffer sits off each side. With unitType 2 each column is a
 * month and each row a day of the month. updateEvents sorts events into per-column lists and
 * per-day buckets, and onDraw paints cells, icons, goal links, axes and the title from those
 * buckets. Horizontal drags and flings go through scrollByX, which recycles buffer columns via
 * prependMonths/appendMonths and sorts the events again. Vertical movement shifts viewport.top,
 * kept between the title bar and 31 rows. Columns exist only after setOriginalPointValue runs, so
 * it must be called before the view is laid out or drawn.
 */
package com.tellabex.easytrack.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.OverScroller;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tellabex.easytrack.DateLabels;
import com.tellabex.easytrack.R;
import com.tellabex.easytrack.Util;
import com.tellabex.easytrack.model.ActivityEvent;
import com.tellabex.easytrack.model.Event;
import com.tellabex.easytrack.model.Goal;
import com.tellabex.easytrack.model.Reminder;

import java.util.ArrayList;

public class TimeAxis extends View {

	Context context;

	/**
	 * Scaled overfling distance taken from ViewConfiguration in initResources; static, so every
	 * instance writes the same field.
	 */
	static int overflingDistance = 0;
	/**
	 * Polled by computeScroll while scrollMode is 2; built with a decelerating interpolator in
	 * initResources.
	 */
	OverScroller scroller;

	/**
	 * Full-size icons are used when a day holds exactly one event, small ones when it holds
	 * several.
	 */
	private Bitmap ideaIcon, activityIcon, goalIcon, questionIcon, reminderIcon,
			ideaSmallIcon, activitySmallIcon, goalSmallIcon, questionSmallIcon,
			reminderSmallIcon;
	/**
	 * Light variants replace the normal icons for events that are in the selected cell's event
	 * list.
	 */
	private Bitmap ideaLightIcon, activityLightIcon, goalLightIcon,
			questionLightIcon, reminderLightIcon, ideaSmallLightIcon,
			activitySmallLightIcon, goalSmallLightIcon, questionSmallLightIcon,
			reminderSmallLightIcon;
	/**
	 * axisVBackground starts as the decoded resource; layoutMonths swaps it for a copy scaled to
	 * the vertical axis and scales axisHBackground from the same source before recycling it.
	 */
	private Bitmap axisVBackground, axisHBackground;
	/**
	 * The cell pieces cover normal, today, selected and selected-today cells; the axis pieces are
	 * drawn instead of the plain axis bitmaps during a drag or fling, chosen by scrollDirection.
	 */
	private NinePatchDrawable titleTopBackground, titleBottomBackground,
			cellHighlightBackground, cellBackground, cellTodayBackground,
			cellTodayHighlightBackground, axisVTopBackground,
			axisVBottomBackground, axisHLeftBackground, axisHRightBackground;
	/**
	 * Shapes and paths depend on the column width and are rebuilt in layoutMonths; each path is
	 * drawn at origin and moved into place in onDraw.
	 */
	private ShapeDrawable titleShape;
	private Path eventLinePath, eventTickPath, leftArrowPath, rightArrowPath;
	private GradientDrawable headerGradient;
	/**
	 * With 2 columns step by month and rows cover days 1 to 31; with 3 columns step by day and
	 * rows run 0 to 23.
	 */
	int unitType = 2;

	/**
	 * Indexed by Time.weekDay, so index 0 holds the Sunday string.
	 */
	private String[] weekDayNames = new String[7];
	/**
	 * Refreshed at the start of each full onDraw and compared against each cell in drawMonthCells.
	 */
	private Time today = new Time();

	/**
	 * Year range printed in the title bar; recomputed after every layout and every column recycle.
	 */
	private int startYear, endYear;

	private static final int accentColor = Color.rgb(234, 105, 0);
	private static final int axisColor = Color.rgb(111, 211, 255);

	/**
	 * These pixel sizes come from dimension resources in initResources; being static, they are
	 * shared by all instances and overwritten by each construction.
	 */
	private static float titleBarHeight = 0;
	private static int axisYWidth = 0;
	private static int cellTitleHeight = 0;
	private static int cellPipeHeight = 0;
	private static int cellBodyHeight = 0;
	private static int cellHeight = 0;
	private static int cellTextSize = 0, cellTitleTextSize = 0; // scaled size
																// in pixels
	private static int firstTitleTextY = 0, secondTitleTextY = 0;
	private static int highlightPlus = 0;
	static int popupWidth = 0, popupHeight = 0, popupLeftMargin = 0,
			popupRightMargin = 0, popupCornerRadius = 0, popupCuspHeight = 0,
			popupShadowWidth = 0, popupGapWidth = 0;
	private static int cellTitleTopMargin = 0, cellTitleRightMargin = 0;
	private static int eventTextLeftMarginSingle = 0, eventTextTopMarginSingle = 0;
	private static int eventTextLeftMarginMultiple = 0, eventTextTopMarginMultiple = 0;
	private static int eventImgLeft = 0, eventImgTopSingle = 0,
			eventImgTopMultiple = 0;
	private static int cellSingleEventTs = 0, cellMulEventTs = 0;

	/**
	 * -1 means no origin has been set yet; setOriginalPointValue tests this to detect its first
	 * call.
	 */
	private long originalTimeMillis = -1;

	/**
	 * Row geometry: the top of row r lies at viewport.top + (r - firstRow) * cellHeight; firstRow
	 * and lastRow are set in onLayout.
	 */
	private ScrollAnchor viewport = new ScrollAnchor(this);

	Paint paint;
	/**
	 * Indexes 0 and 5 are the off-screen buffers; layoutMonths puts column 0 one width left of the
	 * axis, so columns 1 to 4 are visible.
	 */
	DayColumn[] monthColumns = new DayColumn[6];
	/**
	 * The last list given to updateEvents; column recycling sorts it again because the column
	 * dates have changed.
	 */
	private ArrayList events = null;

	private ZoomListener gestureListener = new TimeAxisGestureListener(this);
	/**
	 * appendMonths copies the y of column scrollIndex + 2 into each new column.
	 */
	private int scrollIndex = 1;
	/**
	 * Added to the spacing only when columns are recycled; layoutMonths places columns without it.
	 */
	private float columnGap = 0.0f;

	/**
	 * Current selection; its scrollOffset and positionY hold the cell's screen x and y, moved by
	 * the scroll methods and rewritten by drawMonthCells.
	 */
	EventGroup selectedCell = null;

	OnAgendaItemClickListener popupItemClickListener = null;
	OnDateSelectedListener addEventListener = null;

	private ZoomGestureDetector gestureDetector;

	int scrollMode = 0; // 0 scroll stop, 1 touch scroll, 2 fling.
	/**
	 * Copy of the ACTION_DOWN event, kept so ACTION_MOVE can measure the drag distance; recycled
	 * on ACTION_UP and ACTION_CANCEL.
	 */
	private MotionEvent downEvent = null;
	/**
	 * Set on a down that hits a day and cleared once the finger moves more than 10 pixels or the
	 * touch is cancelled; ACTION_UP plays the click animation only while it is still set.
	 */
	private boolean clickPending = false;
	TimeAxisListener cellClickListener = null;
	BubbleDrawable popupBackground;
	PopupWindow popupWindow;

	/**
	 * True while onDraw runs, so scroll calls made during drawing skip invalidate.
	 */
	private boolean isDrawing = false;
	/**
	 * When non-null, onDraw only draws this bitmap and skips all layout work.
	 */
	private Bitmap drawCache = null;

	private DateLabels lunarCalendar = new DateLabels();
	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; onDraw then shades the selected row
	 * on the axis and the column header.
	 */
	private boolean touchActive = false;
	boolean isSameSelection = false;
	/**
	 * Last scroller position already applied, so computeScroll scrolls by the difference; 0 marks
	 * a fling that has not yet produced a frame.
	 */
	private int flingStartY = 0;
	private int flingStartX = 0;

	int scrollDirection = 0; // 1 left, 2 right, 3 top, 4 bottom.

	/**
	 * Drops the selection and the popup background without invalidating, so callers must redraw
	 * for the highlight to vanish.
	 */
	public void clearSelection() {
		// The list is cleared before the reference is dropped, so anything else holding this
		// EventGroup sees it emptied.
		if (selectedCell != null) {
			selectedCell.events.clear();
			selectedCell = null;
		}
		popupBackground = null;
	}

	/**
	 * Maps a touch point to a day cell. Returns null when y is outside the view, no column spans
	 * x, or the row is before the 1st (the title bar) or past the month's last day.
	 */
	EventGroup findCellAt(float x, float y) {
		EventGroup result = null;
		// Column width is the spacing between the first two columns; every column is assumed to
		// share it.
		float cellWidth = monthColumns[1].x - monthColumns[0].x;
		int i = 0, j = 0;
		int viewHeight = this.getHeight();

		if (y < 0 || y > viewHeight) {
			return result;
		}

		// Each column covers [x, x + width), so a point on a shared boundary belongs to the
		// right-hand column.
		for (i = 0; i < 6; i++) {
			if (x >= monthColumns[i].x && x < monthColumns[i].x + cellWidth) {
				break;
			}
		}
		// i stays at 6 only when no column contained x, for example in the axis strip left of
		// column 1 when column 0 is off screen.
		if (i == 6) {// can't find the date.
			return result;
		}

		// Row number from y: with top 100, cellHeight 50 and firstRow 1, y 260 gives 160 / 50 + 1
		// = 4.2, so day 4; y 90 gives 0.8, truncated to 0 and rejected.
		j = (int) ((y - viewport.top) / cellHeight + viewport.firstRow);
		if (j < 1 || isValidDate(monthColumns[i].date.year, monthColumns[i].date.month,
				j) == false) {
			return result;
		}

		result = new EventGroup(this);

		// Buckets are zero-based by day, hence j - 1; the events are copied into the group's own
		// list, so later changes to the group leave the bucket alone.
		if (monthColumns[i].eventsByDay[j - 1] != null) {
			for (Object event : monthColumns[i].eventsByDay[j - 1]) {
				result.events.add((Event) event);
			}
		} else {
			result.events = new ArrayList();
		}

		// The cell's top-left corner on screen, later used for highlight bounds, the popup and the
		// "+" marker.
		result.scrollOffset = monthColumns[i].x;
		result.positionY = viewport.top + (j - viewport.firstRow) * cellHeight;
		Time now = new Time();
		now.setToNow();
		// The date takes the current clock time with the cell's day, month and year; month is
		// Time's zero-based month.
		result.date = new Time();
		result.date.set(now.second, now.minute, now.hour, j,
				monthColumns[i].date.month, monthColumns[i].date.year);

		return result;
	}

	/**
	 * Draws one column's day cells from viewport.firstRow to lastRow, starting at y and stepping
	 * one cellHeight per row. date.weekDay is taken as the weekday of the first row and advanced
	 * by one per row, even for skipped rows, so names stay aligned. Paint style and text size are
	 * restored on exit.
	 */
	private void drawMonthCells(Canvas canvas, float x, float y,
			float cellWidth, Time date) {
		Paint.Style backupStyle = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		String dayText;
		float textH = 0;
		int weekDay = date.weekDay;
		int monthDay = 0, month = date.month;
		int year = date.year;
		float backupTS = paint.getTextSize();
		boolean isToday = false, isSelected = false;

		paint.setTextSize(cellTitleTextSize);

		// Gregorian rule: divisible by 4 and not by 100, or divisible by 400, so 1900 is not a
		// leap year and 2000 is.
		boolean isLeapYear = ((year % 4 == 0 && year % 100 != 0)
				|| year % 400 == 0 ? true : false);
		int febDate = (isLeapYear ? 29 : 28);

		// get the baseline of text
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Height from the font top to the descent plus 2 pixels, used as the baseline offset of
		// the cell title below the cell top.
		textH = (float) Math.ceil((fontMetrics.descent - fontMetrics.top)) + 2;

		monthDay = viewport.firstRow;
		while (monthDay <= viewport.lastRow) {
			// Rows entirely above or below the view are not drawn but still advance weekday, day
			// and y, so later rows land in the right place.
			if (y + cellTitleHeight + cellBodyHeight < 0 || y > getHeight()) {
				weekDay++;
				weekDay = weekDay % 7;
				monthDay++;

				y = y + cellHeight;
				continue;
			}

			if (year == today.year && month == today.month
					&& monthDay == today.monthDay) {
				isToday = true;
			} else {
				isToday = false;
			}

			isSelected = false;
			if (selectedCell != null
					&& year == selectedCell.date.year
					&& month == selectedCell.date.month
					&& monthDay == selectedCell.date.monthDay) {
				isSelected = true;
			}

			// The three branches differ only in the last valid day: 31, febDate or 30. Rows past
			// the month's end are skipped but still advance the counters, which leaves those rows
			// empty.
			switch (month + 1) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				if (isSelected) {
					// Drawing the selected cell writes its current position back into
					// selectedCell, which keeps the selection in step with scrolling.
					selectedCell.scrollOffset = x;
					selectedCell.positionY = y;

					if (isToday) {
						// The highlight is drawn cellPipeHeight larger on every side than the
						// plain cell.
						cellTodayHighlightBackground.setBounds(
								(int) selectedCell.scrollOffset - cellPipeHeight,
								(int) selectedCell.positionY - cellPipeHeight,
								(int) (selectedCell.scrollOffset + cellWidth + cellPipeHeight),
								(int) (selectedCell.positionY + cellHeight + cellPipeHeight));
						cellTodayHighlightBackground.draw(canvas);

					} else {
						cellHighlightBackground.setBounds(
								(int) selectedCell.scrollOffset - cellPipeHeight,
								(int) selectedCell.positionY - cellPipeHeight,
								(int) (selectedCell.scrollOffset + cellWidth + cellPipeHeight),
								(int) (selectedCell.positionY + cellHeight + cellPipeHeight));
						cellHighlightBackground.draw(canvas);
					}

				} else {
					cellBackground.setBounds((int) x, (int) y, (int) (x
							+ cellWidth), (int) (y + cellHeight));
					cellBackground.draw(canvas);
				}
				if (weekDay == 0) {
					paint.setColor(Color.RED);
				} else {
					paint.setColor(Color.BLACK);
				}
				break;
			case 2:
				if (monthDay <= febDate) {
					if (isSelected) {
						selectedCell.scrollOffset = x;
						selectedCell.positionY = y;

						if (isToday) {
							cellTodayHighlightBackground
									.setBounds(
											(int) selectedCell.scrollOffset - cellPipeHeight,
											(int) selectedCell.positionY - cellPipeHeight,
											(int) (selectedCell.scrollOffset
													+ cellWidth + cellPipeHeight),
											(int) (selectedCell.positionY
													+ cellHeight + cellPipeHeight));
							cellTodayHighlightBackground.draw(canvas);

						} else {
							cellHighlightBackground
									.setBounds(
											(int) selectedCell.scrollOffset - cellPipeHeight,
											(int) selectedCell.positionY - cellPipeHeight,
											(int) (selectedCell.scrollOffset
													+ cellWidth + cellPipeHeight),
											(int) (selectedCell.positionY
													+ cellHeight + cellPipeHeight));
							cellHighlightBackground.draw(canvas);
						}

					} else {
						cellBackground.setBounds((int) x, (int) y, (int) (x
								+ cellWidth), (int) (y + cellHeight));
						cellBackground.draw(canvas);
					}
					if (weekDay == 0) {
						paint.setColor(Color.RED);
					} else {
						paint.setColor(Color.BLACK);
					}
				} else {
					weekDay++;
					weekDay = weekDay % 7;
					monthDay++;

					y = y + cellHeight;
					continue;
				}
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				if (monthDay < 31) {
					if (isSelected) {
						selectedCell.scrollOffset = x;
						selectedCell.positionY = y;

						if (isToday) {
							cellTodayHighlightBackground
									.setBounds(
											(int) selectedCell.scrollOffset - cellPipeHeight,
											(int) selectedCell.positionY - cellPipeHeight,
											(int) (selectedCell.scrollOffset
													+ cellWidth + cellPipeHeight),
											(int) (selectedCell.positionY
													+ cellHeight + cellPipeHeight));
							cellTodayHighlightBackground.draw(canvas);

						} else {
							cellHighlightBackground
									.setBounds(
											(int) selectedCell.scrollOffset - cellPipeHeight,
											(int) selectedCell.positionY - cellPipeHeight,
											(int) (selectedCell.scrollOffset
													+ cellWidth + cellPipeHeight),
											(int) (selectedCell.positionY
													+ cellHeight + cellPipeHeight));
							cellHighlightBackground.draw(canvas);
						}

					} else {
						cellBackground.setBounds((int) x, (int) y, (int) (x
								+ cellWidth), (int) (y + cellHeight));
						cellBackground.draw(canvas);
					}
					if (weekDay == 0) {
						paint.setColor(Color.RED);
					} else {
						paint.setColor(Color.BLACK);
					}
				} else {
					weekDay++;
					weekDay = weekDay % 7;
					monthDay++;

					y = y + cellHeight;
					continue;
				}
				break;
			}

			// The weekday name is right-aligned inside the cell, cellTitleRightMargin from its
			// right edge.
			dayText = weekDayNames[weekDay];
			if (isToday) {
				// Today's cell gets its own background over whatever was drawn above, and white
				// text.
				cellTodayBackground.setBounds((int) x, (int) y, (int) (x + cellWidth), (int) (y + cellHeight));
				cellTodayBackground.draw(canvas);
				paint.setColor(Color.WHITE);
			} else if (weekDay == 0) {
				paint.setColor(Color.RED);
			} else {
				paint.setColor(Color.BLACK);
			}
			canvas.drawText(dayText, x + cellWidth - paint.measureText(dayText) - cellTitleRightMargin, y
					+ textH + cellTitleTopMargin, paint);
			
			// The counters advance before the label lookup, which is why the lookup passes
			// monthDay - 1 for the day just drawn.
			weekDay++;
			weekDay = weekDay % 7;
			monthDay++;

			// draw date label.
			if (year < 2050 
					&& scrollMode == 0) {
				String lunarDate = lunarCalendar.getLabel(year, month + 1, monthDay - 1);
				if (!"".equals(lunarDate)) {
					if (isToday) {
						paint.setColor(Color.WHITE);
					} else {
						paint.setColor(Color.RED);
					}
					canvas.drawText(lunarDate, x + cellPipeHeight, y
							+ textH + cellTitleTopMargin, paint);
				}
			}
			
			// Moves y down one row whether or not the day had a label.
			y = y + cellHeight;
		}

		paint.setStyle(backupStyle);
		paint.setTextSize(backupTS);
	}

	/**
	 * Recycles the cached bitmap and clears the field, so the next onDraw paints the full view
	 * again.
	 */
	public void releaseDrawCache() {
		if (drawCache != null) {
			drawCache.recycle();
		}
		drawCache = null;
	}

	@Override
	public void computeScroll() {
		// Only a fling (scrollMode 2) is advanced here; drags move the view through other calls.
		if (scrollMode == 2) {
			int currX, currY, beforeX = 0;
			boolean needContinue = true;

			needContinue = scroller.computeScrollOffset();
			if (needContinue) {
				currX = scroller.getCurrX();
				beforeX = scroller.getStartX();
				currY = scroller.getCurrY();
				if (scrollDirection == 1
						|| scrollDirection == 2) {
					// On the first frame flingStartX is 0, so the delta is measured from the
					// scroller's start X. With start 500, frames at 540 then 570 scroll by 40 and
					// then by 30.
					if (flingStartX == 0) {
						scrollByX(currX - beforeX);
					} else {
						scrollByX(currX - flingStartX);
					}
					flingStartX = currX;
				} else if (scrollDirection == 3
						|| scrollDirection == 4) {
					// Vertical flings always subtract flingStartY, which is 0 until the first
					// frame has been applied.
					scrollByY(currY - flingStartY);
					flingStartY = currY;
				}

				// Each frame asks for another draw, which calls computeScroll again until the
				// scroller finishes.
				postInvalidate();
			} else {
				// The fling has ended, so a vertical fling snaps back into range just as ACTION_UP
				// does.
				scrollMode = 0;

				if (scrollDirection == 3
						|| scrollDirection == 4) {
					if (viewport.top > titleBarHeight) {
						viewport.top = titleBarHeight;
						postInvalidate();
					} else if (viewport.top + cellHeight * 31 < getHeight()) {
						float gap = getHeight()
								- (viewport.top + cellHeight * 31);
						viewport.top = viewport.top + gap;
						postInvalidate();
					}
				}

				// Resets direction and last positions so the next fling starts from its own start
				// X.
				scrollDirection = 0;
				flingStartY = 0;
				flingStartX = 0;
			}
		}
	}

	/**
	 * Chooses the column matcher by unitType; any other unitType yields -1, so the event goes into
	 * no column list.
	 */
	private int findEventColumn(Event event) {
		int result = -1;

		switch (unitType) {
		case 2:
			result = findColumnByEvent(event);
			break;
		case 3:
			result = findColumnByDay(Util.getEventTime(event));
			break;
		}

		return result;
	}

	/**
	 * Exact year, month and day match against the column dates; returns -1 for a null date or no
	 * match.
	 */
	private int findColumnByDay(Time date) {
		int result = -1;
		if (date == null) {
			return result;
		}

		for (int i = 0; i < 6; i++) {
			DayColumn curColumn = monthColumns[i];
			if (curColumn.date.year != date.year
					|| curColumn.date.month != date.month
					|| curColumn.date.monthDay != date.monthDay) {
				continue;
			}
			result = i;
			break;
		}

		return result;
	}

	/**
	 * Returns the leftmost column whose month fits the event, or -1. Types other than 1 and 5
	 * match only the column of the same year and month. For repeating types the repeat code picks
	 * the rule, and the loop returns on the first column that passes it.
	 */
	private int findColumnByEvent(Event event) {
		Time date = Util.getEventTime(event);
		if (date == null) {
			return -1;
		}

		for (int i = 0; i < 6; i++) {
			DayColumn curColumn = monthColumns[i];

			// activities (1) and reminders (5) may repeat
			if ((event.getType() == 1 || event.getType() == 5)) {
				// An unrecognised repeat code matches no column and the event gets no column list.
				int repeat = 0;

				if (event.getType() == 1) {
					repeat = ((ActivityEvent) event).getRepeat();
				} else if (event.getType() == 5) {
					repeat = ((Reminder) event).getRepeat();
				}
				switch (repeat) {
				case 0:
					if (curColumn.date.year == date.year
							&& curColumn.date.month == date.month) {
						return i;
					}
					break;
				case 1:
				case 2:
				case 3:
				case 7:
					// Repeat codes 1, 2, 3 and 7 match any column whose month is at or after the
					// event's.
					if (curColumn.date.year > date.year || curColumn.date.year == date.year
							&& curColumn.date.month >= date.month) {
						return i;
					}
					break;
				case 4:
					// Code 4 leaves the test to Util.isWithinMonthWeek for the column's year and
					// month.
					if (Util.isWithinMonthWeek(curColumn.date.year,
							curColumn.date.month, date)) {
						return i;
					}

					break;
				case 5:
					// Code 5 compares the event's day of month with Util.daysInMonth for the
					// column, so a day-31 event fails wherever that value is below 31.
					int daysInMonth = Util.daysInMonth(curColumn.date.year,
							curColumn.date.month);
					if (date.monthDay <= daysInMonth) {
						return i;
					}

					break;
				case 6:
					// Code 6 needs the same calendar month in the event's year or any later year.
					if (curColumn.date.year >= date.year
							&& curColumn.date.month == date.month) {
						return i;
					}
					break;
				}

			} else {
				if (curColumn.date.year == date.year
						&& curColumn.date.month == date.month) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Called when column 5 no longer reaches the right edge. It drops columns from the left,
	 * shifts the rest down, and fills the freed slots at the right, each one month after its left
	 * neighbour. It always steps by month, whatever unitType is.
	 */
	private void appendMonths(float offset) {
		offset = Math.abs(offset);
		float cellWidth = monthColumns[1].x - monthColumns[0].x;

		// Columns to add: one plus each whole column width scrolled, so an offset of 30 with width
		// 200 adds 1 and 450 adds 3.
		int appendDaysNum = 1 + (int) (offset / cellWidth);
		int i = 0;

		for (i = 0; i < monthColumns.length - appendDaysNum; i++) {
			// Shifted columns keep their x, so only the new ones need positions.
			monthColumns[i] = monthColumns[i + appendDaysNum];
		}

		// Label widths are measured at cellTextSize, the same size layoutMonths uses.
		paint.setTextSize(cellTextSize);

		// Slots fill left to right, from index length - n upward, because each new column copies
		// its date and x from the column on its left.
		for (; appendDaysNum > 0; appendDaysNum--) {
			monthColumns[monthColumns.length - appendDaysNum] = new DayColumn(this);
			Time preTime = new Time(
					monthColumns[monthColumns.length - appendDaysNum - 1].date);
			preTime.month++;
			// normalize rolls month 12 into January of the next year.
			preTime.normalize(false);

			monthColumns[monthColumns.length - appendDaysNum].label = Util
					.getMonthName(preTime.month + 1, context);
			monthColumns[monthColumns.length - appendDaysNum].x = monthColumns[monthColumns.length
					- appendDaysNum - 1].x
					+ cellWidth
					+ columnGap;
			monthColumns[monthColumns.length - appendDaysNum].y = monthColumns[scrollIndex + 2].y;
			monthColumns[monthColumns.length - appendDaysNum].date = preTime;
			monthColumns[monthColumns.length - appendDaysNum].width = paint
					.measureText(monthColumns[monthColumns.length
							- appendDaysNum].label);
			// labelX centres the label in the column and labelY is its baseline; onDraw
			// draws labels there.
			monthColumns[monthColumns.length - appendDaysNum].labelX = monthColumns[monthColumns.length
					- appendDaysNum].x
					+ (cellWidth - monthColumns[monthColumns.length
							- appendDaysNum].width) / 2;
			monthColumns[monthColumns.length - appendDaysNum].labelY = monthColumns[monthColumns.length
					- appendDaysNum].y + secondTitleTextY;
		}

		// Start year comes from the first column whose right edge passes the axis. End year comes
		// from three columns later if that column starts inside the view, else from four later.
		// Without such a column the years of columns 1 and 4 stay.
		startYear = monthColumns[1].date.year;
		endYear = monthColumns[4].date.year;
		for (i = 0; i < 6; i++) {
			if (monthColumns[i].x + cellWidth > axisYWidth) {
				break;
			}
		}
		if (i < 6) {
			startYear = monthColumns[i].date.year;
			if (i + 3 < 6 && monthColumns[i + 3].x < getWidth()) {
				endYear = monthColumns[i + 3].date.year;
			} else if (i + 4 < 6 && monthColumns[i + 4].x < getWidth()) {
				endYear = monthColumns[i + 4].date.year;
			}
		}

		// Column dates changed, so events are sorted again; no invalidate here because scrollByX
		// already asks for one.
		updateEvents(events, false);
	}

	/**
	 * Mirror of appendMonths for the left side. It drops columns from the right, shifts the rest
	 * up, and builds new columns from index n - 1 down to 0, each one month before its right
	 * neighbour and one column width further left.
	 */
	private void prependMonths(float offset) {
		offset = Math.abs(offset);
		float cellWidth = monthColumns[1].x - monthColumns[0].x;
		int prependDaysNum = 1 + (int) (offset / cellWidth);
		int i = 0;

		for (i = monthColumns.length - 1; i > prependDaysNum - 1; i--) {
			monthColumns[i] = monthColumns[i - prependDaysNum];
		}
		paint.setTextSize(cellTextSize);

		for (prependDaysNum--; prependDaysNum >= 0; prependDaysNum--) {
			monthColumns[prependDaysNum] = new DayColumn(this);
			Time nextTime = new Time(monthColumns[prependDaysNum + 1].date);
			nextTime.month--;
			// normalize turns month -1 into December of the previous year.
			nextTime.normalize(false);

			monthColumns[prependDaysNum].label = Util
					.getMonthName(nextTime.month + 1, context);
			monthColumns[prependDaysNum].x = monthColumns[prependDaysNum + 1].x
					- cellWidth - columnGap;
			// New left columns take y 0, which is also what layoutMonths uses.
			monthColumns[prependDaysNum].y = 0;
			monthColumns[prependDaysNum].date = nextTime;
			monthColumns[prependDaysNum].width = paint
					.measureText(monthColumns[prependDaysNum].label);
			monthColumns[prependDaysNum].labelX = monthColumns[prependDaysNum].x
					+ (cellWidth - monthColumns[prependDaysNum].width) / 2;
			monthColumns[prependDaysNum].labelY = monthColumns[prependDaysNum].y
					+ secondTitleTextY;
		}

		startYear = monthColumns[1].date.year;
		endYear = monthColumns[4].date.year;
		for (i = 0; i < 6; i++) {
			if (monthColumns[i].x + cellWidth > axisYWidth) {
				break;
			}
		}
		if (i < 6) {
			startYear = monthColumns[i].date.year;
			if (i + 3 < 6 && monthColumns[i + 3].x < getWidth()) {
				endYear = monthColumns[i + 3].date.year;
			} else if (i + 4 < 6 && monthColumns[i + 4].x < getWidth()) {
				endYear = monthColumns[i + 4].date.year;
			}
		}

		updateEvents(events, false);
	}

	/**
	 * month is Time's zero-based month. Only the upper bound of day is checked, so callers such as
	 * findCellAt must reject days below 1 themselves.
	 */
	private boolean isValidDate(int year, int month, int day) {
		boolean result = false;

		boolean isLeapYear = ((year % 4 == 0 && year % 100 != 0)
				|| year % 400 == 0 ? true : false);
		int febDate = (isLeapYear ? 29 : 28);

		switch (month + 1) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			if (day <= 31)
				result = true;
			break;
		case 2:
			if (day <= febDate)
				result = true;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			if (day <= 30)
				result = true;
			break;
		}

		return result;
	}

	/**
	 * Moves every column and its label x by offset, and the selection's x when there is one. The
	 * edge checks recycle buffer columns once a buffer has scrolled fully into view.
	 */
	final void scrollByX(float offset) {
		if (offset == 0) {
			return;
		}

		for (int i = 0; i < monthColumns.length; i++) {
			monthColumns[i].x += offset;
			monthColumns[i].labelX += offset;
		}

		if (selectedCell != null) {
			selectedCell.scrollOffset += offset;
		}
		// At most one side is recycled per call. The left buffer is replaced once column 0's left
		// edge reaches the axis, and the right one once column 5 ends inside the view.
		if (isAtLeftEdge()) {
			prependMonths(offset);
		} else if (isAtRightEdge()) {
			appendMonths(offset);
		}

		// Calls made from within onDraw must not invalidate again.
		if (isDrawing == false) {
			invalidate();
		}
	}

	/**
	 * Moves the rows by offset, but keeps viewport.top at or above titleBarHeight and the bottom
	 * of 31 rows at or below the view bottom. A clamped move snaps exactly to the limit and leaves
	 * selectedCell.positionY for drawMonthCells to update. Example: title 80, top 70, offset 20
	 * gives 90, so top becomes 80.
	 */
	final void scrollByY(float offset) {
		if (offset == 0) {
			return;
		}

		float absY = viewport.top + offset;
		if (absY > titleBarHeight) {
			viewport.top = titleBarHeight;
			postInvalidate();
		} else if (absY + cellHeight * 31 < getHeight()) {
			viewport.top = getHeight() - cellHeight * 31;
			postInvalidate();
		} else {
			viewport.top += offset;
			if (selectedCell != null) {
				selectedCell.positionY += offset;
			}

			if (isDrawing == false) {
				invalidate();
			}
		}
	}

	/**
	 * True when column 0's left edge has reached or passed the axis, meaning the left buffer is
	 * fully visible.
	 */
	private boolean isAtLeftEdge() {
		if (monthColumns[0].x >= axisYWidth) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isAtRightEdge() {
		float lastColumnRight = 0;
		int viewWidth = getWidth();
		int rightEdge = viewWidth - axisYWidth;
		float firstColumnW = monthColumns[1].x - monthColumns[0].x;

		int i = monthColumns.length - 1;
		// Both sides subtract axisYWidth, so the test reduces to column 5's right edge lying left
		// of the view's right edge.
		lastColumnRight = firstColumnW + monthColumns[i].x - axisYWidth;

		if (lastColumnRight < rightEdge) {
			return true;
		}

		return false;
	}

	/**
	 * Creates six fresh columns starting on the 1st of the month three months before the origin.
	 * With unitType 2 the origin month lands in index 3, the third visible column; an origin in
	 * June gives March to August. With unitType 3 the columns step by day from that same start.
	 * The new columns get dates and labels but no positions.
	 */
	private void resetMonths() {
		int i;
		Time now = new Time();
		now.set(originalTimeMillis);
		now.month -= 3;
		now.monthDay = 1;
		now.normalize(false);
		paint.setTextSize(cellTextSize);

		for (i = 0; i < 6; i++) {
			monthColumns[i] = new DayColumn(this);
			monthColumns[i].label = Util.getMonthName(now.month + 1, context);
			monthColumns[i].date = new Time(now);
			switch (unitType) {
			case 2:
				now.month++;
				break;
			case 3:
				now.monthDay++;
				break;
			}
			now.normalize(false);
		}
	}

	/**
	 * Places the columns on an even grid and rebuilds everything sized from the column width. It
	 * returns at once while the view has no width, so positions stay unset until onLayout calls it
	 * again.
	 */
	private void layoutMonths() {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int realW = viewWidth - axisYWidth;
		int columnWidth = 0;
		int firstColumnX = 0;

		if (viewWidth == 0) {
			return;
		}

		// Four columns share the width right of the axis: width 1080 and axis 80 give 250. Column
		// 0 then starts at -170, column 1 flush with the axis at 80, and column 5 at 1080, just
		// past the view.
		columnWidth = realW / 4;
		firstColumnX = 0 - columnWidth;
		firstColumnX += axisYWidth;

		paint.setTextSize(cellTextSize);

		for (int i = 0; i < 6; i++) {
			monthColumns[i].x = firstColumnX + i * columnWidth;
			monthColumns[i].y = 0; // using absolute values.
			monthColumns[i].width = paint.measureText(monthColumns[i].label);
			// labelX centres the label in its column; labelY is the label baseline.
			monthColumns[i].labelX = monthColumns[i].x
					+ (columnWidth - monthColumns[i].width) / 2;
			monthColumns[i].labelY = monthColumns[i].y + secondTitleTextY;
		}

		startYear = monthColumns[1].date.year;
		endYear = monthColumns[4].date.year;
		int i = 0;
		for (i = 0; i < 6; i++) {
			if (monthColumns[i].x + columnWidth > axisYWidth) {
				break;
			}
		}
		if (i < 6) {
			startYear = monthColumns[i].date.year;
			if (i + 3 < 6 && monthColumns[i + 3].x < viewWidth) {
				endYear = monthColumns[i + 3].date.year;
			} else if (i + 4 < 6 && monthColumns[i + 4].x < viewWidth) {
				endYear = monthColumns[i + 4].date.year;
			}
		}

		Path tmpPath = new Path();
		tmpPath.addRect(0, 0, columnWidth, cellTitleHeight + cellBodyHeight,
				Path.Direction.CCW);
		titleShape = new ShapeDrawable(new PathShape(tmpPath, columnWidth,
				cellTitleHeight + cellBodyHeight));
		titleShape.getPaint().setColor(axisColor);

		// A bracket near half the pipe width running from a quarter to three quarters of the cell
		// height, ending in a small arrowhead. It is drawn for a child goal that ends on the same
		// day as its parent.
		eventTickPath = new Path();
		eventTickPath.moveTo(cellPipeHeight + 1, (cellTitleHeight + cellBodyHeight) / 4);
		eventTickPath.lineTo(cellPipeHeight / 2, (cellTitleHeight + cellBodyHeight) / 4);
		eventTickPath.lineTo(cellPipeHeight / 2, (float) ((cellTitleHeight + cellBodyHeight) * 0.75));
		eventTickPath.lineTo(cellPipeHeight, (float) ((cellTitleHeight + cellBodyHeight) * 0.75));
		eventTickPath.lineTo(cellPipeHeight - 2, (float) ((cellTitleHeight + cellBodyHeight) * 0.75) - 3);
		eventTickPath.moveTo(cellPipeHeight, (float) ((cellTitleHeight + cellBodyHeight) * 0.75));
		eventTickPath.lineTo(cellPipeHeight - 2, (float) ((cellTitleHeight + cellBodyHeight) * 0.75) + 3);
		
		// Both arrows start with a short vertical stub at mid-column. The left arrow's line then
		// runs right past one column width; the right arrow's line runs back toward x =
		// cellPipeHeight / 2 + 2.
		leftArrowPath = new Path();
		leftArrowPath.moveTo((columnWidth - cellPipeHeight) / 2.0f, 1);
		leftArrowPath.lineTo((columnWidth - cellPipeHeight) / 2.0f, cellPipeHeight/2 + 1);
		leftArrowPath.lineTo(cellPipeHeight/2 + columnWidth + 2, cellPipeHeight/2 + 1);
		
		rightArrowPath = new Path();
		rightArrowPath.moveTo((columnWidth - cellPipeHeight) / 2.0f, 1);
		rightArrowPath.lineTo((columnWidth - cellPipeHeight) / 2.0f, cellPipeHeight/2 + 1);
		rightArrowPath.lineTo(cellPipeHeight/2 + 0 + 2, cellPipeHeight/2 + 1);

		// A short horizontal stroke at half the cell height with an arrowhead at cellPipeHeight,
		// marking a goal that has children.
		eventLinePath = new Path();
		eventLinePath.moveTo(cellPipeHeight + 1, (cellTitleHeight + cellBodyHeight) / 2);
		eventLinePath.lineTo(cellPipeHeight / 2, (cellTitleHeight + cellBodyHeight) / 2);
		eventLinePath.moveTo(cellPipeHeight, (cellTitleHeight + cellBodyHeight) / 2);
		eventLinePath.lineTo(cellPipeHeight - 2, (cellTitleHeight + cellBodyHeight) / 2 - 3);
		eventLinePath.moveTo(cellPipeHeight, (cellTitleHeight + cellBodyHeight) / 2);
		eventLinePath.lineTo(cellPipeHeight - 2, (cellTitleHeight + cellBodyHeight) / 2 + 3);
		
		// The title bar is split into a top half for the year text and a bottom half for the month
		// labels.
		titleTopBackground.setBounds(0, 0, viewWidth, (int) (titleBarHeight / 2));
		titleBottomBackground.setBounds(0, (int) (titleBarHeight / 2), viewWidth,
				(int) titleBarHeight);
		// tmpBmp keeps the original bitmap so both scaled copies come from it before it is
		// recycled.
		Bitmap tmpBmp = axisVBackground;
		axisVBackground = Bitmap.createScaledBitmap(axisVBackground, axisYWidth,
				(int) (viewHeight - titleBarHeight), false);
		axisHBackground = Bitmap.createScaledBitmap(tmpBmp, viewWidth,
				(int) (titleBarHeight / 2), false);
		tmpBmp.recycle();

		axisVTopBackground.setBounds(0, (int) (titleBarHeight), axisYWidth, viewHeight);
		axisVBottomBackground.setBounds(0, (int) titleBarHeight, axisYWidth, viewHeight);
		axisHLeftBackground.setBounds(0, (int) (titleBarHeight / 2), viewWidth,
				(int) titleBarHeight);
		axisHRightBackground.setBounds(0, (int) (titleBarHeight / 2), viewWidth,
				(int) titleBarHeight);

	}

	/**
	 * Shows the selected cell's events in a popup list. Type 0 inflates the up-pointing layout and
	 * any other value the down-pointing one. selectedCell must be non-null, because its event maps
	 * feed the adapter.
	 */
	public void showEventPopup(int x, int y, int type) {
		LinearLayout linearLayout;

		if (type == 0) {
			linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.popup_up, null);
		} else {
			linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.popup_down, null);
		}

		ListView listView = (ListView) linearLayout.findViewById(R.id.popuplist);
		// Keys of each row map built by buildEventMaps, matched by position to the three view ids
		// below.
		String[] from = new String[] { "eventbadge", "eventtime", "eventtitle" };
		ArrayList data = selectedCell.buildEventMaps();
		SimpleAdapter adapter = new SimpleAdapter(
				context, data, R.layout.popupitem, from, new int[] {
		R.id.eventbadge, R.id.eventtime, R.id.eventtitle });
		listView.setAdapter(adapter);

		TextView prompt = (TextView) linearLayout.findViewById(R.id.popup_prompt);
		TextView addNew = (TextView) linearLayout.findViewById(R.id.add_event);

		// The prompt format gets the number of rows; more than three rows appends a second string.
		String promptText = String.format(
				context.getResources().getString(R.string.popup_prompt),
				adapter.getCount());
		if (adapter.getCount() > 3) {
			promptText += context.getResources().getString(
					R.string.popup_prompt_2);
		}
		prompt.setText(promptText);

		popupWindow = new PopupWindow(context);
		popupWindow.setBackgroundDrawable(popupBackground);
		popupWindow.setWidth(popupWidth + popupShadowWidth);
		// UNSPECIFIED mode has zero mode bits, so the height passed is just the sum of popup
		// height, cusp height and shadow width.
		popupWindow.setHeight(MeasureSpec.makeMeasureSpec(popupHeight
				+ popupCuspHeight + popupShadowWidth, MeasureSpec.UNSPECIFIED));
		popupWindow.setFocusable(true);
		popupWindow.setContentView(linearLayout);
		popupWindow.setAnimationStyle(R.style.popwindow);

		// x and y are taken from the top-left of the root view's window.
		View parentView = getRootView();
		popupWindow.showAtLocation(parentView, Gravity.LEFT | Gravity.TOP, x, y);

		// Listeners are attached after showing; both get this view, so item clicks and "add"
		// clicks can reach its listeners.
		listView.setOnItemClickListener(new TimeAxisItemClickListener(this));
		addNew.setOnClickListener(new TimeAxisClickListener(this));
	}

	/**
	 * Passes both screen (raw) and view-local coordinates of the release point to a new
	 * BubblePathPainter and builds its bubble.
	 */
	private void runCellClickAnimation(float rawX, float rawY, float x, float y) {
		BubblePathPainter painter = new BubblePathPainter(this);
		painter.setTouchPoints(rawX, rawY, x, y);
		painter.buildBubble();
	}

	/**
	 * Sorts events into each column's list and into per-day buckets. A null list returns early and
	 * leaves the existing buckets and stored list as they were; an empty one empties them.
	 */
	public void updateEvents(ArrayList events, boolean redraw) {
		int i = 0, j = 0, k = 0;

		if (events == null) {
			return;
		}

		// Existing buckets are cleared rather than replaced; a bucket is only created the first
		// time a day receives an event.
		for (i = 0; i < monthColumns.length; i++) {
			monthColumns[i].events.clear();

			for (j = 0; j < monthColumns[i].eventsByDay.length; j++) {
				if (monthColumns[i].eventsByDay[j] != null) {
					monthColumns[i].eventsByDay[j].clear();
				}
			}
		}

		// The selection's copy is emptied here and filled again below from the new buckets.
		if (selectedCell != null) {
			selectedCell.events.clear();
		}

		for (Object item : events) {
			Event event = (Event) item;
			// The column list holds each event at most once, in the column chosen by
			// findEventColumn.
			int index = findEventColumn(event);

			if (index >= 0 && index < 6) {
				monthColumns[index].events.add(event);
			}

			// Per-day buckets come from Util.getDayFlags for every column; an entry of 1 at index
			// k puts the event into day k + 1, so one event can land in many days and columns.
			for (j = 0; j < 6; j++) {
				int[] monthDays = Util.getDayFlags(event, monthColumns[j].date);

				for (k = 0; k < monthDays.length; k++) {
					if (monthDays[k] != 1) {
						continue;
					}

					if (monthColumns[j].eventsByDay[k] == null) {
						monthColumns[j].eventsByDay[k] = new ArrayList();
					}

					monthColumns[j].eventsByDay[k].add(event);
				}
			}
		}

		// The selection's own list is filled again from its day's new bucket.
		for (i = 0; selectedCell != null && i < 6; i++) {
			if (monthColumns[i].date.year == selectedCell.date.year
					&& monthColumns[i].date.month == selectedCell.date.month
					&& monthColumns[i].eventsByDay[selectedCell.date.monthDay - 1] != null) {
				selectedCell.events.addAll(monthColumns[i].eventsByDay[selectedCell.date.monthDay - 1]);
			}
		}

		// Stored after sorting so later column recycles sort the same list again.
		this.events = events;

		if (redraw) {
			invalidate();
		}
	}

	/**
	 * Rebuilds the columns around the date, sorts the stored events into them, then puts the
	 * date's row at mid-height. A null date is logged and ignored.
	 */
	public void scrollToDate(Time now) {
		Log.d("EasyTrack:TimeAxis", "scroll to " + now);
		if (now == null) {
			return;
		}
		setOriginalPointValue(now.toMillis(false));
		updateEvents(events, false);

		float viewHeight = getHeight();
		float totalH = cellHeight * 31;
		// Puts the top of the date's row at the view's middle. With height 800 and cellHeight 40,
		// day 20 gives 400 - 760 = -360, which fits inside the limits.
		viewport.top = viewHeight / 2.0f - (now.monthDay - 1) * cellHeight;

		// Same limits as scrollByY: day 31 would give -800 and is raised to 800 - 1240 = -440, and
		// day 1 would give 400 and is lowered to titleBarHeight.
		if (viewport.top + totalH < viewHeight) {
			viewport.top = viewHeight - totalH;
		} else if (viewport.top > titleBarHeight) {
			viewport.top = titleBarHeight;
		}
		invalidate();
	}

	/**
	 * Each call stores the origin and rebuilds the columns around it. The first call ends by
	 * scrolling to today. That scroll calls back here, but the origin is already set by then, so
	 * it does not scroll again.
	 */
	public void setOriginalPointValue(long origPointMillis) {
		boolean isFirstInvoke = (originalTimeMillis == -1);

		originalTimeMillis = origPointMillis;

		// Columns must exist before layoutMonths reads their labels and dates.
		resetMonths();
		layoutMonths();

		if (isFirstInvoke) {
			Time now = new Time();
			now.setToNow();
			scrollToDate(now);
		}
	}

	/**
	 * Loads every bitmap, drawable, weekday name and pixel size the view uses, and creates the
	 * paint, gesture detector and scroller. It must finish before any layout or drawing.
	 */
	private void initResources(Context ctx) {
		context = ctx;

		ideaIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.idea);
		activityIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.activity);
		goalIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.goal);
		questionIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.question);
		reminderIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.reminder);

		ideaSmallIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.idea_small);
		activitySmallIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.activity_small);
		goalSmallIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.goal_small);
		questionSmallIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.question_small);
		reminderSmallIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.reminder_small);

		ideaLightIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.idea_light);
		activityLightIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.activity_light);
		goalLightIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.goal_light);
		questionLightIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.question_light);
		reminderLightIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.reminder_light);

		ideaSmallLightIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.idea_small_light);
		activitySmallLightIcon = BitmapFactory.decodeResource(
				ctx.getResources(), R.drawable.activity_small_light);
		goalSmallLightIcon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.goal_small_light);
		questionSmallLightIcon = BitmapFactory.decodeResource(
				ctx.getResources(), R.drawable.question_small_light);
		reminderSmallLightIcon = BitmapFactory.decodeResource(
				ctx.getResources(), R.drawable.reminder_small_light);

		axisVBackground = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.axis_v_bg);

		weekDayNames[0] = ctx.getString(R.string.sunday);
		weekDayNames[1] = ctx.getString(R.string.monday);
		weekDayNames[2] = ctx.getString(R.string.tuesday);
		weekDayNames[3] = ctx.getString(R.string.wednesday);
		weekDayNames[4] = ctx.getString(R.string.thursday);
		weekDayNames[5] = ctx.getString(R.string.friday);
		weekDayNames[6] = ctx.getString(R.string.saturday);

		titleTopBackground = (NinePatchDrawable) ctx.getResources().getDrawable(
				R.drawable.title_bg_4);
		titleBottomBackground = (NinePatchDrawable) ctx.getResources()
				.getDrawable(R.drawable.title_bg_4);
		cellBackground = (NinePatchDrawable) ctx.getResources().getDrawable(
				R.drawable.cell_bg3);
		cellTodayBackground = (NinePatchDrawable) ctx.getResources().getDrawable(
				R.drawable.cell_today3);
		cellHighlightBackground = (NinePatchDrawable) ctx.getResources()
				.getDrawable(R.drawable.cell_highlight3);
		cellTodayHighlightBackground = (NinePatchDrawable) ctx.getResources()
				.getDrawable(R.drawable.cell_today_highlight3);

		axisVTopBackground = (NinePatchDrawable) ctx.getResources().getDrawable(
				R.drawable.axis_v_top_bg);
		axisVBottomBackground = (NinePatchDrawable) ctx.getResources()
				.getDrawable(R.drawable.axis_v_bottom_bg);
		axisHLeftBackground = (NinePatchDrawable) ctx.getResources()
				.getDrawable(R.drawable.axis_h_left_bg);
		axisHRightBackground = (NinePatchDrawable) ctx.getResources()
				.getDrawable(R.drawable.axis_h_right_bg);

		headerGradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.rgb(199, 222, 250), Color.rgb(29, 143, 237) });

		// These static sizes are shared by all instances, so the last view built sets them for
		// every view.
		cellTitleTextSize = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_cell_title_text_size);
		cellTextSize = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_cell_text_size);
		axisYWidth = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_axis_y_width);
		titleBarHeight = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_title_bar_height);
		cellHeight = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_cell_height);
		cellTitleHeight = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_cell_title_height);
		cellPipeHeight = ctx.getResources()
				.getDimensionPixelSize(R.dimen.timeaxis_cell_pipe_height);
		cellBodyHeight = ctx.getResources()
				.getDimensionPixelSize(R.dimen.timeaxis_cell_body_height);

		cellSingleEventTs = ctx.getResources()
				.getDimensionPixelSize(R.dimen.timeaxis_cell_single_event_ts);
		cellMulEventTs = ctx.getResources()
				.getDimensionPixelSize(R.dimen.timeaxis_cell_mul_event_ts);

		cellTitleRightMargin = ctx.getResources().getDimensionPixelSize(
				R.dimen.timeaxis_cell_title_right_margin);
		cellTitleTopMargin = ctx.getResources().getDimensionPixelSize(
				R.dimen.timeaxis_cell_title_top_margin);

		popupWidth = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_popup_width);
		popupHeight = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_popup_height);
		popupLeftMargin = ctx.getResources().getDimensionPixelSize(
				R.dimen.timeaxis_popup_left_margin);
		popupRightMargin = ctx.getResources().getDimensionPixelSize(
				R.dimen.timeaxis_popup_right_margin);
		popupCornerRadius = ctx.getResources().getDimensionPixelSize(
				R.dimen.timeaxis_popup_cornor_radius);
		popupGapWidth = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_popup_gap_width);
		popupCuspHeight = ctx.getResources().getDimensionPixelSize(
				R.dimen.timeaxis_popup_cusp_height);
		popupShadowWidth = ctx.getResources().getDimensionPixelSize(
				R.dimen.timeaxis_popup_shadow_width);

		highlightPlus = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_high_light_plus);
		firstTitleTextY = ctx.getResources().getDimensionPixelSize(
				R.dimen.timeaxis_first_title_text_y);
		secondTitleTextY = ctx.getResources().getDimensionPixelSize(
				R.dimen.timeaxis_second_title_text_y);

		eventTextLeftMarginSingle = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_event_text_left_margin_single);
		eventTextLeftMarginMultiple = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_event_text_left_margin_multiple);
		
		eventTextTopMarginSingle = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_event_text_top_margin_single);
		eventTextTopMarginMultiple = ctx.getResources().getDimensionPixelSize(R.dimen.timeaxis_event_text_top_margin_multiple);

		eventImgLeft = ctx.getResources().getDimensionPixelSize(
				R.dimen.timeaxis_event_img_left);
		eventImgTopSingle = ctx.getResources().getDimensionPixelSize(
				R.dimen.timeaxis_event_img_top_single);
		eventImgTopMultiple = ctx.getResources().getDimensionPixelSize(
				R.dimen.timeaxis_event_img_top_multiple);

		// gestureListener is built in a field initializer with this view, so it already exists
		// here.
		gestureDetector = new ZoomGestureDetector(gestureListener);

		paint = new Paint();
		paint.setAntiAlias(true);
		// Rows start with day 1 just below the title bar.
		viewport.top = titleBarHeight;

		scroller = new OverScroller(ctx, new DecelerateInterpolator(0.3f));
		overflingDistance = ViewConfiguration.get(ctx).getScaledOverflingDistance();
	}

	/**
	 * Neither constructor creates columns; setOriginalPointValue has to be called before layout.
	 */
	public TimeAxis(Context context) {
		super(context);
		initResources(context);
	}

	public TimeAxis(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}

	/**
	 * Layers are painted back to front: gradient, day cells, event icons and titles, goal links,
	 * vertical axis and day numbers, horizontal axis, title bar, month labels, then selection
	 * marks. The axis and title layers cover cells scrolled beneath them. A non-null drawCache
	 * replaces all of this with a single bitmap.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		if (drawCache == null) {
			isDrawing = true;
			float firstColumnW = monthColumns[1].x - monthColumns[0].x;
			int viewWidth = getWidth();
			int viewHeight = getHeight();

			int i = 0, j = 0, k = 0;
			float y = 0.0f;
			Event event = null;
			float baseLine = 0, x = 0;
			Bitmap imgDrawn = null;
			String dateText;
			float dateW = 0;
			String eventTitle;

			paint.setStyle(Paint.Style.FILL);
			headerGradient.setBounds(0, 0, viewWidth, viewHeight);
			headerGradient.draw(canvas);

			// today is refreshed every frame, so a change of day shows on the next full draw.
			today.setToNow();
			paint.setStyle(Paint.Style.FILL);

			for (i = 0; i < 6; i++) {
				drawMonthCells(canvas, monthColumns[i].x, viewport.top,
						firstColumnW, monthColumns[i].date);
			}

			// draw events
			paint.setColor(Color.BLACK);
			for (i = 0; i < 6; i++) {
				// Icons start at a fixed offset inside each column, past the pipe and
				// eventImgLeft.
				x = monthColumns[i].x + cellPipeHeight + eventImgLeft;
				imgDrawn = null;
				for (j = 0; j < monthColumns[i].eventsByDay.length; j++) {
					if (monthColumns[i].eventsByDay[j] == null) {
						continue;
					}
					// The number of events on a day picks the layout: one event gets large icons
					// and cellSingleEventTs, two or more get small icons, cellMulEventTs and a
					// 5-pixel icon shift.
					int eventCount = monthColumns[i].eventsByDay[j].size();
					for (k = 0; k < monthColumns[i].eventsByDay[j].size(); k++) {
						event = (Event) monthColumns[i].eventsByDay[j].get(k);
						Time eventDate = Util.getEventTime(event);
						int top = eventImgTopSingle;
						int iconOffsetX = 0;
						int rightMargin = 10;
						int imgWidth;
						float textX, textY;
						if (eventCount == 1) {
							rightMargin = 10;
							imgWidth = activityLightIcon.getWidth();
							paint.setTextSize(cellSingleEventTs);
							textX = eventTextLeftMarginSingle;
							textY = eventTextTopMarginSingle;
							top = eventImgTopSingle;
							// Type codes select icons: 1 activity, 2 goal, 3 idea, 4 question, 5
							// reminder; any other type leaves imgDrawn as the previous event's
							// icon or null.
							switch (event.getType()) {
							case 1:
								if (selectedCell != null
										&& selectedCell.events
												.contains(event)) {
									imgDrawn = activityLightIcon;
								} else {
									imgDrawn = activityIcon;
								}
								break;
							case 2:
								if (selectedCell != null
										&& selectedCell.events
												.contains(event)) {
									imgDrawn = goalLightIcon;
								} else {
									imgDrawn = goalIcon;
								}
								break;
							case 3:
								if (selectedCell != null
										&& selectedCell.events
												.contains(event)) {
									imgDrawn = ideaLightIcon;
								} else {
									imgDrawn = ideaIcon;
								}
								break;
							case 4:
								if (selectedCell != null
										&& selectedCell.events
												.contains(event)) {
									imgDrawn = questionLightIcon;
								} else {
									imgDrawn = questionIcon;
								}
								break;
							case 5:
								if (selectedCell != null
										&& selectedCell.events
												.contains(event)) {
									imgDrawn = reminderLightIcon;
								} else {
									imgDrawn = reminderIcon;
								}
								break;
							default:
								break;
							}
						} else {
							paint.setTextSize(cellMulEventTs);
							rightMargin = 15;
							imgWidth = activitySmallLightIcon.getWidth();
							switch (event.getType()) {
							case 1:
								if (selectedCell != null
										&& selectedCell.events
												.contains(event)) {
									imgDrawn = activitySmallLightIcon;
								} else {
									imgDrawn = activitySmallIcon;
								}
								break;
							case 2:
								if (selectedCell != null
										&& selectedCell.events
												.contains(event)) {
									imgDrawn = goalSmallLightIcon;
								} else {
									imgDrawn = goalSmallIcon;
								}
								break;
							case 3:
								if (selectedCell != null
										&& selectedCell.events
												.contains(event)) {
									imgDrawn = ideaSmallLightIcon;
								} else {
									imgDrawn = ideaSmallIcon;
								}
								break;
							case 4:
								if (selectedCell != null
										&& selectedCell.events
												.contains(event)) {
									imgDrawn = questionSmallLightIcon;
								} else {
									imgDrawn = questionSmallIcon;
								}
								break;
							case 5:
								if (selectedCell != null
										&& selectedCell.events
												.contains(event)) {
									imgDrawn = reminderSmallLightIcon;
								} else {
									imgDrawn = reminderSmallIcon;
								}
								break;
							default:
								break;
							}

							textX = eventTextLeftMarginMultiple;
							textY = eventTextTopMarginMultiple;
							top = eventImgTopMultiple;
							iconOffsetX = 5;
						}

						Paint.FontMetrics fontMetrics = paint.getFontMetrics();
						int lineHeight = (int) (Math
								.ceil((fontMetrics.descent - fontMetrics.top)) + 2);
						baseLine = viewport.top
								+ (j + 1 - viewport.firstRow) * cellHeight
								+ cellTitleHeight + cellPipeHeight
								+ k * lineHeight;

						eventTitle = event.getNote();
						// Width left for text is the column minus pipe, icon, icon offset and
						// margin; the character limit divides that by the first character's width.
						// With 198 pixels free and a first character 11 wide, 18 characters are
						// kept.
						int maxLen = (int) ((firstColumnW - cellPipeHeight
								- imgWidth - eventImgLeft - rightMargin) / paint
								.measureText(eventTitle.substring(0, 1)));
						if (eventTitle.length() > maxLen && maxLen > 0) {
							eventTitle = eventTitle.substring(0, maxLen);
						}
						// A title still too wide after cutting loses one more character; this is
						// checked only once.
						if (paint.measureText(eventTitle) >= (firstColumnW
								- cellPipeHeight - imgWidth - eventImgLeft - rightMargin)) {
							eventTitle = eventTitle.substring(0,
									eventTitle.length() - 1);
						}

						// Drawn only when the event's own day of month lies within the row range
						// and the baseline sits below the title bar.
						if (eventDate != null && eventDate.monthDay >= viewport.firstRow
								&& eventDate.monthDay <= viewport.lastRow && baseLine >= titleBarHeight) {
							// Only the first two events of a day get icon and title; the third
							// shows "..." and the rest are not drawn.
							switch (k) {
							case 0:
							case 1:
								canvas.drawBitmap(imgDrawn, x + iconOffsetX, baseLine
										- lineHeight + top + 11, paint);
								canvas.drawText(eventTitle, x + textX, textY
										+ baseLine, paint);
								break;
							case 2:
								canvas.drawText("...", x + textX, textY
										+ baseLine - lineHeight / 2 - 2, paint);
								break;
							default:
								break;
							}
						}
					}
				}
			}

			// Goal links are drawn only for items that are Goal instances, in green 2-pixel
			// strokes.
			if (events != null && events.size() > 0) {
				Time startTime = monthColumns[0].date;
				Time endTime = monthColumns[5].date;

				paint.setColor(Color.GREEN);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);

				for (Object item : events) {
					if (!(item instanceof Goal)) {
						continue;
					}

					Goal goal = (Goal) item;
					Goal parent = goal.getParent();

					if (goal.getChildren().size() > 0) {
						// x from the number of months between column 0 and the goal's end, minus
						// 4: a goal ending two months after column 0 sits two widths right of
						// column 0.
						float goal_x = monthColumns[0].x + ((goal.getEndTime().year - startTime.year) * 12 + goal.getEndTime().month - startTime.month) * firstColumnW - 4;

						if (goal_x < monthColumns[0].x || goal_x > monthColumns[5].x) {
							continue;
						}

						float goal_y = viewport.top + (goal.getEndTime().monthDay - viewport.firstRow) * cellHeight;

						// The shared paths are moved into place here and moved back after the
						// children, so the next goal and the next frame start from origin.
						eventLinePath.offset(goal_x, goal_y);
						eventTickPath.offset(goal_x, goal_y);
						canvas.drawPath(eventLinePath, paint);
						// draw children goals
						for (Goal child : (ArrayList<Goal>) goal.getChildren()) {
							// A child ending on the goal's exact date gets the bracket; an earlier
							// day gets a line upward. A later day, or the same day in another
							// month, gets a line downward.
							if (
									child.getEndTime().year == goal.getEndTime().year
									&& child.getEndTime().month == goal.getEndTime().month
									&& child.getEndTime().monthDay == goal.getEndTime().monthDay) {
								canvas.drawPath(eventTickPath, paint);
							} else if (child.getEndTime().monthDay < goal
									.getEndTime().monthDay) {
								float startY = goal_y + cellHeight / 2;
								float endY = startY
										- (goal.getEndTime().monthDay
												- child.getEndTime().monthDay - 1)
										* cellHeight - cellHeight / 2 - cellPipeHeight/2;
								canvas.drawLine(
										goal_x + cellPipeHeight/2,
										startY,
										goal_x + cellPipeHeight/2,
										endY, paint);
							} else if (child.getEndTime().monthDay >= goal
									.getEndTime().monthDay) {
								float startY = cellHeight / 2 + goal_y - cellPipeHeight/2;
								float endY = startY
										+ (child.getEndTime().monthDay - goal
												.getEndTime().monthDay)
										* cellHeight + cellHeight / 2;
								canvas.drawLine(
										goal_x + cellPipeHeight/2,
										startY,
										goal_x + cellPipeHeight/2,
										endY, paint);
							}
						}

						// Undoes the offsets from above; skipping this would make every later draw
						// drift.
						eventTickPath.offset(0 - goal_x, 0 - goal_y);
						eventLinePath.offset(0 - goal_x, 0 - goal_y);
					} else {
						// A goal without children is drawn only as a link toward its parent, and
						// only when it has one.
						if (parent == null ) {
							continue;
						}

						// Skipped when the parent ends before column 0's date or the goal ends
						// after column 5's date.
						if (parent.getEndTime().before(startTime)
								|| goal.getEndTime().after(endTime)) {
							continue;
						}

						boolean isLeftArrow = true;

						// In the same month, the same day draws nothing and another day uses the
						// right arrow; a different month uses the left arrow.
						if (parent.getEndTime().year == goal.getEndTime().year
								&& parent.getEndTime().month == goal.getEndTime().month) {
							if (parent.getEndTime().monthDay == goal.getEndTime().monthDay) {
								continue;
							}
							isLeftArrow = false;
						}

						// Months strictly between goal and parent. Example: column 0 February,
						// goal March, parent June. This gives 2, parent_goal_x = x0 + 3w - 4 and
						// startX = x0 + w - 4, the March column.
						int parentGoalStartMonth = (parent.getEndTime().year
								- goal.getEndTime().year) * 12
								+ parent.getEndTime().month
								- goal.getEndTime().month - 1;
						float parent_goal_x = monthColumns[0].x + ((parent.getEndTime().year - startTime.year) * 12 + parent.getEndTime().month - startTime.month - 1) * firstColumnW - 4;
						float startX = parent_goal_x - parentGoalStartMonth * firstColumnW;
						float yPos = viewport.top + (goal.getEndTime().monthDay - viewport.firstRow) * cellHeight + cellHeight - cellPipeHeight;

						// When months lie between them, a horizontal line runs from the column
						// after the goal to the parent's column.
						if (parentGoalStartMonth > 0) {
							canvas.drawLine(startX + firstColumnW, yPos + cellPipeHeight/2 + 1, parent_goal_x + firstColumnW + cellPipeHeight/2, yPos + cellPipeHeight/2 + 1, paint);
						}
						
						if (isLeftArrow) {
							leftArrowPath.offset(startX, yPos);
							canvas.drawPath(leftArrowPath, paint);
							leftArrowPath.offset(0 - startX, 0 - yPos);
						} else {
							rightArrowPath.offset(startX, yPos);
							canvas.drawPath(rightArrowPath, paint);
							rightArrowPath.offset(0 - startX, 0 - yPos);
						}
					}
				}
			}

			// Resets the stroke settings for the text and fills that follow.
			paint.setStrokeWidth(0);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);

			// While dragging or flinging vertically, the direction-specific axis piece replaces
			// the plain axis bitmap.
			switch (scrollMode) {
			case 1:
			case 2:
				// fling or dragging mode
				if (scrollDirection == 3) {
					axisVTopBackground.draw(canvas);
				} else if (scrollDirection == 4) {
					axisVBottomBackground.draw(canvas);
				} else {
					canvas.drawBitmap(axisVBackground, 0, titleBarHeight, paint);
				}
				break;
			default:
				canvas.drawBitmap(axisVBackground, 0, titleBarHeight, paint);
				break;
			}

			y = viewport.top;
			paint.setColor(Color.WHITE);
			paint.setTextSize(cellTextSize);
			// y is advanced before drawing, so each number's baseline is the middle of its row,
			// centred across the axis width. This lines up with the cells when firstRow is 1.
			for (j = viewport.firstRow; j <= viewport.lastRow; j++) {
				y += cellHeight;
				// Numbers above the title bar or below the view are skipped.
				if (y + cellHeight < titleBarHeight || y - cellHeight / 2 > viewHeight) {
					continue;
				}
				dateText = Integer.toString(j);

				dateW = paint.measureText(dateText);
				canvas.drawText(dateText,
						(axisYWidth - dateW) / 2.0f,
						y - cellHeight / 2, paint);
			}

			switch (scrollMode) {
			case 1:
			case 2:
				if (scrollDirection == 1) {
					axisHLeftBackground.draw(canvas);
				} else if (scrollDirection == 2) {
					axisHRightBackground.draw(canvas);
				} else {
					canvas.drawBitmap(axisHBackground, 0, titleBarHeight / 2,
							paint);
				}
				break;
			default:
				canvas.drawBitmap(axisHBackground, 0, titleBarHeight / 2, paint);
				break;
			}

			// draw title bar
			paint.setColor(accentColor);
			canvas.drawRect(0, 0, getWidth(), titleBarHeight / 2, paint);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);

			paint.setTextSize(cellSingleEventTs);
			// One year when the visible columns share it, otherwise a "start - end" range.
			if (startYear == endYear) {
				canvas.drawText(Integer.toString(startYear), 2, firstTitleTextY,
						paint);
			} else {
				canvas.drawText(startYear + " - " + endYear, 2, firstTitleTextY,
						paint);
			}

			paint.setColor(Color.WHITE);
			for (i = 0; i < 6; i++) {
				canvas.drawText(monthColumns[i].label, monthColumns[i].labelX,
						monthColumns[i].labelY, paint);
			}

			if (selectedCell != null) {
				// An empty selected cell gets a yellow "+" centred across the column; its vertical
				// spot is derived from its width and the cell height.
				if (selectedCell.events.size() == 0) {
					// draw add text
					float backupTS = paint.getTextSize();
					paint.setTextSize(highlightPlus);
					paint.setColor(Color.YELLOW);
					String addText = "+";
					float addTextW = paint.measureText(addText);
					float addTextX = selectedCell.scrollOffset
							+ (firstColumnW - addTextW) / 2;
					float addTextY = selectedCell.positionY;
					canvas.drawText(addText, addTextX, (addTextW
							+ cellHeight) / 2
							+ addTextY, paint);

					paint.setTextSize(backupTS);
				}
				// While a finger is down, translucent bands mark the selected row on the day axis
				// and the selected column in the month header.
				if (touchActive) {
					paint.setColor(Color.argb(128, 235, 235, 255));
					canvas.drawRect(0,
							selectedCell.positionY, axisYWidth, selectedCell.positionY
									+ cellHeight, paint);
					canvas.drawRect(selectedCell.scrollOffset,
							titleBarHeight / 2, selectedCell.scrollOffset
									+ firstColumnW, titleBarHeight, paint);
					// The highlight colour carried alpha 128; this restores full opacity for the
					// next draw.
					paint.setAlpha(255);
				}
			}

			isDrawing = false;
		} else {
			canvas.drawBitmap(drawCache, 0, 0, paint);
		}
	}

	public void setPopupItemClick(OnAgendaItemClickListener listener) {
		popupItemClickListener = listener;
	}

	public void setUnitType(int unitType) {
		this.unitType = unitType;
	}

	/**
	 * Each layout pass puts the columns back on the grid, which discards any horizontal scroll
	 * offset, and then sets the row range for unitType.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		layoutMonths();
		switch (unitType) {
		case 2:
			viewport.firstRow = 1; // first row
			viewport.lastRow = 31; // last row
			break;
		case 3:
			viewport.firstRow = 0; // first row
			viewport.lastRow = 23; // last row
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is given to gestureDetector before the click and selection logic below.
		gestureDetector.onTouchEvent(event);
		EventGroup newSelection;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchActive = true;
			// A copy is kept because the framework may reuse the incoming event object.
			downEvent = MotionEvent.obtain(event);

			clickPending = true;
			newSelection = findCellAt(event.getX(), event.getY());
			// A touch on no day (the title bar, or a row past the month's end) selects nothing.
			if (newSelection == null) {
				clickPending = false;
				break;
			}
			// A touch on the cell already selected keeps the existing EventGroup rather than
			// replacing it.
			isSameSelection = newSelection.isSameTimeSlot(selectedCell);
			if (isSameSelection == false) {
				selectedCell = newSelection;
			}

			if (cellClickListener != null) {
				// Called on every down that hits a day, passing the selection now in effect.
				cellClickListener.onEventLongClick(selectedCell);
			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (downEvent == null) {// no down event, return
				return true;
			}

			float deltaX = event.getX() - downEvent.getX();
			float deltaY = event.getY() - downEvent.getY();

			// Movement beyond 10 pixels on either axis ends the pending click; onUpdate then fires
			// on every further move event past that distance.
			if (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10) {
				clickPending = false;
				if (cellClickListener != null) {
					cellClickListener.onUpdate();
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			touchActive = false;

			// A drag ends here, but a fling already running keeps scrollMode 2 for computeScroll.
			if (scrollMode == 1) {
				scrollMode = 0;
			}

			// With unitType 2 the rows snap back within the same limits scrollByY applies.
			switch (unitType) {
			case 2:
				if (viewport.top > titleBarHeight) {
					viewport.top = titleBarHeight;
				} else if (viewport.top + cellHeight * 31 < getHeight()) {
					float gap = getHeight() - (viewport.top + cellHeight * 31);
					viewport.top = viewport.top + gap;
				}
				invalidate();
				break;
			}

			// A touch that never moved past the threshold counts as a click and plays the bubble
			// animation at the release point.
			if (clickPending) {
				runCellClickAnimation(event.getRawX(), event.getRawY(),
						event.getX(), event.getY());
			}

			downEvent.recycle();
			downEvent = null;
			isSameSelection = false;
			break;
		// A cancelled gesture clears all touch state and asks the listener to update, without
		// playing any animation.
		case MotionEvent.ACTION_CANCEL:
			clickPending = false;
			touchActive = false;
			isSameSelection = false;
			if (downEvent != null) {
				downEvent.recycle();
				downEvent = null;
			}
			if (scrollMode == 1) {
				scrollMode = 0;
			}
			if (cellClickListener != null) {
				cellClickListener.onUpdate();
			}

			invalidate();
			break;
		}

		// Every event is consumed, so the view keeps receiving the rest of each gesture.
		return true;
	}

	/**
	 * Replaces the event list, sorts it into the current columns and redraws.
	 */
	public void setEvents(ArrayList events) {
		updateEvents(events, true);
	}

	/**
	 * Once set, onDraw draws only this bitmap until releaseDrawCache clears it.
	 */
	public void setDrawBmp(Bitmap bmp) {
		drawCache = Bitmap.createBitmap(bmp);
	}

	public void setOnAddNewEventListener(
			OnDateSelectedListener dateSelectedListener) {
		addEventListener = dateSelectedListener;
	}

	public void setOnCellClickListener(TimeAxisListener clickListener) {
		cellClickListener = clickListener;
	}
}
