/*
 * Draws a scrollable month calendar: a title row with << < > >> controls, a weekday header and a
 * fixed six-by-seven day grid, with bitmaps marking today and days that have events. setYearMonth
 * fixes the current month and its four neighbours, then setEvents turns the stored event list into
 * per-day counts for those five months. onLayout derives every cell size from the view bounds, and
 * onDraw paints the background and three months side by side, shifted by scrollOffset. Touches go
 * first to a GestureDetector driven by CalendarGestureListener; unconsumed down events highlight
 * the hit cell, and up events either start a MonthSwitchThread from the header or snap to an
 * adjacent month after a long enough drag. scrollOffset, alpha, animating, highlightRect and the
 * month fields are package-visible, and this view is handed to CalendarGestureListener,
 * CalendarDayPosition and MonthSwitchThread.
 */
package com.tellabex.easytrack.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.tellabex.easytrack.R;
import com.tellabex.easytrack.Util;
import com.tellabex.easytrack.model.Event;

import java.util.ArrayList;
import java.util.Iterator;

public class CalendarView extends View {

  /*
   * Time structures used for the current month and the adjacent months; the current month member
   * stores the last day of the current month.
   */
  Time currentMonth;
  /**
   * Last day of the previous month, derived in setYearMonth by stepping back one day from the 1st;
   * drawMonth shows weekDay + 1 trailing cells from it, so a Saturday (6) fills the whole first
   * row.
   */
  Time prevMonth;
  /**
   * Last day of the month before prevMonth; it is passed as the previous month only when drawing
   * the left-hand panel.
   */
  private Time prevPrevMonth;
  /**
   * First day of the month after currentMonth.
   */
  Time nextMonth;
  /**
   * First day of the month after nextMonth, supplying the leading days of the right-hand panel.
   */
  private Time nextNextMonth;

  private RectF scrollRect;

  /**
   * Refreshed on every setYearMonth call; drawMonth compares year, month and monthDay against it
   * to place the today marks.
   */
  private Time today;
  /**
   * onDraw paints nothing at all while this is null.
   */
  private Bitmap scrollBg;
  private Bitmap todayMark;
  private Bitmap todayMarkEvents;
  private Bitmap dayEvents;

  // width of the calendar view
  private int viewWidth = 0;

  // height of the calendar component
  private int calendarHeight = 0;

  // height of title bar
  private int titleHeight = 0;

  // height of week header bar
  private int weekHeaderHeight = 0;

  // height of month rows
  private int cellHeight = 0;

  // width of day column
  private int cellWidth = 0;

  // pixel size of the day text
  private int dayTextSize = 0;

  // pixel size of the title text
  private int titleTextSize = 0;

  // short weekday names, Sunday first
  private String[] weekdayNames = new String[7];

  /**
   * AZURE_HEADER_COLOR keeps its own alpha when drawn, while the alpha of HIGHLIGHT_COLOR is
   * replaced by the view alpha in drawMonth.
   */
  private static final int AZURE_HEADER_COLOR = Color.argb(64, 196, 196, 196);
  private static final int WEEKDAY_GRAY = Color.rgb(196, 196, 196);
  private static final int WEEKEND_PINK = Color.rgb(255, 196, 196);
  private static final int HIGHLIGHT_COLOR = Color.argb(128, 111, 236, 247);

  // paint for rendering the calendar
  private Paint paint = new Paint();
  private Rect bitmapSrcRect = new Rect();
  private RectF bitmapDstRect = new RectF();
  // highlighted touch area and the rectangle of the cell being drawn
  Rect highlightRect = new Rect(0, 0, 0, 0);
  private Rect cellRect = new Rect(0, 0, 0, 0);

  /**
   * Last list given to setEvents, kept so setYearMonth can recount it for new months; its elements
   * are cast to Event.
   */
  private ArrayList events = null;

  /**
   * Per-day event counts indexed by day minus one, with 31 slots to fit any month; -1 means no
   * event, otherwise the number of events counted for that day.
   */
  private int[] currentEventDays = null;
  private int[] prevEventDays = null;
  private int[] nextEventDays = null;
  /**
   * The months beyond the neighbours, whose edge days the side panels show.
   */
  private int[] prevPrevEventDays = null;
  private int[] nextNextEventDays = null;

