/*
 * Draws a timeline chart of one root goal: a title strip with the root's note, then one horizontal
 * bar per child goal, placed and sized in proportion to the root's time span, with dashed vertical
 * lines and date/time labels at each bar's start and end and at the root's start and end. setRoot
 * must be called before measuring, since onMeasure, onLayout and onDraw all read root. onMeasure
 * sizes the view from the static barHeight; onLayout builds the bars list, which onDraw reads by
 * the same index as root.getChildren(). selectedIndex is shared state: removeGoal resets it,
 * onDraw enlarges and highlights that bar, and onTouchEvent reports a click only on the bar it
 * names.
 */
package com.tellabex.easytrack.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tellabex.easytrack.R;
import com.tellabex.easytrack.model.Goal;
import com.tellabex.easytrack.util.DateTimes;

import java.util.ArrayList;
import java.util.Iterator;

public class PlanView extends View {

	private static final int TITLE_COLOR = Color.rgb(34, 177, 76);
	/**
	 * Used for the start and end date labels, cycled one color per bar.
	 */
	private static final int[] BAR_COLORS = {
		Color.rgb(0, 168, 204),
		Color.rgb(147, 255, 7),
		Color.rgb(227, 214, 0),
		Color.rgb(255, 85, 18)
	};
	/**
	 * Used for the goal note labels; every entry is the same gray.
	 */
	private static final int[] BAR_TEXT_COLORS = {
		Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY
	};
	/**
	 * Static, so every PlanView and computeHeight share the value most recently loaded by any
	 * instance; it is 0 until the first instance is constructed.
	 */
	static int barHeight = 0;
	private static int highlightYOffset = 0;
	
	private Paint paint = new Paint();
	private DashPathEffect dashEffect;
	private Bitmap titleBackground;
	private Rect titleRect;
	private Bitmap [] barBitmaps;
	private Bitmap [] highlightBarBitmaps;
	private Rect barRect;
	private int textSize = 0;	
	
	private Goal root;
	
	private OnPlanItemClickListener barClickListener;

	public void setOnBarClickListener(OnPlanItemClickListener l) {
		this.barClickListener = l;
	}
	
	/**
	 * One holder per child goal, in the order of root.getChildren(); rebuilt on each layout.
	 */
	ArrayList<PlanItemHolder> bars;
		
	public PlanView (Context context) {
		super(context);
		loadResources(context);
	}
	
	public PlanView (Context context, AttributeSet attrs) {
		super(context, attrs);
		loadResources(context);
	}
	
	public PlanView (Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		loadResources(context);		
	}
	
	public static int computeHeight(Goal root) {
		int childCount = root.getChildren().size() + 1;
		// childCount includes one extra row for the title. With 3 children and barHeight 20, this
		// returns 4 * 60 + 10 = 250, which fits the root end label drawn at 243.
		return (childCount > 0) ? childCount * (barHeight * 3) + 10 : barHeight * (1 + 3);
	}
	
	private void layoutBars(int left, int right) {
		ArrayList goals = root.getChildren();
		// With no children, bars is left as it was.
		if (goals == null || goals.size() <= 0) {
			return;
		}
		
		if (bars != null) {			
			bars.clear();
		}
		
		bars = new ArrayList<PlanItemHolder>(goals.size());
		
		int barTop = barHeight;
		// Leaves a 3-pixel margin on each side, matching the root's start and end lines at x = 3
		// and width - 3.
		int barWidth = right - left - 3 - 3;
		long totalTime = root.getEndTime().toMillis(false) - root.getStartTime().toMillis(false);
		
		for(Object item : goals) {
			Goal planItem = (Goal) item;
			PlanItemHolder holder = new PlanItemHolder(this);
			holder.planItem = planItem;
			long itemDuration = planItem.getEndTime().toMillis(false) - planItem.getStartTime().toMillis(false);
			// For a 10 h root, a child starting 2 h in and lasting 5 h gives barStartPos 60 and a
			// length of 150. That puts startX at 63 and endX at 213.
			int barStartPos = (int)((planItem.getStartTime().toMillis(false) - root.getStartTime().toMillis(false)) / (float)totalTime * barWidth);
			int barLength = (int)(itemDuration / (float)totalTime * barWidth);
										
			holder.startX = barStartPos + 3;
			// The first bar sits one barHeight down, below the title strip, and each later bar
			// sits one barHeight lower than the one before.
			holder.barTop = barTop;
			holder.endX = barStartPos + 3 + barLength;			
			barTop += barHeight;
			bars.add(holder);	
		}		
	}
	
