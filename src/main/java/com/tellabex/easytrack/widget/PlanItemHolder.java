package com.tellabex.easytrack.widget;

import com.tellabex.easytrack.model.Goal;

/**
 * startX and endX hold horizontal pixel positions, and barTop holds the bar's top y;
 * barTop is compared directly with a y position in PlanPositionTask.
 */
class PlanItemHolder
{
	public Goal planItem;

	public int barTop;
	public int startX;
	public int endX;

	final PlanView view;

	PlanItemHolder(PlanView view)
	{
		this.view = view;
	}
}