  // gesture detection
  private GestureDetector.OnGestureListener gestureListener = new CalendarGestureListener(this);
  private GestureDetector gestureDetector = new GestureDetector(gestureListener);

  // scroll offset and alpha
  float scrollOffset = 0;
  /**
   * Because Paint.setColor also replaces the alpha, drawMonth reapplies this after each color
   * change; at any value but 255 the large background month name is skipped.
   */
  int alpha = 255;

  /**
   * Cell hit on ACTION_DOWN, kept until ACTION_UP checks whether a header control was tapped; null
   * between gestures.
   */
  private CalendarDayPosition touchCell = null;

  /**
   * Set when a MonthSwitchThread is started; header taps start nothing while it stays true.
   */
  boolean animating = false;

  public CalendarView(Context context) {
    super(context);
    init(context);
  }

  public CalendarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public CalendarView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * A utility method for finding the cell that the given point hits.
   * 
   * @param posX
   *          the x-axis position to hit test
   * @param posY
   *          the y-axis position to hit test
   * @return the hit position; an index is -1 where nothing is hit
   */
  private CalendarDayPosition hitTest(float posX, float posY) {
    // column receives 0-6 from left to right and row the band: 0 title bar, 1 week header,
    // 2-7 the six week rows. Points in the 10 px margins or below the grid keep -1.
    CalendarDayPosition cell = new CalendarDayPosition(this);
    cell.column = -1;
    cell.row = -1;

    // Columns are tested from a 10 px left margin: with cellWidth 68, x 50 falls in column 0 (10 <
    // 50 <= 78) and x 80 in column 1.
    int currentX = 10;

    // determines the column
    for (int x = 0; x < 7; x++) {
      if (posX > currentX && posX <= currentX + cellWidth) {
        cell.column = x;
        break;
      }
      currentX += cellWidth;
    }

    // Each band excludes its top edge and includes its bottom edge; the title band runs from y 10
    // to 10 + titleHeight.
    int currentY = 10 + titleHeight;
    // determines the row
    if (posY > 10 && posY <= currentY) {
      // in month and year header
      cell.row = 0;
    } else if (posY > currentY && posY <= currentY + weekHeaderHeight) {
      // in week header
      cell.row = 1;
    } else {
      // in month cells[0..5]

      currentY += weekHeaderHeight;
      // Rows 2 to 7 stand for grid rows 0 to 5, so callers subtract 2 to get the grid row.
      for (int y = 2; y < 8; y++) {
        if (posY > currentY && posY <= currentY + cellHeight) {
          cell.row = y;
          break;
        }
        currentY += cellHeight;
      }
    }

    return cell;
  }