	private void loadResources(Context context) {		
		textSize = context.getResources().getDimensionPixelSize(R.dimen.event_bar_text_size);
		barHeight = context.getResources().getDimensionPixelSize(R.dimen.plan_view_bar_height);
		highlightYOffset = context.getResources().getDimensionPixelSize(R.dimen.plan_view_hl_y_offset);
		
		paint.setAntiAlias(true);
		// Dashes are 6 pixels on and 6 off, starting 3 pixels into the pattern.
		dashEffect = new DashPathEffect(new float[] {6, 6}, 3);		
		titleBackground = BitmapFactory.decodeResource(getResources(), R.drawable.main_title_bg);
		titleRect = new Rect(0, 0, 0, 0);
		barRect = new Rect(0, 0, 0, 0);
		// Bar i uses bitmap i % 4, and highlightBarBitmaps follows the same order.
		barBitmaps = new Bitmap[4];
		barBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.bar_bg_1);
		barBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.bar_bg_2);
		barBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.bar_bg_3);
		barBitmaps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.bar_bg_4);
		
		highlightBarBitmaps = new Bitmap[4];
		highlightBarBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.bar_bg_1_hl);
		highlightBarBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.bar_bg_2_hl);
		highlightBarBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.bar_bg_3_hl);
		highlightBarBitmaps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.bar_bg_4_hl);	
	}
	
	public void setRoot(Goal root) {
		this.root = root;
	}
	
	public void removeGoal(Goal goal) {
		root.getChildren().remove(goal);
		if (bars != null) {
			for (Iterator it = bars.iterator(); it.hasNext();) {
				PlanItemHolder holder = (PlanItemHolder) it.next();
				// Matches by reference. Breaking right after bars.remove stops the iterator from
				// being advanced over the changed list.
				if (holder.planItem == goal) {
					bars.remove(holder);
					break;
				}
			}
		}
		selectedIndex = -1;
		// postInvalidate lets this be called from a thread other than the UI thread.
		postInvalidate();
	}
		
	/**
	 * -1 means no bar is selected.
	 */
	int selectedIndex = -1;
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		int width = getWidth();
		int colorIdx, textDiff;
		float textWidth;
		String drawText;

		Log.d("EasyTrack:PlanView", "PlanView onDraw h=" + getHeight());
		paint.setStrokeWidth(1.0f);
		paint.setTextSize(textSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Baseline offset from a row's top, so text drawn at barTop + textDescent stays inside the
		// row.
		int textDescent = (int)(2 + Math.ceil(fm.descent - fm.top));
		
		int top = 0;
		// Draw the title and the plan bars
		paint.setColor(TITLE_COLOR);
		canvas.drawBitmap(titleBackground, null, titleRect, paint);
		paint.setColor(Color.WHITE);
		canvas.drawText(root.getNote(), 8, top + textDescent, paint);
		top += barHeight;
		ArrayList goals = root.getChildren();
		if (goals != null) {
			colorIdx = 0;
			for(int i = 0; i < goals.size(); ++i) {
				// bars must hold at least as many entries as goals, so a layout must run after the
				// children change.
				PlanItemHolder holder = bars.get(i);
				Goal item = (Goal) goals.get(i);
				// The selected bar is skipped here and drawn after the loop, so its taller
				// highlight bitmap covers its neighbours.
				if (selectedIndex != i) {					
					barRect.set(holder.startX, holder.barTop, holder.endX, holder.barTop + barHeight);
					canvas.drawBitmap(barBitmaps[i % barBitmaps.length], null, barRect, paint);
				}				
				paint.setColor(BAR_TEXT_COLORS[colorIdx]);
				colorIdx = (colorIdx + 1) % BAR_COLORS.length;
				
				if (selectedIndex == i) {
					paint.setTextSize(textSize + 3);
				} else {
					paint.setTextSize(textSize);
				}
				
				textWidth = paint.measureText(item.getNote());				
				// Labels go inside the bar from startX + 5 when they fit; otherwise they are
				// right-aligned at width - 5, and truncated when even that would start left of x =
				// 5.
				if (holder.startX + textWidth + 5 < width) {
					canvas.drawText(item.getNote(), holder.startX + 5, holder.barTop + textDescent, paint);
					Log.d("EasyTrack:PlanView", "Draw goal " + item.getNote() + " at left");
				} else if (width - 5 - textWidth < 5) {
					// shorten the title to fit and end it with an ellipsis
					textDiff = (int) ((width - 5) / textWidth * item.getNote().length() - 1);
					drawText = item.getNote();
					drawText = drawText.length() > textDiff ? drawText.substring(0, textDiff - 1) + '\u2026' : drawText;
					canvas.drawText(drawText, width - 5 - paint.measureText(drawText), holder.barTop + textDescent, paint);
				} else {					
					canvas.drawText(item.getNote(), width - 5 - textWidth, holder.barTop + textDescent, paint);
					Log.d("EasyTrack:PlanView", "Draw goal " + item.getNote() + " at right");
				}
			}
						
			if (selectedIndex >= 0 && selectedIndex <= bars.size()) {
				PlanItemHolder holder = bars.get(selectedIndex);
				Goal item = holder.planItem;
				// The highlight extends highlightYOffset above and below the normal row.
				barRect.set(holder.startX, holder.barTop - highlightYOffset, holder.endX, holder.barTop + barHeight + highlightYOffset);
				canvas.drawBitmap(highlightBarBitmaps[selectedIndex % highlightBarBitmaps.length], null, barRect, paint);
				
				paint.setColor(BAR_TEXT_COLORS[selectedIndex % BAR_TEXT_COLORS.length]);
				colorIdx = colorIdx % BAR_COLORS.length;
				
				paint.setTextSize(textSize + 3);
				textWidth = paint.measureText(item.getNote());				
				if (holder.startX + textWidth + 5 < width) {
					canvas.drawText(item.getNote(), holder.startX + 5, holder.barTop + textDescent, paint);
					Log.d("EasyTrack:PlanView", "Draw goal " + item.getNote() + " at left");
				} else if (width - 5 - textWidth < 5) {
					// shorten the title to fit and end it with an ellipsis
					textDiff = (int) ((width - 5) / textWidth * item.getNote().length() - 1);
					drawText = item.getNote();
					drawText = drawText.length() > textDiff ? drawText.substring(0, textDiff - 1) + '\u2026' : drawText;
					canvas.drawText(drawText, width - 5 - paint.measureText(drawText), holder.barTop + textDescent, paint);
				} else {					
					canvas.drawText(item.getNote(), width - 5 - textWidth, holder.barTop + textDescent, paint);
					Log.d("EasyTrack:PlanView", "Draw goal " + item.getNote() + " at right");
				}					
			}
		}
		
		// draw start and end time
		int barNumber = 0;
		if (goals != null) {
			barNumber = goals.size();
			colorIdx = 0;
			// j counts down from barNumber and k counts up from 1, so the start line ends at
			// (barNumber + 2i + 2) * barHeight. With 3 bars and barHeight 20 this gives 100, 140
			// and 180, so the labels of consecutive bars are two rows apart and never overlap.
			for(int i = 0, j = barNumber, k = 1; i < barNumber; ++i, --j, ++k) {
				PlanItemHolder holder = bars.get(i);
				Goal item = (Goal) goals.get(i);
				
				int startY = holder.barTop;
				int endY = startY + j * barHeight + (k - 1) * barHeight * 2 + barHeight;
															
				paint.setPathEffect(dashEffect);
				paint.setColor(Color.BLACK);
				if (i == selectedIndex) {
					// This width also stays in effect for the bar's end line below.
					paint.setStrokeWidth(3);
				} else {
					paint.setStrokeWidth(1);
				}
				canvas.drawLine(holder.startX, startY, holder.startX, endY, paint);
				paint.setPathEffect(null);				
				drawText = DateTimes.formatDate(item.getStartTime()) + " " + DateTimes.formatTime(item.getStartTime());
				textWidth = paint.measureText(drawText);
				paint.setColor(BAR_COLORS[colorIdx]);
				if (i == selectedIndex) {
					paint.setTextSize(textSize + 3);
				} else {
					paint.setTextSize(textSize);
				}
				// The label starts at the line when it fits; otherwise it ends at the line.
				if (holder.startX + textWidth < width) {
					canvas.drawText(drawText, holder.startX, endY - 2, paint);
				} else {
					canvas.drawText(drawText, holder.startX - textWidth, endY - 2, paint);
				}
				
				// The end line runs one row lower than the start line, so the end label sits below
				// the start label.
				endY += barHeight;
				paint.setColor(Color.BLACK);
				paint.setPathEffect(dashEffect);
				canvas.drawLine(holder.endX, startY, holder.endX, endY, paint);
				paint.setPathEffect(null);
				drawText = DateTimes.formatDate(item.getEndTime()) + " " + DateTimes.formatTime(item.getEndTime());
				textWidth = paint.measureText(drawText);
				paint.setColor(BAR_COLORS[colorIdx]);
				colorIdx = (colorIdx + 1) % BAR_COLORS.length;
				if (holder.endX + textWidth < width) {
					canvas.drawText(drawText, holder.endX, endY - 2, paint);
				} else {
					canvas.drawText(drawText, holder.endX - textWidth, endY - 2, paint);
				}
			}
		}

		// draw vertical time lines
		paint.setPathEffect(dashEffect);

		// 	draw root start and end time
		paint.setStrokeWidth(2);
		paint.setColor(Color.BLACK);
		// With 3 bars and barHeight 20 this is 11 * 20 + 3 = 223, one row below the last bar's end
		// label at 200, and the root end label goes one row lower still.
		int rootEnd = (barNumber * 3 + 2) * barHeight + 3;
		canvas.drawLine(3, 3, 3, rootEnd, paint);
		canvas.drawLine(width - 3, 3, width - 3, rootEnd + barHeight, paint);
		
		paint.setPathEffect(null);
		drawText = DateTimes.formatDate(root.getStartTime()) + " " + DateTimes.formatTime(root.getStartTime());
		canvas.drawText(drawText, 5, rootEnd - 2, paint);
		
		drawText = DateTimes.formatDate(root.getEndTime()) + ' ' + DateTimes.formatTime(root.getEndTime());
		textWidth = paint.measureText(drawText);
		canvas.drawText(drawText, width - 3 - textWidth, rootEnd + barHeight - 2, paint);				
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The title strip spans the view's width minus the 3-pixel margins and is one barHeight
		// tall.
		titleRect.set(3, 0, right - left - 3, barHeight);
		layoutBars(left, right);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {				
		// The height spec is ignored: the height always comes from the child count, while the
		// width is taken from the spec.
		int h = computeHeight(root);
		Log.d("EasyTrack:PlanView", "onMeasure: h=" + h + " heightMeasureSpec=" + heightMeasureSpec);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true for the down event is what makes the view receive the matching up
			// event.
			handled = true;
			break;
		case MotionEvent.ACTION_UP:
			new PlanPositionTask(this).execute((int)event.getX(), (int)event.getY());
			
			int hitOn = -1;
			int y = (int)event.getY();
			if (bars != null && bars.size() > 0) {
				for(int i = 0; i < bars.size(); ++i) {
					PlanItemHolder bar = bars.get(i);
					// Hit testing uses y only, with both edges included, so a tap on the line
					// shared by two rows matches the upper bar.
					if (y >= bar.barTop && y <= bar.barTop + barHeight) {
						hitOn = i;
						break;
					}
				}
			}
			
			// The listener fires only when the tapped row equals selectedIndex as it stands when
			// this event is handled.
			if (hitOn >= 0 && hitOn == selectedIndex && barClickListener != null) {				
				barClickListener.onPlanItemClicked((Goal)root.getChildren().get(hitOn));
			}
			handled = true;
			break;
		}
		// Actions other than down and up return false.
		return handled;
	}

}
