/*
 * Shows a bar of four tab titles (agenda, calendar, weather, about) and four matching content
 * panels that the user drags up from the bottom of the screen over a TimeAxis. All touch handling
 * runs in onInterceptTouchEvent. ACTION_DOWN on a title picks the tab and shows its panel, and
 * when the list is collapsed it builds a blurred snapshot of the time axis to use as every panel's
 * background. ACTION_MOVE shifts the bar and the active panel between h/4 and h, and ACTION_UP or
 * ACTION_CANCEL settles them through slideUp or slideDown. onLayout looks up the children on the
 * first changed layout and then puts the list back at the top after each relayout.
 * setBackgroundView must be called before any tab opens, and a layout pass must have run before
 * any touch arrives.
 */
package com.tellabex.easytrack.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellabex.easytrack.R;
import com.tellabex.easytrack.Util;

/**
 * A view to display a pull-up list, when user tap the bottom of the screen
 * 
 */
public class PullUpView extends FrameLayout{
	
	/**
	 * Holds the tab titles; its top and bottom edges mark how far the list is pulled up. It stays
	 * null until the first changed onLayout.
	 */
	private LinearLayout titleContainer;
	/**
	 * Titles are indexed 0 to 3 as agenda, calendar, weather and about; the same index is used for
	 * activeTab and for the switch cases in onInterceptTouchEvent.
	 */
	private TextView[] tabTitles;
	
	/**
	 * One panel per tab. Only the active one is made visible, and all four share blurredBitmap as
	 * their scroll background.
	 */
	private AgendaView agendaView;
	private CalendarView calendarView;
	private WeatherView weatherView;
	private AboutView aboutView;
	
	/**
	 * Set through setBackgroundView. Its drawing cache is the source of the blurred background, so
	 * it must be set before openWeatherTab or the first press on a title.
	 */
	private TimeAxis timeAxis;
	
	/**
	 * touchDownY is the Y of ACTION_DOWN and sets the direction of the final fling. lastTouchY is
	 * the Y of the last accepted event and gives the delta for each move.
	 */
	private float touchDownY = 0.0f;
	private float lastTouchY = 0.0f;
	/**
	 * One instance is handed to all four panels, so recycling it affects every panel at once; it
	 * is recycled and rebuilt each time a new snapshot is taken.
	 */
	private Bitmap blurredBitmap = null;
	/**
	 * Becomes true only after a press lands on a valid title, and moves are ignored until then.
	 */
	private boolean dragging = false;
	private int activeTab = -1;
	private boolean weatherTabEnabled = true;
	/**
	 * True when the last ACTION_DOWN switched to a different tab. It stops a tap that only
	 * switches tabs from collapsing the open list on release.
	 */
	private boolean tabChanged = false;
	
	/**
	 * Receives message 1 from onLayout when pendingUpdate is set.
	 */
	private PullUpHandler handler = new PullUpHandler(this);
	
	private boolean pendingUpdate = false;
	
	// 2: title at the bottom, 1: list pulled up to the top
	private int status = 2;
	/**
	 * Alpha from 0 to 255 of the black shade drawn in onDraw. It is 0 when the list is collapsed
	 * and grows as the bar rises: with h=1000 and a 100 px bar, slideUp puts the bar bottom at
	 * 350, giving (1-0.35)*255 = 165.
	 */
	private int shadeAlpha = 0;
	private Paint shadePaint = new Paint();
	
	/**
	 * Records the direction of the last slide, so onLayout can pin the list at the top again after
	 * a relayout.
	 */
	private boolean atBottom = true;
	
	public PullUpView(Context context) {
		super(context);
	}

