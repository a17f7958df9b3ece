package com.tellabex.easytrack.widget;

import android.os.Handler;
import android.os.Message;

class PullUpHandler extends Handler
{
	final PullUpView view;

	PullUpHandler(PullUpView view)
	{
		this.view = view;
	}

	/**
	 * Every message, whatever its content, opens the weather tab.
	 */
	@Override
	public void handleMessage(Message msg)
	{
		this.view.openWeatherTab();
	}

}
