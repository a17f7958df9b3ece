package com.tellabex.easytrack.widget;

import com.tellabex.easytrack.model.Goal;

/**
 * startDay and endDay hold horizontal pixel positions, and startMinute holds the bar's top y;
 * startMinute is compared directly with a y position in PlanPositionTask.
 */
class PlanItemHolder
{
	public Goal planItem;

	public int startMinute;
	public int startDay;
	public int endDay;

	final PlanView view;

	PlanItemHolder(PlanView view)
	{
		this.view = view;
	}
}
