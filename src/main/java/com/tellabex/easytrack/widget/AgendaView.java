/*
 * Turns a list of events into a scrollable agenda. setEvents groups the events by calendar day,
 * inflates one section per day with one row per event, and inserts the sections into the agenda
 * item container ahead of its last child. Each call first removes the sections built by the
 * previous call, so the view can be refilled any number of times. While building, it records an
 * anchor section: today's, or else the first section whose date string sorts after today's.
 * scrollToAnchor scrolls to that section, and onDraw paints a placeholder message whenever the
 * event list is null or empty. setEvents and scrollToAnchor look up child views by id, so the
 * agenda layout must already be inflated into this view.
 */
package com.tellabex.easytrack.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellabex.easytrack.R;
import com.tellabex.easytrack.Util;
import com.tellabex.easytrack.model.Event;
import com.tellabex.easytrack.util.DateTimes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgendaView extends BackgroundContainer {

    /**
     * Last list passed to setEvents, holding Event objects. onDraw reads it only to decide whether
     * to paint the placeholder text.
     */
    private ArrayList events = null;

    /**
     * Maps the start of a day, in milliseconds, to the events on that day. It is non-null only
     * after a call that had events, and setEvents uses that to know whether old sections must be
     * removed.
     */
    private HashMap eventsByDay = null;

    /**
     * Day section that scrollToAnchor brings into view. It is null when there are no events or no
     * section qualified.
     */
    private View anchorView = null;

    private Paint textPaint = new Paint();

    OnEventSelectedListener itemClickListener = null;

    public AgendaView(Context context) {
        super(context);
        initTextPaint();
    }

    public AgendaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextPaint();
    }

    private void initTextPaint() {
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.rgb(0, 162, 232));
    }

    /**
     * Scrolls the agenda so that the anchor day (today or the next day with events) is visible.
     */
    public void scrollToAnchor() {
        // Does nothing before setEvents has chosen an anchor. The 10 px offset leaves a little
        // space above the section, and getTop only has a meaningful value once layout has run.
        if (anchorView != null) {
            ((ScrollView) findViewById(R.id.agenda_view_scroller)).scrollTo(0,
                    anchorView.getTop() - 10);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The message is drawn after the background from super, at x 5 and baseline 50 with a 40
        // px text size, so it sits over the background bitmap.
        if (events == null || events.size() == 0) {
            textPaint.setTextSize(40.0F);
            canvas.drawText(getContext().getString(R.string.agenda_no_data), 5.0F,
                    50.0F, textPaint);
        }
    }

    public void setEvents(ArrayList events) {
        this.events = events;

        LinearLayout mainContainer = (LinearLayout) findViewById(R.id.agenda_item_container);
        // Old sections exist only if the previous call built them. The per-day lists are emptied
        // before the map is dropped.
        if (eventsByDay != null) {
            for (Map.Entry<Long, List> entry : ((Set<Map.Entry>) eventsByDay
                    .entrySet())) {
                entry.getValue().clear();
            }
            eventsByDay.clear();
            eventsByDay = null;
            // The trailing child stays, so day sections keep going in before it.
            mainContainer.removeViews(0, mainContainer.getChildCount() - 1);
            anchorView = null;
        }

        if (events != null && events.size() > 0) {
            eventsByDay = new HashMap();
            ArrayList dayInOrder = new ArrayList();
            // Events are grouped by day: each event time is cut back to local midnight, so events
            // at 09:00 and 14:30 on the same day share one key. The first time a key appears it is
            // added to dayInOrder, so sections follow the order in which days first occur in the
            // list rather than being sorted.
            for (Event event : ((ArrayList<Event>) this.events)) {
                Time t = new Time(Util.getEventTime(event));
                t.hour = 0;
                t.minute = 0;
                t.second = 0;
                t.normalize(false);
                Long dayKey = t.toMillis(false);
                List dayEvents = (List) eventsByDay.get(dayKey);
                if (dayEvents == null) {
                    dayEvents = new ArrayList();
                    dayEvents.add(event);
                    eventsByDay.put(dayKey, dayEvents);
                    dayInOrder.add(dayKey);
                } else {
                    dayEvents.add(event);
                }
            }

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Time dayTime = new Time();
            // One params object is reused for every section. Its margins are given in dp and
            // converted to pixels.
            LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            sectionParams.setMargins(Util.dpToPx(getContext(), 35.0F),
                    Util.dpToPx(getContext(), 16.0F), Util.dpToPx(getContext(), 35.0F),
                    Util.dpToPx(getContext(), 8.0F));

            Time now = new Time();
            now.setToNow();
            // Today's date string. Each section's date string is compared with it to pick the
            // anchor.
            String nowStr = DateTimes.formatDate(now);
            for (Long dayKey : ((ArrayList<Long>) dayInOrder)) {
                List dayEvents = (List) eventsByDay.get(dayKey);
                LinearLayout daySection = (LinearLayout) inflater.inflate(
                        R.layout.agenda_list_item, null);
                dayTime.set(dayKey);
                TextView dayTv = (TextView) daySection
                        .findViewById(R.id.agenda_listitem_day);
                String dayStr = DateTimes.formatDate(dayTime);
                dayTv.setText(dayStr);
                TextView weekdayTv = (TextView) daySection
                        .findViewById(R.id.agenda_listitem_weekday);
                String weekdayName = Util.getWeekdayName(dayTime.weekDay,
                        getContext());
                weekdayTv.setText(weekdayName);

                LinearLayout detailContainer = (LinearLayout) daySection
                        .findViewById(R.id.agenda_item_detail_container);
                for (int i = 0; i < dayEvents.size(); i++) {
                    Event e = (Event) dayEvents.get(i);
                    AgendaItemContainer detailItem = (AgendaItemContainer) inflater
                            .inflate(R.layout.agenda_list_item_detail, null);
                    TextView tv = (TextView) detailItem
                            .findViewById(R.id.agenda_listitem_detail_title);
                    ImageView img = (ImageView) detailItem
                            .findViewById(R.id.agenda_listitem_detail_badge);
                    tv.setText(e.getNote());
                    tv.setTag(e);
                    Drawable d;
                    // The badge depends on the event type: types 1 to 5 each have their own
                    // drawable, and any other value falls back to the same badge as type 4.
                    switch (e.getType()) {
                        case 1:
                            d = getResources().getDrawable(
                                    R.drawable.activity_big);
                            break;
                        case 2:
                            d = getResources()
                                    .getDrawable(R.drawable.goal_big);
                            break;

                        case 3:
                            d = getResources().getDrawable(R.drawable.idea_big);
                            break;
                        case 4:
                            d = getResources().getDrawable(
                                    R.drawable.question_big);
                            break;
                        case 5:
                            d = getResources().getDrawable(
                                    R.drawable.reminder_big);
                            break;
                        default:
                            d = getResources().getDrawable(
                                    R.drawable.question_big);
                    }
                    // The bounds are set to the drawable's minimum width and height.
                    d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                    img.setImageDrawable(d);
                    tv = (TextView) detailItem
                            .findViewById(R.id.agenda_listitem_detail_time);
                    tv.setText(DateTimes.formatTime(Util.getEventTime(e)));
                    // The last row of a day gets its own background; with three events, only the
                    // row at i = 2 gets it.
                    if ((i + 1) == dayEvents.size()) {
                        detailItem.setBackgroundDrawable(getContext()
                                .getResources().getDrawable(
                                        R.drawable.agenda_last_item_bg));
                    } else {
                        detailItem.setBackgroundDrawable(getContext()
                                .getResources().getDrawable(
                                        R.drawable.agenda_item_bg));
                    }
                    detailContainer.addView(detailItem);

                    // Each row gets its own listener, built around this view.
                    detailItem.setOnClickListener(new AgendaViewClickListener(this));
                }
                // Index getChildCount() - 1 inserts before the container's last child.
                mainContainer.addView(daySection,
                        mainContainer.getChildCount() - 1, sectionParams);
                // An exact match for today always takes the anchor, even over a later day chosen
                // earlier. Otherwise only the first section whose date string compares greater
                // than today's is kept. With days in the order yesterday, tomorrow, today,
                // tomorrow is picked first and then replaced by today.
                if (dayStr.equals(nowStr)) {
                    anchorView = daySection;
                    Log.d("EasyTrack:AgendaView", "Archor: " + dayStr);
                } else if (dayStr.compareTo(nowStr) > 0 && anchorView == null) {
                    anchorView = daySection;
                    Log.d("EasyTrack:AgendaView", "Archor: " + dayStr);
                }
            }
        }

    }

    /**
     * Replaces any listener set earlier.
     */
    public void setOnItemClickedListener(OnEventSelectedListener listener) {
        this.itemClickListener = listener;
    }
}