	public PullUpView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullUpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Opens the weather tab without a touch: highlights its title, builds the blurred background,
	 * shows only the weather panel and slides the list up. Does nothing while the weather tab is
	 * disabled. The panels and timeAxis must already be set.
	 */
	final void openWeatherTab() {
		
		if (!weatherTabEnabled) {
			return;
		}
		
		activeTab = 2;
		//Changing background and title text color
		if (tabTitles != null) {
			for (int i = 0; i < tabTitles.length; i++) {
				if (i == activeTab) {
					tabTitles[i].setBackgroundResource(R.drawable.tab_title_blue);
					tabTitles[i].setTextColor(Color.BLUE);
				} else 
				{
					tabTitles[i].setBackgroundResource(R.drawable.tab_title_gray);
					tabTitles[i].setTextColor(Color.WHITE);
				}
			}
		}
		// Snapshot steps: crop the lower three quarters of the time axis, shrink to a quarter
		// size, blur, then enlarge four times. For a 1080x1920 cache this gives 1080x1440 taken
		// from y=480, then 270x360, then 1080x1440 again.
		timeAxis.setDrawingCacheEnabled(true);
		if (blurredBitmap != null) {
			blurredBitmap.recycle();
			blurredBitmap = null;
		}
		
		Bitmap bkBmp = timeAxis.getDrawingCache();
		timeAxis.setDrawBmp(bkBmp);
		
		Bitmap tmp = Bitmap.createBitmap(bkBmp, 0, (int)(bkBmp.getHeight() * 0.25), bkBmp.getWidth(), (int)(bkBmp.getHeight() * 0.75));
		bkBmp.recycle();
		bkBmp = tmp;
		tmp = Bitmap.createScaledBitmap(bkBmp, bkBmp.getWidth()/4, bkBmp.getHeight()/4, false);
		bkBmp.recycle();
		bkBmp = tmp;
		
		// A mutable copy serves as the blur destination, and bkBmp stays the source.
		blurredBitmap = bkBmp.copy(bkBmp.getConfig(), true);
		
		timeAxis.setDrawingCacheEnabled(false);
		
		
		Log.d("EasyTrack:PullUpView", "Before blur");
		int radius = getContext().getResources().getInteger(R.integer.blur_r);
		// The blur_r radius is applied at quarter scale, so its visible effect is about four times
		// larger.
		Util.blurBmp(bkBmp, blurredBitmap, radius);
		bkBmp.recycle();
		Log.d("EasyTrack:PullUpView", "After blur");
		
		// Enlarging by 4 restores roughly the cropped size; the earlier /4 integer division can
		// lose up to 3 px on each side.
		bkBmp = Bitmap.createScaledBitmap(blurredBitmap, blurredBitmap.getWidth()*4, blurredBitmap.getHeight()*4, false);
		blurredBitmap.recycle();
		blurredBitmap = bkBmp;
		
		agendaView.setScrollBg(blurredBitmap);
		calendarView.setScrollBg(blurredBitmap);
		weatherView.setScrollBg(blurredBitmap);
		aboutView.setScrollBg(blurredBitmap);
		
		//Setting init display view
		calendarView.setVisibility(View.INVISIBLE);
		agendaView.setVisibility(View.INVISIBLE);
		weatherView.setVisibility(View.VISIBLE);
		aboutView.setVisibility(View.INVISIBLE);
		
		// slideUp needs titleContainer to be laid out already, which is why this runs after the
		// background is set.
		slideUp();
		
		agendaView.initPaint();
		
		timeAxis.releaseDrawCache();
		
		tabChanged = false;
			
	}
	
	/**
	 * Slide down the view, to make the title at the bottom of the screen
	 */
	public void slideDown() {
		// Moves the bar flush with the bottom, keeping its height, and parks every panel just
		// below the view (top h, height 0.75h). With h=1000 and the bar at 300..400, the bar moves
		// to 900..1000 and the panels to 1000..1750.
		if (titleContainer != null) {
			
			int h = getHeight();
			
			int l = titleContainer.getLeft();
			int r = titleContainer.getRight();
			int t = titleContainer.getTop();
			int b = titleContainer.getBottom();
			
			titleContainer.layout(l, t+(h-b), r, h);
			
			agendaView.layout(0, h, getWidth(), (int)(h + h * 0.75));
			calendarView.layout(0, h, getWidth(), (int)(h + h * 0.75));
			weatherView.layout(0, h, getWidth(), (int)(h + h * 0.75));
			aboutView.layout(0, h, getWidth(), (int)(h + h * 0.75));
			
			status = 2;
			shadeAlpha = 0;
			invalidate();
			
			atBottom = true;
			
			Log.d("EasyTrack:PullUpView", "downToOriginalPos" + h);
		}
	}
	
