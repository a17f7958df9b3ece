/*
 * Gesture listener that also takes pinch updates from ZoomGestureDetector, given as the current
 * and previous x and y spans between two fingers.
 */
package com.tellabex.easytrack.widget;

import android.view.GestureDetector;

public interface ZoomListener extends GestureDetector.OnGestureListener
{
	public void onZoomIn(float xSpan, float lastXSpan, float ySpan, float lastYSpan);

	public void onZoomOut(float xSpan, float lastXSpan, float ySpan, float lastYSpan);
}