  /**
   * Draws a month on the draw area shifting horizontal by offset pixels.
   */
  private void drawMonth(float offset, Canvas canvas, Time previous, Time current, Time next,
      int[] previousDays, int[] currentDays, int[] nextDays) {
    paint.setStyle(Paint.Style.FILL_AND_STROKE);

    // An empty highlightRect means nothing is pressed; onTouchEvent sets and clears it.
    if (!highlightRect.isEmpty()) {
      paint.setColor(HIGHLIGHT_COLOR);

      Log.d("EasyTrack:CalendarView", "onDraw: highlight mark at: left=" + highlightRect.left
          + " right=" + highlightRect.right + " top=" + highlightRect.top + " bottom="
          + highlightRect.bottom);
      // Replaces the alpha of HIGHLIGHT_COLOR with the view alpha, so the highlight fades with the
      // month.
      paint.setAlpha(alpha);
      canvas.drawRect(highlightRect, paint);
    }

    // draw the title in the background
    final String monthName = Util.getMonthName(current.month + 1, getContext());

    paint.setTextSize(150);
    // The large faint month name is drawn behind the grid only at full opacity, so it is absent
    // while a month is fading.
    if (alpha == 255) {
      paint.setColor(Color.GRAY);
      paint.setAlpha(32);
      paint.setStrokeWidth(12);

      Paint.FontMetrics metrics = paint.getFontMetrics();
      float fontHeight = (float) Math.ceil(metrics.descent - metrics.top);

      float nameWidth = paint.measureText(monthName);
      canvas.drawText(monthName, ((float) viewWidth - nameWidth) / 2 + offset, fontHeight / 4
          + calendarHeight / 2, paint);
    }

    Log.d("EasyTrack:CalendarView", "Draw " + monthName + " begin");
    // draw the title
    paint.setTextSize(titleTextSize);
    paint.setStyle(Paint.Style.FILL);

    // Top edge of the week header band.
    int currentY = 10 + titleHeight;

    paint.setColor(Color.BLACK);
    final String monthDescription = Integer.toString(current.year) + " / "
        + Integer.toString(current.month + 1);
    float width = paint.measureText(monthDescription);

    // centralize the title
    Paint.FontMetrics metrics = paint.getFontMetrics();
    float fontHeight = (float) Math.ceil(metrics.descent - metrics.top);

    // Baseline a quarter of the font height below the band's midline, which puts the text roughly
    // in its vertical centre.
    float labelY = fontHeight / 4 + (titleHeight / 2 + 10);
    paint.setAlpha(alpha);
    canvas.drawText(monthDescription, (viewWidth - width) / 2 + offset - 10, labelY, paint);
    // draw << < > >>
    paint.setTextSize(titleTextSize + 5);
    float wideLeftWidth = paint.measureText("<<");
    // Each control is centred in its column: << in 0, < in 1, > in 5 and >> in 6, the same columns
    // onTouchEvent maps to MonthSwitchThread codes.
    canvas.drawText("<<", (cellWidth - wideLeftWidth) / 2 + offset, labelY, paint);
    float arrowWidth = paint.measureText("<");
    canvas.drawText("<", cellWidth + offset + (cellWidth - arrowWidth) / 2, labelY, paint);
    canvas.drawText(">", cellWidth * 5 + offset + (cellWidth - arrowWidth) / 2, labelY, paint);
    float wideRightWidth = paint.measureText(">>");
    canvas.drawText(">>", cellWidth * 6 + offset + (cellWidth - wideRightWidth) / 2, labelY, paint);

    // draw the week header
    paint.setColor(AZURE_HEADER_COLOR);
    // No setAlpha comes between setColor and this rectangle, so the header fill keeps alpha 64.
    canvas.drawRect(0, currentY + 1, viewWidth, currentY + weekHeaderHeight, paint);
    paint.setColor(Color.RED);
    // The width of the Sunday label is reused to centre all seven labels; Sunday and Saturday are
    // red, the rest black.
    width = paint.measureText(weekdayNames[0]);

    // centralize the title
    metrics = paint.getFontMetrics();
    fontHeight = (float) Math.ceil(metrics.descent - metrics.top);

    labelY = currentY + weekHeaderHeight / 2 + fontHeight / 4;
    paint.setAlpha(alpha);
    canvas.drawText(weekdayNames[0], cellWidth * 0 + offset + (cellWidth - width) / 2, labelY,
        paint);
    paint.setColor(Color.BLACK);
    canvas.drawText(weekdayNames[1], cellWidth + offset + (cellWidth - width) / 2, labelY, paint);
    canvas.drawText(weekdayNames[2], cellWidth * 2 + offset + (cellWidth - width) / 2, labelY,
        paint);
    canvas.drawText(weekdayNames[3], cellWidth * 3 + offset + (cellWidth - width) / 2, labelY,
        paint);
    canvas.drawText(weekdayNames[4], cellWidth * 4 + offset + (cellWidth - width) / 2, labelY,
        paint);
    canvas.drawText(weekdayNames[5], cellWidth * 5 + offset + (cellWidth - width) / 2, labelY,
        paint);
    paint.setColor(Color.RED);
    canvas.drawText(weekdayNames[6], cellWidth * 6 + offset + (cellWidth - width) / 2, labelY,
        paint);

    currentY += weekHeaderHeight;

    // Top of the first grid row, one pixel below the week header.
    int startY = currentY + 1;

    // the week day of the last day in the previous month
    int currentWeekday = previous.weekDay;
    int currentMonthday = 0;
    // With previous being the last day of its month, the trailing cells count down from it: a
    // Wednesday (3) ending a 31-day month gives 28, 29, 30, 31 before day 1 of current.
    int prevMonthday = previous.monthDay;
    int nextMonthday = 0;

    int weekday = 0;

    paint.setColor(Color.BLACK);
    paint.setTextSize(dayTextSize);
    metrics = paint.getFontMetrics();
    fontHeight = (float) Math.ceil(metrics.descent - metrics.top);

    float textX, textY;
    // draw each month day one by one
    int daysInMonth = Util.daysInMonth(current.year, current.month);
    // Always 42 cells: trailing days of the previous month, then days 1 to daysInMonth, then the
    // next month from day 1.
    for (int m = 0; m < 6; m++) {
      // draw weeks
      int currentX = 0;

      for (int n = 0; n < 7; n++) {
        // choose the color for drawing depending on the position
        // and the month
        boolean hasEvents;
        int year;
        int month;
        // currentWeekday is at least 0 only for the trailing cells; after reaching -1 it is pushed
        // to -2, so this branch does not come back for the rest of the grid.
        if (currentWeekday >= 0 && currentWeekday <= 6) {
          // trailing days of the previous month
          currentMonthday = prevMonthday - currentWeekday;
          if (weekday == 0 || weekday == 6) {
            paint.setColor(WEEKEND_PINK);
          } else {
            paint.setColor(WEEKDAY_GRAY);
          }
          year = previous.year;
          month = previous.month;
          // Day numbers map to index day minus one.
          hasEvents = previousDays[currentMonthday - 1] > 0;
        } else if (currentMonthday < daysInMonth && nextMonthday == 0) {
          // currentMonthday still holds the previous day here, so it is the zero-based index of
          // the day being drawn and becomes the day number after the increment; once the month is
          // used up, nextMonthday leaves 0 and every remaining cell goes to the next month.
          hasEvents = currentDays[currentMonthday] > 0;
          currentMonthday++;

          // weekends in red
          if (weekday == 0 || weekday == 6) {
            paint.setColor(Color.RED);
          } else {
            paint.setColor(Color.BLACK);
          }
          year = current.year;
          month = current.month;
        } else {
          // leading days of the next month
          hasEvents = nextDays[nextMonthday] > 0;
          // As above, the index is read before the increment, so the first leading cell is day 1
          // at index 0.
          nextMonthday++;

          if (weekday == 0 || weekday == 6) {
            paint.setColor(WEEKEND_PINK);
          } else {
            paint.setColor(WEEKDAY_GRAY);
          }
          year = next.year;
          month = next.month;
          currentMonthday = nextMonthday;
        }
        // weekday follows the column, 0 Sunday to 6 Saturday, and picks the weekend colours.
        weekday++;
        weekday %= 7;

        // the day number and its mark
        String day = Integer.toString(currentMonthday);
        width = paint.measureText(day);
        textX = currentX + offset + (cellWidth - width) / 2;
        textY = startY + cellHeight / 2 + fontHeight / 4;

        // Mark area inset inside the cell: with offset 0 and cellWidth 68, column 1 spans x 79 to
        // 126.
        cellRect.set((int) offset + 10 + cellWidth * n + 1, 10 + titleHeight + weekHeaderHeight
            + cellHeight * m + 1, (int) offset + cellWidth * (n + 1) - 10, 10 + titleHeight
            + weekHeaderHeight + cellHeight * (m + 1));

        // The color choice above reset the alpha, so the view alpha is reapplied before both the
        // mark bitmap and the day number.
        paint.setAlpha(alpha);
        if (hasEvents) {
          if (year == today.year && month == today.month
              && today.monthDay == currentMonthday) {
            canvas.drawBitmap(todayMarkEvents, null, cellRect, paint);
          } else {
            canvas.drawBitmap(dayEvents, null, cellRect, paint);
          }
        } else if (year == today.year && month == today.month
            && today.monthDay == currentMonthday) {
          canvas.drawBitmap(todayMark, null, cellRect, paint);
        }

        Log.d("EasyTrack:CalendarView", "Draw month:" + month + " day:" + currentMonthday
            + " at x=" + currentX + " y=" + startY);
        canvas.drawText(day, textX, textY, paint);
        // Counting down past 0 ends the trailing days; currentMonthday is reset so the next cell
        // starts the current month at day 1.
        currentWeekday--;
        if (currentWeekday == -1) {
          currentMonthday = 0;
          currentWeekday--;
        }
        // move to next column
        currentX += cellWidth;
      }
      startY += cellHeight;
    }
    Log.d("EasyTrack:CalendarView", "Draw " + monthDescription + " end");
  }