	/**
	 * Slide up the view, to make the list visible
	 */
	public void slideUp() {
		// Pins the bar's top at h/4 and places each panel right below it, ending at h plus the bar
		// height. The three scrollers are sized to 0.75h minus the bar height. With h=1000 and a
		// 100 px bar: bar 250..350, panels 350..1100, scrollers 650 tall.
		if (tabTitles != null) {
			
			int h = getHeight();
			
			int l = titleContainer.getLeft();
			int r = titleContainer.getRight();
			int t = titleContainer.getTop();
			int b = titleContainer.getBottom();
			
			titleContainer.layout(l, h/4, r, h/4 + (b - t));
			
			agendaView.layout(l, h/4 + (b - t), getWidth(), h + (b - t));
			calendarView.layout(l, h/4 + (b - t), getWidth(), h + (b - t));
			weatherView.layout(l, h/4 + (b - t), getWidth(), h + (b - t));
			aboutView.layout(l, h/4 + (b - t), getWidth(), h + (b - t));
			
			View weatherScroller = findViewById(R.id.weather_view_scroller);
			weatherScroller.layout(0, 0, getWidth(), (int)(h * 0.75 - (b - t)));
			
			View agendaScroller = findViewById(R.id.agenda_view_scroller);
			agendaScroller.layout(0, 0, getWidth(), (int)(h * 0.75 - (b - t)));
			
			View aboutScroller = findViewById(R.id.about_view_scroller);
			aboutScroller.layout(0, 0, getWidth(), (int)(h * 0.75 - (b - t)));
			
			status = 1;
			shadeAlpha = (int)((1 - (float)(h/4 + (b-t))/(float)h) * 255);
			
			invalidate();
			
			atBottom = false;
			
			Log.d("EasyTrack:PullUpView", "upToTop" + h + " r=" + r +" b=" +b);
		}
	}
	
	/**
	 * The weather title is hidden only if this runs before the first layout. Afterwards it still
	 * blocks openWeatherTab and scheduleDeferredUpdate, and it turns a hit on title 2 into tab 3.
	 */
	public void disableWeatherTab() {
		weatherTabEnabled = false;
	}
	
	/**
	 * Takes effect only while the weather tab is enabled. The next onLayout then posts message 1
	 * instead of re-applying slideUp.
	 */
	public void scheduleDeferredUpdate() {
		if (weatherTabEnabled) {
			pendingUpdate = true;
		}
	}
	
	public int getStatus() {
		return status;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Paints the black shade at the current shadeAlpha; every slide or drag invalidates the
		// view so this runs again.
		shadePaint.setColor(Color.BLACK);
		shadePaint.setAlpha(shadeAlpha);
		canvas.drawRect(getLeft(), getTop(),getRight(), getBottom(), shadePaint);
	}

