/*
 * Binder interface with one call, syncEvents, which EasyTrackServiceStub dispatches for the first
 * call code.
 */
package com.tellabex.easytrack;

import android.os.IInterface;

public interface IEasyTrackService extends IInterface {
	public void syncEvents();
}