  private void init(Context context) {
    paint.setAntiAlias(true);
    paint.setColor(Color.rgb(0, 162, 232));

    // 31 slots cover the longest month.
    currentEventDays = new int[31];
    prevEventDays = new int[31];
    nextEventDays = new int[31];
    prevPrevEventDays = new int[31];
    nextNextEventDays = new int[31];
    // Only three arrays are prefilled here; setYearMonth below calls setEvents, which sets all
    // five to -1, so that call must come after the arrays are created.
    for (int i = 0; i < 31; i++) {
      currentEventDays[i] = -1;
      prevEventDays[i] = -1;
      nextEventDays[i] = -1;
    }

    // -1, -1 fails the range check in setYearMonth and selects the month containing today.
    setYearMonth(-1, -1);
    scrollRect = new RectF(0, 0, 0, 0);
    weekdayNames[0] = context.getString(R.string.sunday1);
    weekdayNames[1] = context.getString(R.string.monday1);
    weekdayNames[2] = context.getString(R.string.tuesday1);
    weekdayNames[3] = context.getString(R.string.wednesday1);
    weekdayNames[4] = context.getString(R.string.thursday1);
    weekdayNames[5] = context.getString(R.string.friday1);
    weekdayNames[6] = context.getString(R.string.saturday1);

    // Both text sizes come from the same dimension resource.
    dayTextSize = context.getResources().getDimensionPixelSize(R.dimen.calendar_view_text_size);
    titleTextSize = context.getResources().getDimensionPixelSize(R.dimen.calendar_view_text_size);

    todayMark = BitmapFactory.decodeResource(getResources(), R.drawable.aw_today_mark);
    todayMarkEvents = BitmapFactory.decodeResource(getResources(), R.drawable.aw_today_mark_events);
    this.dayEvents = BitmapFactory.decodeResource(getResources(), R.drawable.aw_day_events);
  }

