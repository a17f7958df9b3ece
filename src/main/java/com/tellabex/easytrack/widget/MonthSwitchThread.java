/*
 * Animates a CalendarView month change on its own thread. It fades alpha from 255 to 0 in steps of
 * 40 every 40 ms, calls setYearMonth with the target, then fades back to 255. The animating flag
 * stays true for the whole run.
 */
package com.tellabex.easytrack.widget;

import android.text.format.Time;

class MonthSwitchThread extends Thread
{
	final CalendarView view;

	// 1: next month, 2: next year, 3: current month, 4: previous month, 5: previous year
	private int direction = 0;

	public MonthSwitchThread(CalendarView view, int direction)
	{
		super();
		this.view = view;
		this.direction = direction;
	}

	@Override
	public void run()
	{
		this.view.animating = true;
		this.view.alpha = 0xff;
		int year = this.view.currentMonth.year;
		int month = this.view.currentMonth.month;
		switch (this.direction)
		{
		case 1:
			year = this.view.nextMonth.year;
			month = this.view.nextMonth.month;
			break;
		// The year steps keep the current month.
		case 2:
			year += 1;
			break;
		case 3:
			Time today = new Time();
			today.setToNow();
			year = today.year;
			month = today.month;
			break;
		case 4:
			year = this.view.prevMonth.year;
			month = this.view.prevMonth.month;
			break;
		case 5:
			year -= 1;
			break;
		default:
			this.view.animating = false;
			return;
		}
		try
		{
			while (true)
			{
				// From 255 the steps are 215, 175, 135, 95, 55, 15, then -25 clamped to 0: seven
				// redraws. The fade-in mirrors this, ending at 240 and then 255.
				this.view.alpha -= 40;
				if (this.view.alpha < 0)
					this.view.alpha = 0;
				this.view.postInvalidate();
				sleep(40);
				if (this.view.alpha <= 0)
					break;
			}

			this.view.setYearMonth(year, month);

			while (true)
			{
				this.view.alpha += 40;
				if (this.view.alpha >= 0xff)
					this.view.alpha = 0xff;
				this.view.postInvalidate();
				sleep(40);
				if (this.view.alpha >= 0xff)
					break;
			}
		} catch (InterruptedException e)
		{
			// An interrupt skips the remaining steps, and setYearMonth too if it comes during the
			// fade-out, but animating is still cleared.
			e.printStackTrace();
		}

		this.view.animating = false;
	}

}
