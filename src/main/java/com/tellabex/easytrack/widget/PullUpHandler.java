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
	 * Every message, whatever its content, prepares the blur background.
	 */
	@Override
	public void handleMessage(Message msg)
	{
		this.view.prepareBlurBackground();
	}

}