  public void setYearMonth(final int year, final int month) {
    // time becomes midnight on the 1st of today's month, the fallback for out-of-range arguments.
    Time time = new Time();
    time.setToNow();
    // Copied before the fields change, so today keeps the actual current date.
    today = new Time(time);
    time.monthDay = 1;
    time.second = 0;
    time.minute = 0;
    time.hour = 0;
    time.normalize(false);

    // validate the month and year
    if (month < 0 || month > 11 || year < 1000 || year > 3000) {
      // Months run 0-11 as in Time; a month outside that or a year outside 1000-3000 falls back to
      // today's month.
      this.currentMonth = time;
    } else {
      currentMonth = new Time();
      currentMonth.year = year;
      currentMonth.month = month;
      currentMonth.monthDay = 1;
      currentMonth.second = currentMonth.minute = currentMonth.hour = 0;
      currentMonth.normalize(false);
    }

    // One day before the 1st normalizes to the last day of the previous month, e.g. 1 March 2024
    // gives 29 February.
    prevMonth = new Time(currentMonth);
    prevMonth.monthDay--;
    prevMonth.normalize(false);

    // Day 0 of prevMonth's month normalizes to the last day of the month before it.
    prevPrevMonth = new Time(prevMonth);
    prevPrevMonth.monthDay = 0;
    prevPrevMonth.normalize(false);

    // Stepping from the 1st keeps the month from overflowing: from 31 January, a month step would
    // give 31 February, which normalizes into March.
    nextMonth = new Time(currentMonth);
    nextMonth.month++;
    nextMonth.normalize(false);

    nextNextMonth = new Time(nextMonth);
    nextNextMonth.month++;
    nextNextMonth.normalize(false);

    // currentMonth moves to its last day only after the neighbours are derived from the 1st; the
    // right-hand panel passes it to drawMonth as its previous month, which must be a last day.
    currentMonth.monthDay = Util.daysInMonth(currentMonth.year, currentMonth.month);
    currentMonth.normalize(false);

    // Recounts the stored list against the new months; with no list yet the arrays are only reset
    // to -1.
    setEvents(this.events);

    // postInvalidate schedules a redraw and may be called from any thread.
    this.postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (scrollBg != null) {
     // Takes the bottom bitmapHeight rows of the background, four thirds of its height minus this
     // view's top offset, and stretches them to the full view width.
     int bitmapHeight = scrollBg.getHeight() * 4 / 3 - getTop();
     bitmapSrcRect.set(0, scrollBg.getHeight() - bitmapHeight, scrollBg.getWidth(), scrollBg.getHeight());
     bitmapDstRect.set(0, 0, getWidth(), bitmapHeight+2);
     
     paint.setAlpha(255);
     
     canvas.drawBitmap(scrollBg, bitmapSrcRect, bitmapDstRect, paint);
      // previous, current and next month side by side, shifted by the scroll offset
      drawMonth(scrollOffset - viewWidth, canvas, prevPrevMonth, prevMonth, currentMonth,
          prevPrevEventDays, prevEventDays, currentEventDays);
      // At scrollOffset 0 the side panels sit exactly one view width off screen, and a drag moves
      // all three together; each panel passes the month before its own as previous, so trailing
      // days and counts line up.
      drawMonth(scrollOffset, canvas, prevMonth, currentMonth, nextMonth, prevEventDays,
          currentEventDays, nextEventDays);
      drawMonth(scrollOffset + viewWidth, canvas, currentMonth, nextMonth, nextNextMonth,
          currentEventDays, nextEventDays, nextNextEventDays);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // Only 90 % of the height is used. For 480 x 800: calendarHeight 720, cellHeight 90,
    // titleHeight (720 - 540) / 2 - 1 = 89, weekHeaderHeight 86, then cellHeight 89 and cellWidth
    // 68, so the grid ends at 10 + 89 + 86 + 6 * 89 = 719.
    calendarHeight = (int) ((bottom - top) * 0.9);
    viewWidth = right - left;
    cellHeight = calendarHeight / 8;
    titleHeight = (calendarHeight - (cellHeight * 6)) / 2 - 1;
    weekHeaderHeight = titleHeight - 3;
    cellHeight -= 1;
    cellWidth = viewWidth / 7;

    scrollRect.set(10, 10, viewWidth - 10, calendarHeight);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only events the gesture detector does not consume reach the down and up handling below.
    boolean consumed = gestureDetector.onTouchEvent(event);

    if (!consumed) {
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        // Both indices must be found; a touch in the margins or below the grid leaves
        // highlightRect as it was.
        touchCell = hitTest(event.getX(), event.getY());
        if (touchCell.column >= 0 && touchCell.row >= 0) {
          if (touchCell.row == 0) {
            // in the month and year header
            switch (touchCell.column) {
            case 0:
              // Header highlights: columns 0, 1, 5 and 6 are the << < > >> controls, and columns 2
              // to 4 together form the title area.
              this.highlightRect.set(10, 10, cellWidth, 10 + titleHeight);
              break;
            case 1:
              this.highlightRect.set(10 + cellWidth + 1, 10, cellWidth + cellWidth - 10,
                  titleHeight + 10);
              break;
            case 2:
            case 3:
            case 4:
              this.highlightRect.set(10 + cellWidth * 2 + 1 - 10, 10, cellWidth * 5 - 10,
                  titleHeight + 10);
              break;
            case 5:
              this.highlightRect.set(10 + cellWidth * 5 + 1, 10, cellWidth * 6 - 10, titleHeight
                  + 10);
              break;
            case 6:
              this.highlightRect.set(10 + cellWidth * 6 + 1, 10, viewWidth - 10, titleHeight + 10);
              break;
            }
          } else if (touchCell.row == 1) {
            // in the week header
            this.highlightRect.setEmpty();
          } else {
            // inside the actual body
            this.highlightRect.set(10 + touchCell.column * cellWidth + 1, 10 + titleHeight
                + weekHeaderHeight + (touchCell.row - 2) * cellHeight + 1,
                (touchCell.column + 1) * cellWidth - 10, 10 + titleHeight + weekHeaderHeight
                + (touchCell.row - 1) * cellHeight);
          }
        }
        // Redraws only when something is highlighted; a body cell's rectangle uses row - 2 as its
        // grid row and the same insets as the day marks.
        if (!highlightRect.isEmpty()) {
          this.postInvalidate();
        }
      }

        break;
      case MotionEvent.ACTION_UP: {
        // The highlight is cleared on every release, wherever the touch began.
        this.highlightRect.setEmpty();
        if (touchCell != null) {
          if (touchCell.row == 0) {
            switch (touchCell.row) {
            case 0:
              // animating is set before start, so a second tap on the UI thread cannot start
              // another thread while one runs.
              if (!this.animating) {
                MonthSwitchThread animation = null;
                // header controls: << < title > >>
                switch (touchCell.column) {
                case 0:
                  animation = new MonthSwitchThread(this, 5);
                  break;
                case 1:
                  animation = new MonthSwitchThread(this, 4);
                  break;
                case 2:
                case 3:
                case 4:
                  animation = new MonthSwitchThread(this, 3);
                  break;
                case 5:
                  animation = new MonthSwitchThread(this, 1);
                  break;
                case 6:
                  animation = new MonthSwitchThread(this, 2);
                  break;
                }
                // Column-to-code pairs are << 5, < 4, title 3, > 1 and >> 2; a column of -1 leaves
                // animation null and starts nothing.
                if (animation != null) {
                  this.animating = true;
                  animation.start();
                }
              }

              break;
            }
          }
          touchCell = null;
        }
        // A drag wider than a quarter of the view moves one month: with viewWidth 480, an offset
        // of 130 gives 520 > 480 and switches, while 100 gives 400 and springs back. A positive
        // offset, content pulled right, goes to the previous month.
        if (Math.abs(scrollOffset) * 4 > viewWidth) {
          if (scrollOffset > 0) {
            setYearMonth(prevMonth.year, prevMonth.month);
          } else {
            setYearMonth(nextMonth.year, nextMonth.month);
          }
        }
        // Reset in every case, so after a switch the new current month is drawn centred.
        scrollOffset = 0;
        this.postInvalidate();
      }
        break;
      }
    }
    // Returning true keeps this view receiving the rest of each gesture after ACTION_DOWN.
    return true;
  }

  /**
   * Set the events to be marked on the calendar.
   * 
   * @param list
   *          an arraylist contains event objects
   */
  public void setEvents(final ArrayList list) {
    // Stored before the null check so later setYearMonth calls reuse it.
    this.events = list;

    // clear all prior flags
    for (int i = 0; i < currentEventDays.length; i++) {
      currentEventDays[i] = -1;
      prevEventDays[i] = -1;
      nextEventDays[i] = -1;
      prevPrevEventDays[i] = -1;
      nextNextEventDays[i] = -1;
    }
    int[] flags;

    // A null list leaves all five arrays at -1, so no event marks are drawn.
    if (list == null || currentMonth == null) {
      return;
    }

    for (Iterator iter = list.iterator(); iter.hasNext();) {
      Event event = (Event) iter.next();

      // Each positive entry i of the flags adds one event to day i + 1; currentMonth is passed at
      // its last day, the neighbours at the days setYearMonth gave them.
      flags = Util.getDayFlags(event, currentMonth);

      if (flags != null) {
        for (int i = 0; i < flags.length; i++) {
          if (flags[i] > 0) {
            // -1 becomes 1 on the first event, so counts stay positive and -1 keeps meaning none.
            if (currentEventDays[i] == -1) {
              // first event this day
              currentEventDays[i] = 1;
            } else {
              currentEventDays[i]++;
            }
          }
        }
      }
      flags = Util.getDayFlags(event, prevMonth);
      if (flags != null) {
        for (int i = 0; i < flags.length; i++) {
          if (flags[i] > 0) {
            if (prevEventDays[i] == -1) {
              // first event this day
              prevEventDays[i] = 1;
            } else {
              prevEventDays[i]++;
            }
          }
        }
      }
      flags = Util.getDayFlags(event, nextMonth);
      if (flags != null) {
        for (int i = 0; i < flags.length; i++) {
          if (flags[i] > 0) {
            if (nextEventDays[i] == -1) {
              // first event this day
              nextEventDays[i] = 1;
            } else {
              nextEventDays[i]++;
            }
          }
        }
      }
      // The months beyond the neighbours are counted the same way.
      Time[] outerMonths = { prevPrevMonth, nextNextMonth };
      // The two outer months get the same counting, written as one loop over both arrays.
      int[][] outerDays = { prevPrevEventDays, nextNextEventDays };
      for (int k = 0; k < outerMonths.length; k++) {
        flags = Util.getDayFlags(event, outerMonths[k]);
        for (int i = 0; flags != null && i < flags.length; i++) {
          if (flags[i] > 0) {
            outerDays[k][i] = outerDays[k][i] == -1 ? 1 : outerDays[k][i] + 1;
          }
        }
      }
    }
  }

  /**
   * Updates the scrolling background.
   * 
   * @param scrollBg
   *          the background bitmap
   */
  public void setScrollBg(Bitmap scrollBg) {
    // Does not invalidate; the new bitmap shows on the next redraw.
    this.scrollBg = scrollBg;
  }
}
