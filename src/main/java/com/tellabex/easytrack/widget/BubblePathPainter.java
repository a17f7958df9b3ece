/*
 * Builds the rounded, pointed popup bubble shown over a TimeAxis. setTouchPoints must run first to
 * store where the bubble goes and where the tap started, because both start at 0. buildBubble then
 * notifies the click listener and may ask for a new event on a reselected empty slot. If the
 * selected cell has events, it places the bubble above the touch, or below it when there is no
 * room. It draws the outline as a Path, installs it as axis.popupBackground and asks the axis to
 * show the popup. Once buildBubble has started, pending stays true, so each painter builds at most
 * one bubble.
 */
package com.tellabex.easytrack.widget;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.widget.Toast;

import com.tellabex.easytrack.R;

class BubblePathPainter {
	BubblePathPainter(TimeAxis parent) {
		axis = parent;

		touchX = touchY = startX = startY = 0;
		pending = false;
	}

	/**
	 * Being synchronized and checking pending means two concurrent calls cannot both build a
	 * bubble.
	 */
	public synchronized void buildBubble() {
		if (pending) return;
		pending = true;

		// 0 puts the bubble above the touch with its point facing down; 1 puts it below the touch
		// with its point facing up.
		int bubbleType = 0;

		// The listener hears about the selected cell before any other check, even when no bubble
		// is drawn afterwards.
		if (axis.cellClickListener != null)
			axis.cellClickListener.onEventClick(axis.selectedCell);

		EventGroup currentCell = axis.findCellAt(startX, startY);
		// A second tap on the same empty slot, already selected, asks the listener to add an event
		// at that date. A tap that slipped off the days finds no cell.
		if (currentCell != null && currentCell.isSameTimeSlot(axis.selectedCell) &&
				currentCell.events.size() == 0 &&
				axis.isSameSelection &&
				axis.addEventListener != null) {
			// create a new event
			axis.addEventListener.onDateSelected(currentCell.date);
		}

		// A selected cell with no events only triggers a redraw and shows no popup.
		if (axis.selectedCell.events.size() <= 0) {
			axis.postInvalidate();
			return;
		}

		// The cell width comes from the first two month columns, so at least two must exist.
		float cellWidth = axis.monthColumns[1].x - axis.monthColumns[0].x;

		Path p = new Path();
		RectF topLeft = new RectF();
		RectF topRight = new RectF();
		RectF bottomRight = new RectF();
		RectF bottomLeft = new RectF();

		float ox = 0, oy = 0;
		float canvasWidth = axis.getWidth();

		// The bubble is centred on touchX, then clamped; for example, with a width of 200, a
		// touchX of 50 gives -50, which is raised to the left margin. Near the right edge, the
		// shadow width is also left free.
		float halfWidth = TimeAxis.popupWidth / 2;
		ox = touchX - halfWidth;
		if (ox < TimeAxis.popupLeftMargin) ox = TimeAxis.popupLeftMargin;
		else if (ox + TimeAxis.popupWidth > axis.getWidth() - TimeAxis.popupRightMargin) {
			ox = canvasWidth - TimeAxis.popupWidth - TimeAxis.popupShadowWidth - TimeAxis.popupRightMargin;
		}
		// The bubble sits above the touch, raised by its height plus the point's height; if that
		// would put its top above y=1, it flips below the touch and becomes type 1.
		oy = touchY - TimeAxis.popupHeight - TimeAxis.popupCuspHeight;
		if (oy < 1) {
			oy = touchY;
			bubbleType = 1;
		}

		// The point starts at the bubble's centre and is kept inside the selected cell's span,
		// inset by the gap width. If clamping pushes it into a rounded corner, a toast is shown
		// and the method returns without a popup or a redraw.
		float cuspX = ox + TimeAxis.popupWidth / 2;
		if (cuspX > axis.selectedCell.scrollOffset + cellWidth - TimeAxis.popupGapWidth) {
			cuspX = axis.selectedCell.scrollOffset + cellWidth - TimeAxis.popupGapWidth;
			if (cuspX < ox + TimeAxis.popupCornerRadius / 2 + TimeAxis.popupGapWidth/2) {
				Toast.makeText(axis.context, R.string.can_not_show_detail, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		else if (cuspX < axis.selectedCell.scrollOffset) {
			cuspX = axis.selectedCell.scrollOffset + TimeAxis.popupGapWidth;
			if (cuspX > ox + TimeAxis.popupWidth - TimeAxis.popupCornerRadius / 2  - TimeAxis.popupGapWidth/2) {
				Toast.makeText(axis.context, R.string.can_not_show_detail, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// Example: with ox 10, cuspX 60 and a width of 200, the fraction is 0.25, so the point is
		// drawn 50 units from the path's left edge. The path uses local coordinates, and ox and oy
		// are applied by showEventPopup.
		float cuspFraction = (cuspX - ox) / TimeAxis.popupWidth; // cusp position relative to the popup width

		// set bubble's path
		axis.paint.setColor(Color.argb(255, 0, 255, 242));

		// The path runs clockwise from the top-left corner. Each corner arc uses a box of size
		// cornerRadius, so straight edges stop cornerRadius/2 from each corner.
		if (bubbleType == 0) {
			// bottom bubble
			topLeft.set(0, 0, TimeAxis.popupCornerRadius, TimeAxis.popupCornerRadius);
			p.arcTo(topLeft, 180, 90);

			p.lineTo(TimeAxis.popupWidth - TimeAxis.popupCornerRadius / 2, 0);
			topRight.set(TimeAxis.popupWidth - TimeAxis.popupCornerRadius, 0, TimeAxis.popupWidth,
					TimeAxis.popupCornerRadius);
			p.arcTo(topRight, 270, 90);

			p.lineTo(TimeAxis.popupWidth, TimeAxis.popupHeight - TimeAxis.popupCornerRadius / 2);
			bottomRight.set(TimeAxis.popupWidth - TimeAxis.popupCornerRadius, TimeAxis.popupHeight - TimeAxis.popupCornerRadius,
					TimeAxis.popupWidth, TimeAxis.popupHeight);
			p.arcTo(bottomRight, 0, 90);

			// The point is a triangle whose base is gapWidth wide, centred at cuspFraction times
			// the width, reaching popupCuspHeight below the body.
			p.lineTo(TimeAxis.popupWidth * cuspFraction + TimeAxis.popupGapWidth/2, TimeAxis.popupHeight);
			p.lineTo(TimeAxis.popupWidth * cuspFraction, TimeAxis.popupHeight + TimeAxis.popupCuspHeight);
			p.lineTo(TimeAxis.popupWidth * cuspFraction - TimeAxis.popupGapWidth/2, TimeAxis.popupHeight);
			p.lineTo(TimeAxis.popupCornerRadius / 2, TimeAxis.popupHeight);

			bottomLeft.set(0, TimeAxis.popupHeight - TimeAxis.popupCornerRadius, TimeAxis.popupCornerRadius, TimeAxis.popupHeight);
			p.arcTo(bottomLeft, 90, 90);

			p.lineTo(0, TimeAxis.popupCornerRadius / 2);
		}
		else {
			//top bubble
			topLeft.set(0, TimeAxis.popupCuspHeight, TimeAxis.popupCornerRadius, TimeAxis.popupCornerRadius + TimeAxis.popupCuspHeight);
			p.arcTo(topLeft, 180, 90);

			p.lineTo(TimeAxis.popupWidth * cuspFraction - TimeAxis.popupGapWidth/2, TimeAxis.popupCuspHeight);
			p.lineTo(TimeAxis.popupWidth * cuspFraction, 0);
			p.lineTo(TimeAxis.popupWidth * cuspFraction + TimeAxis.popupGapWidth/2, TimeAxis.popupCuspHeight);

			p.lineTo(TimeAxis.popupWidth - TimeAxis.popupCornerRadius / 2, TimeAxis.popupCuspHeight);
			topRight.set(TimeAxis.popupWidth - TimeAxis.popupCornerRadius, TimeAxis.popupCuspHeight, TimeAxis.popupWidth,
					TimeAxis.popupCornerRadius + TimeAxis.popupCuspHeight);
			p.arcTo(topRight, 270, 90);

			p.lineTo(TimeAxis.popupWidth, TimeAxis.popupHeight - TimeAxis.popupCornerRadius / 2);
			bottomRight.set(TimeAxis.popupWidth - TimeAxis.popupCornerRadius,
					TimeAxis.popupHeight - TimeAxis.popupCornerRadius + TimeAxis.popupCuspHeight, TimeAxis.popupWidth,
					TimeAxis.popupHeight + TimeAxis.popupCuspHeight);
			p.arcTo(bottomRight, 0, 90);

			p.lineTo(TimeAxis.popupCornerRadius / 2, TimeAxis.popupHeight + TimeAxis.popupCuspHeight);

			bottomLeft.set(0, TimeAxis.popupHeight + TimeAxis.popupCuspHeight - TimeAxis.popupCornerRadius,
					TimeAxis.popupCornerRadius, TimeAxis.popupHeight + TimeAxis.popupCuspHeight);
			p.arcTo(bottomLeft, 90, 90);
		}

		p.close();

		// PathShape scales the path from this standard size, which includes the shadow, to the
		// bounds set below.
		axis.popupBackground = new BubbleDrawable(axis, new PathShape(p, TimeAxis.popupWidth + TimeAxis.popupShadowWidth,
				TimeAxis.popupHeight + TimeAxis.popupCuspHeight + TimeAxis.popupShadowWidth));
		axis.popupBackground.getPaint().setColor(Color.argb(228, 238, 238, 238));
		axis.popupBackground.getPaint().setStyle(Paint.Style.FILL);
		// The shadow is blurred by 5 and offset 5 right and down.
		axis.popupBackground.getPaint().setShadowLayer(5.0f, 5.0f, 5.0f, Color.argb(128, 100, 100, 100));
		axis.popupBackground.setBounds(0, 0, TimeAxis.popupWidth + 10, TimeAxis.popupHeight + TimeAxis.popupCuspHeight);

		axis.showEventPopup((int)ox, (int)oy, bubbleType);

		axis.postInvalidate();

	}

	/**
	 * x and y place the bubble; x2 and y2 locate the cell that buildBubble checks for the
	 * add-event case.
	 */
	public void setTouchPoints(float x, float y, float x2, float y2) {
		touchX = x;
		touchY = y;
		startX = x2;
		startY = y2;
	}

	final TimeAxis axis;

	private boolean pending; // whether the bubble builder is already there

	private float touchX, touchY; // the position to put the popup bubble

	private float startX, startY; // for creating new activities
}
