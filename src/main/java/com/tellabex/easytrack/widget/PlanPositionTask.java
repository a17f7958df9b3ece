package com.tellabex.easytrack.widget;

import android.os.AsyncTask;

class PlanPositionTask extends AsyncTask<Integer, Void, Void>
{

	final PlanView view;

	PlanPositionTask(PlanView view)
	{
		this.view = view;
	}

	/**
	 * Reads params[1] as a y position; fewer than two params throws. Selects the first bar whose
	 * range from barTop to barTop plus barHeight contains it, or -1 if none does.
	 */
	@Override
	protected Void doInBackground(Integer... params)
	{
		int yPosition = params[1];
		this.view.selectedIndex = -1;
		if (this.view.bars != null && this.view.bars.size() > 0)
		{
			for (int i = 0; i < this.view.bars.size(); i++)
			{
				PlanItemHolder item = this.view.bars.get(i);
				if (yPosition >= item.barTop && yPosition <= item.barTop + PlanView.barHeight)
				{
					this.view.selectedIndex = i;
					break;
				}
			}
		}
		this.view.postInvalidate();
		return null;
	}

}
