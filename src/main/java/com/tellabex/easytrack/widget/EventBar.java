package com.tellabex.easytrack.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.tellabex.easytrack.model.Event;

/**
 * A view showing one event as a bar within a time range.
 * 
 */
public class EventBar extends View {

	/**
	 * The color for drawing the bar.
	 */
	private static final int BAR_COLOR = Color.rgb(102, 172, 112);

	/**
	 * Holds the Event object referenced by this EventBar.
	 */
	private Event event = null;

	/**
	 * The start and end time range of the event bar.
	 */
	private Time rangeStart, rangeEnd;

	/**
	 * The start and end time of the event.
	 */
	private Time eventStart, eventEnd;

	/**
	 * Defines the path effect.
	 */
	private PathEffect dashEffect;

	/**
	 * The reusable paint object.
	 */
	private Paint paint = new Paint();

	/**
	 * The title of the event bar.
	 */
	private String title;

	/**
	 * The drawing offset of the bar inside the view.
	 */
	private float barOffset = 0;

	/**
	 * The drawing width of the bar inside the view.
	 */
	private float barWidth = 0;

	/**
	 * Whether the bar is drawn in editing mode, as a dashed outline.
	 */
	private boolean editing = false;

	/**
	 * Creates a new event bar instance.
	 * 
	 * @param context
	 *            the calling context
	 * @param attrs
	 *            the attribute set
	 * @param defStyle
	 *            the default style
	 */
	public EventBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Creates a new event bar instance.
	 * 
	 * @param context
	 *            the calling context
	 * @param attrs
	 *            the attribute set
	 */
	public EventBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	/**
	 * Layouts the actual event bar with the given left and right boundaries.
	 * 
	 * @param left
	 *            the left boundary
	 * @param right
	 *            the right boundary
	 */
	private void layoutBar(final int left, final int right) {
		// Sets barOffset and barWidth as fractions of the width inside 2 px insets, by where the
		// event lies in the range. This runs only from onLayout, so bindEvent alone redraws with
		// the old geometry.
		if (this.event == null || this.rangeStart == null
				|| this.rangeEnd == null) {
			// detached object, without binding
			return;
		}

		// exclude padding and margin
		int targetWidth = right - left - 2 - 2;

		// resize and calculate the offset based on the position of the event
		// and the range
		if (this.rangeStart.before(this.eventStart)) {
			// the event starts after the range start
			if (this.rangeEnd.after(this.eventEnd)) {
				// the event also ends before the range end
				Log.d("EasyTrack:EventBar", "start:" + this.rangeStart + " end:"
						+ this.rangeEnd);
				// Event inside the range: a range of 0-10 h, an event of 2-5 h and targetWidth 196
				// give width 58.8 and offset 39.2.
				float timeSpan = (float) (this.rangeEnd.toMillis(false) - this.rangeStart
						.toMillis(false));
				this.barWidth = (float) (this.eventEnd.toMillis(false) - this.eventStart
						.toMillis(false))
						/ timeSpan
						* targetWidth;

				this.barOffset = targetWidth
						* ((float) (this.eventStart.toMillis(false) - this.rangeStart
								.toMillis(false)) / timeSpan);
			} else {
				// the event ends at or after the range end
				float timeSpan = (float) (this.rangeEnd.toMillis(false) - this.rangeStart
						.toMillis(false));
				// Only the part up to the range end is drawn, right-aligned. A range of 0-10 h and
				// an event of 6-12 h at width 196 give width 78.4 and offset 117.6.
				this.barWidth = (float) (this.rangeEnd.toMillis(false) - this.eventStart
						.toMillis(false))
						/ timeSpan
						* targetWidth;
				this.barOffset = targetWidth - this.barWidth;
			}
		} else {
			// the event starts at or before the range start
			if (this.rangeEnd.after(this.eventEnd)) {
				// the event ends before the range end
				float timeSpan = (float) (this.rangeEnd.toMillis(false) - this.rangeStart
						.toMillis(false));
				// Only the part from the range start is drawn; the bar is left-aligned.
				this.barWidth = targetWidth
						* ((float) (this.eventEnd.toMillis(false) - this.rangeStart
								.toMillis(false)) / timeSpan);
				this.barOffset = 0;
			} else {
				// the event ends at or after the range end
				this.barWidth = targetWidth;
				this.barOffset = 0;
			}
		}
		// A bar narrower than one pixel is moved to offset 1; its width stays as computed.
		if (this.barWidth < 1) {
			this.barOffset = 1;
		}
	}

