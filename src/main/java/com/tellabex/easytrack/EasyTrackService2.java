package com.tellabex.easytrack;

import android.os.IInterface;

/**
 * Binder interface whose syncEvents is dispatched as FIRST_CALL_TRANSACTION by
 * EasyTrackServiceStub.
 */
public interface EasyTrackService2 extends IInterface {
	public void syncEvents();
}
