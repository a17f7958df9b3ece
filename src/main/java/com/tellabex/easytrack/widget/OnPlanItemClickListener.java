/*
 * Callback that receives the Goal of a clicked plan item.
 */
package com.tellabex.easytrack.widget;

import com.tellabex.easytrack.model.Goal;

public interface OnPlanItemClickListener
{
	public void onPlanItemClicked(Goal item);
}