	/**
	 * Initializes the object.
	 */
	public void init() {
		this.paint.setAntiAlias(true);
		// Dashes of 5 px on and 5 px off with phase 1, used only for the editing outline.
		this.dashEffect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
	}

	/**
	 * Binds a given event with time range.
	 * 
	 * @param e
	 *            the event to bind.
	 * @param start
	 *            the start time of the range
	 * @param end
	 *            the end time of the range
	 */
	public void bindEvent(final Event e, final Time start, final Time end) {
		// e must not be null. The range Time objects are kept as given, not copied.
		this.event = e;
		this.rangeStart = start;
		this.rangeEnd = end;

		// fetch the title
		this.title = e.getNote();

		// fetch the time
		this.eventStart = e.getStartTime();
		this.eventEnd = e.getEndTime();

		this.postInvalidate();
	}

	/**
	 * Gets the binding event object.
	 * 
	 * @return the object that binds to this bar
	 */
	public Event getEvent() {
		return this.event;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// setup color and stroke properties for the rectangle
		this.paint.setColor(BAR_COLOR);
		this.paint.setTextSize(20);

		Paint.FontMetrics metrics = this.paint.getFontMetrics();
		// get the height of the text font
		int textHeight = (int) (Math
				.ceil((double) (metrics.descent - metrics.top)) + 2);

		int height = this.getHeight();

		if (!this.editing) {
			// for display only mode

			// draw the actual rectangle based on the bind position
			this.paint.setStyle(Paint.Style.FILL);
			float left = this.barOffset + 2;
			float right = this.barOffset + this.barWidth + 2;
			float top = 2;
			float bottom = height - 2;
			canvas.drawRect(left, top, right, bottom, this.paint);

			// draw the text for the event
			if (this.title != null && "" != this.title) {
				this.paint.setColor(Color.WHITE);
				canvas.drawText(this.title, this.barOffset + 2 + 2,
						2 + textHeight - 2, this.paint);
			}
		} else {
			// editing mode: dashed outline
			PathEffect prev = this.paint.getPathEffect();
			// The previous path effect is restored after the outline, so later drawing with this
			// paint is not dashed.
			this.paint.setPathEffect(this.dashEffect);
			this.paint.setStyle(Paint.Style.STROKE);
			float left = 2.0f + this.barOffset;
			float top = 2;
			float right = 2.0f + this.barOffset + this.barWidth;
			float bottom = 50 + 2;
			canvas.drawRect(left, top, right, bottom, this.paint);
			this.paint.setPathEffect(prev);

			if (this.title != null && "" != this.title) {
				this.paint.setColor(BAR_COLOR);
				canvas.drawText(this.title, this.barOffset + 2 + 2, 50, this.paint);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		this.layoutBar(left, right);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is fixed at 50 px whatever the height spec; drawing uses the same 50.
		this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 50);
	}

	/**
	 * Sets whether the bar is drawn in editing mode.
	 * 
	 * @param editing
	 *            the target mode
	 */
	public void setEditing(final boolean editing) {
		this.editing = editing;
		this.invalidate();
	}

	/**
	 * Sets a new event to be displayed inside this view.
	 * 
	 * @param eventItem
	 *            the event to be displayed
	 */
	public void setEvent(final Event eventItem) {
		// The range equals the event's own times, so layoutBar takes the full-width branch.
		this.bindEvent(eventItem, eventItem.getStartTime(), eventItem.getEndTime());
	}
}