	/**
	 * Moves children by hand and ends every explicit exit with false, so events still reach the
	 * children. It reads titleContainer at once, so the first layout pass must have run.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		// Check if we should handle the touch event
		float x = ev.getX();
		float y = ev.getY();
		
		int l = titleContainer.getLeft();
		int r = titleContainer.getRight();
		int t = titleContainer.getTop();
		int b = titleContainer.getBottom();
		
		int h = getHeight();
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d("EasyTrack:PullUpView", "PullUpView touch down: x=" + x + " y=" + y + ", tab title l=" + l + " r=" + r + " t=" + t + " b=" + b + " h=" + h);
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			Log.d("EasyTrack:PullUpView", "PullUpView touch move: x=" + x + " y=" + y + ", tab title l=" + l + " r=" + r + " t=" + t + " b=" + b + " h=" + h);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			Log.d("EasyTrack:PullUpView", "PullUpView touch up: x=" + x + " y=" + y + ", tab title l=" + l + " r=" + r + " t=" + t + " b=" + b + " h=" + h);
		}
		
		Log.d("EasyTrack:PullUpView", "on touch mActiveTab="+ activeTab +" action=" + ev.getAction());
		
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			
			// A move counts only after a press on a title started a drag for an active tab.
			if (!dragging) {
				return false;
			}
			
			if (activeTab < 0) {
				return false;
			}
			
			// For example, lastTouchY=950 and y=900 give dis=-50, which lifts the bar by 50 px.
			int dis = (int)(y - lastTouchY);	// positive if move towards bottom
			
			// A move that would lift the bar above h/4 is dropped without updating lastTouchY, so
			// the next move's delta is measured from the last accepted position.
			if (t + dis < h/4) {
				// If the list is going to move above it's maximum top position
				return false;
			} else if (b + dis > h) {
				// If the list is going to move under it's maximum bottom position
				titleContainer.layout(l, h-(b - t), r, h);
				
				// The bar is clamped to the bottom. Tabs 0 and 1 park their panel below the view,
				// while tabs 2 and 3 still move their panel by dis. Shade is not recomputed on
				// this path.
				switch(activeTab) {
				case 0: 
					agendaView.layout(l, h, getWidth(), (int)(h + h * 0.75));
					View agendaScroller = findViewById(R.id.agenda_view_scroller);
					agendaScroller.layout(0, 0, getWidth(), (int)(t + (h * 0.75 - b)));
					break;
				case 1:
					calendarView.layout(l, h, getWidth(), (int)(h + h * 0.75));
					break;
				case 2:
					weatherView.layout(l, b + dis, getWidth(), (int)(h * 0.75 + b + dis));
					View weatherScroller = findViewById(R.id.weather_view_scroller);
					weatherScroller.layout(0, 0, getWidth(), (int)(t + (h * 0.75 - b)));
					break;
				case 3:
					aboutView.layout(l, b + dis, getWidth(), (int)(h * 0.75 + b + dis));
					View aboutScroller = findViewById(R.id.about_view_scroller);
					aboutScroller.layout(0, 0, getWidth(), (int)(t + (h * 0.75 - b)));
					break;
				}
				lastTouchY = ev.getY();
				return false;
			}
			
			// Position the drag up list
			titleContainer.layout(l, t+dis, r, b+dis);
			
			// Within range, the active panel follows the bar, spanning 0.75h below the bar's new
			// bottom, and the scroller height uses the old t and b. With h=1000, t=900, b=1000 and
			// dis=-100: bar 800..900, panel 900..1650, scroller 650.
			switch(activeTab) {
			case 0: 
				agendaView.layout(l, b + dis, getWidth(), (int)(h * 0.75 + b + dis));
				View agendaScroller = findViewById(R.id.agenda_view_scroller);
				agendaScroller.layout(0, 0, getWidth(), (int)(t + (h * 0.75 - b)));
				break;
			case 1:
				calendarView.layout(l, b + dis, getWidth(), (int)(h * 0.75 + b + dis));
				break;
			case 2:
				weatherView.layout(l, b + dis, getWidth(), (int)(h * 0.75 + b + dis));
				View weatherScroller = findViewById(R.id.weather_view_scroller);
				weatherScroller.layout(0, 0, getWidth(), (int)(t + (h * 0.75 - b)));
				break;
			case 3:
				aboutView.layout(l, b + dis, getWidth(), (int)(h * 0.75 + b + dis));
				View aboutScroller = findViewById(R.id.about_view_scroller);
				aboutScroller.layout(0, 0, getWidth(), (int)(t + (h * 0.75 - b)));
				break;
				
			}
			lastTouchY = ev.getY();
			// Shade follows the bar's new bottom; for example 900 of 1000 gives (1-0.9)*255 = 25.
			shadeAlpha = (int)((1 - (float)(b+dis)/(float)h) * 255);
			invalidate();
		} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			
			// A press below the bar's bottom, inside the panel, is ignored. A press above the bar
			// in the shaded area collapses the list. Only a press inside the bar goes on to the
			// title hit test.
			touchDownY = y;
			lastTouchY = y;
			
			// Check if we should start dragging
			if (y > b ) {
				// If the user is not touching the title area, do not start dragging
				return false;
			} else if (x < titleContainer.getLeft() || x > titleContainer.getRight() ||
					y < titleContainer.getTop() || y > titleContainer.getBottom()) {
				// If the user is not tapping on a valid tab title, restore list to it's original position
				slideDown();
				return false;
			} else {
				// Check which tab title the user is touching
				int i = 0;
				boolean valid = false;
				// Firstly, check if the touch y is valid (relative to the list container) 

				for (i = 0; i < tabTitles.length; i++) {
					// Title bounds are relative to the container, so the container's left and top
					// are added. A press in a gap between titles leaves everything unchanged.
					if (x >= tabTitles[i].getLeft()+titleContainer.getLeft()&& x <= tabTitles[i].getRight()+titleContainer.getLeft() &&
							y >= tabTitles[i].getTop() + titleContainer.getTop() && y <= tabTitles[i].getBottom() + titleContainer.getTop()) {
						valid = true;
						break;
					}
				}
				
				if (!valid) {
					return false;
				}
				
				Log.d("EasyTrack:PullUpView", "pull up view: active tab " + i);
				
				if (!weatherTabEnabled) {
					// With weather disabled, a hit on index 2 opens the about panel instead.
					if (i == 2) {
						i = 3;
					}
				}
				
				if (activeTab != i) {
					// Switch display of tabs
					switch (i) {
						case 0:
							calendarView.setVisibility(View.INVISIBLE);
							weatherView.setVisibility(View.INVISIBLE);
							aboutView.setVisibility(View.INVISIBLE);
							agendaView.setVisibility(View.VISIBLE);
							break;
						case 1:
							weatherView.setVisibility(View.INVISIBLE);
							agendaView.setVisibility(View.INVISIBLE);
							aboutView.setVisibility(View.INVISIBLE);
							calendarView.setVisibility(View.VISIBLE);
							break;
						case 2:
							calendarView.setVisibility(View.INVISIBLE);
							agendaView.setVisibility(View.INVISIBLE);
							aboutView.setVisibility(View.INVISIBLE);
							weatherView.setVisibility(View.VISIBLE);
							break;
						case 3:
							calendarView.setVisibility(View.INVISIBLE);
							agendaView.setVisibility(View.INVISIBLE);
							weatherView.setVisibility(View.INVISIBLE);
							aboutView.setVisibility(View.VISIBLE);
							break;
						default:
							calendarView.setVisibility(View.INVISIBLE);
							agendaView.setVisibility(View.INVISIBLE);
							weatherView.setVisibility(View.INVISIBLE);
							aboutView.setVisibility(View.INVISIBLE);
							break;
					}
				}
				
				if (i >= tabTitles.length) {
					i = -1;
				}
				
				// Computed before activeTab is overwritten, so it compares the new tab with the
				// old one.
				tabChanged = (i != activeTab);
				
				activeTab = i;
				
				
				Log.d("EasyTrack:PullUpView", "Down mActiveTab" + activeTab);
				
				if (activeTab < 0) {
					slideDown();
					return false;
				}
				
				// From here on, moves drag the list until the next release or cancel.
				dragging = true;
				
				//Changing background and title text color
				for (i = 0; i < tabTitles.length; i++) {
					if (i == activeTab) {
						tabTitles[i].setBackgroundResource(R.drawable.tab_title_blue);
						tabTitles[i].setTextColor(Color.BLUE);
					} else 
					{
						tabTitles[i].setBackgroundResource(R.drawable.tab_title_gray);
						tabTitles[i].setTextColor(Color.WHITE);
					}
				}
				
				Log.d("EasyTrack:PullUpView", "Down b = " + b+" h ="+h);
				
				// Preparing the background of the tab views
				if (b < h) {
					// The list is already pulled up, keep its current background
					return  false;
				}
				
				// Reached only when the bar bottom is at or below h, meaning the list is
				// collapsed; an open list keeps its current background. The snapshot follows the
				// same crop, shrink, blur and enlarge steps as openWeatherTab.
				timeAxis.setDrawingCacheEnabled(true);
				if (blurredBitmap != null) {
					blurredBitmap.recycle();
					blurredBitmap = null;
				}
				
				Bitmap bkBmp = timeAxis.getDrawingCache();
				timeAxis.setDrawBmp(bkBmp);
				
				Bitmap tmp = Bitmap.createBitmap(bkBmp, 0, (int)(bkBmp.getHeight() * 0.25), bkBmp.getWidth(), (int)(bkBmp.getHeight() * 0.75));
				bkBmp.recycle();
				bkBmp = tmp;
				tmp = Bitmap.createScaledBitmap(bkBmp, bkBmp.getWidth()/4, bkBmp.getHeight()/4, false);
				bkBmp.recycle();
				bkBmp = tmp;
				
				blurredBitmap = bkBmp.copy(bkBmp.getConfig(), true);
				
				timeAxis.setDrawingCacheEnabled(false);
				
				
				Log.d("EasyTrack:PullUpView", "Before blur");
				int radius = getContext().getResources().getInteger(R.integer.blur_r);
				Util.blurBmp(bkBmp, blurredBitmap, radius);
				bkBmp.recycle();
				Log.d("EasyTrack:PullUpView", "After blur");
				
				bkBmp = Bitmap.createScaledBitmap(blurredBitmap, blurredBitmap.getWidth()*4, blurredBitmap.getHeight()*4, false);
				blurredBitmap.recycle();
				blurredBitmap = bkBmp;
				
				agendaView.setScrollBg(blurredBitmap);
				calendarView.setScrollBg(blurredBitmap);
				weatherView.setScrollBg(blurredBitmap);
				aboutView.setScrollBg(blurredBitmap);
			}
			
			
			
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {	
			
			if (activeTab < 0) {
				return false;
			}
			
			int i;
			boolean valid = false;
			// Firstly, check if the touch y is valid (relative to the list container)
			for (i = 0; i < tabTitles.length; i++) {
				if (x >= tabTitles[i].getLeft()+titleContainer.getLeft()&& x <= tabTitles[i].getRight()+titleContainer.getLeft() &&
						y >= tabTitles[i].getTop() + titleContainer.getTop() && y <= tabTitles[i].getBottom() + titleContainer.getTop()) {
					valid = true;
					break;
				}
			}
			
			Log.d("EasyTrack:PullUpView", "Up i=" + i + " mTabTitle.length=" + tabTitles.length);
			
			// A drag that began on a tab title settles wherever the finger is lifted.
			if (!valid && !dragging) {
				return false;
			}
			
			// A movement of more than 5 px is a fling: upward, as in a press at 950 and a release
			// at 700 (-250), opens the list, and downward collapses it.
			int flingDis = (int)(ev.getY() - touchDownY);
			
			Log.d("EasyTrack:PullUpView", "Touch up " + flingDis);
			
			if (Math.abs(flingDis) > 5) {
				if (flingDis < 0) {
					slideUp();
				} else {
					slideDown();
				}
				agendaView.initPaint();
			} else {
				// For a tap of 5 px or less, a bar bottom within 5 px of the view bottom means the
				// list is collapsed, so it opens. Otherwise the list collapses, unless this tap
				// only switched tabs.
				int h1 = titleContainer.getBottom();
				int h2 = getHeight();
				
				Log.d("EasyTrack:PullUpView", "h1 = " + h1 + " h2=" + h2);
				
				if (Math.abs(h1 - h2) < 5) {
					slideUp();
					// Same panel as agendaView, found again by its id.
					AgendaView ab = (AgendaView)findViewById(R.id.agenda_list);
					ab.initPaint();
				} else {
					if (!tabChanged) {
						slideDown();
					}
				}
			}
			
			// Drag state is cleared and the time axis cache released on every release that reaches
			// here.
			dragging = false;
			touchDownY = 0.0f;
			lastTouchY = 0.0f;
			
			timeAxis.releaseDrawCache();
			tabChanged = false;
			return false;
			
		} else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// Drag and tab state are cleared first, then the list settles by the same fling and
			// tap rules as ACTION_UP.
			dragging = false;
			activeTab = -1;
			//Canceled touch event, settle the drag up view at the top or the bottom
			int flingDis = (int)(ev.getY() - touchDownY);
			
			Log.d("EasyTrack:PullUpView", "Touch cancel " + flingDis);
			
			if (Math.abs(flingDis) > 5) {
				if (flingDis < 0) {
					slideUp();
				} else {
					slideDown();
				}
				agendaView.initPaint();
			} else {
				int h1 = titleContainer.getBottom();
				int h2 = getHeight();
				
				Log.d("EasyTrack:PullUpView", "h1 = " + h1 + " h2=" + h2);
				
				if (Math.abs(h1 - h2) < 5) {
					slideUp();
					AgendaView ab = (AgendaView)findViewById(R.id.agenda_list);
					ab.initPaint();
				} else {
					if (!tabChanged) {
						slideDown();
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// super.onLayout re-places the children from their layout parameters, undoing the hand-set
		// positions, so the list is moved back to the top below when it was open.
		super.onLayout(changed, left, top, right, bottom);
		
		if (changed) {
			if (titleContainer == null) {
				// Initialize titles
				titleContainer = (LinearLayout)findViewById(R.id.title_container);
				
				// The lookup order must match the tab indices 0 to 3 used throughout.
				tabTitles = new TextView[4];
				
				tabTitles[0] = (TextView)findViewById(R.id.agenda_btn);
				tabTitles[1] = (TextView)findViewById(R.id.calendar_btn);
				tabTitles[2] = (TextView)findViewById(R.id.weather_btn);
				tabTitles[3] = (TextView)findViewById(R.id.about_btn);
				
				if (!weatherTabEnabled) {
					tabTitles[2].setVisibility(View.GONE);
				}
				
				agendaView = (AgendaView)findViewById(R.id.agenda_list);
				calendarView = (CalendarView)findViewById(R.id.calendar_view);
				weatherView = (WeatherView)findViewById(R.id.weather_view);
				aboutView = (AboutView)findViewById(R.id.about_view);
			}
		}
		
		// A pending update posts message 1 and skips re-sliding for this pass.
		if (pendingUpdate) {
			handler.sendEmptyMessage(1);
			pendingUpdate = false;
		} else {
			if (!atBottom) {
				slideUp();
			}
		}
	}
	
	public void setBackgroundView(TimeAxis tm) {
		timeAxis = tm;
	}
}
