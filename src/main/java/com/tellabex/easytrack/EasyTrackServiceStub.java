/*
 * Server side of a Binder interface with one call, syncEvents. The constructor registers this
 * object under the interface descriptor. onTransact answers descriptor queries and sends the first
 * call code to syncEvents, and it hands any other code to Binder.
 */
package com.tellabex.easytrack;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class EasyTrackServiceStub extends Binder 
	implements IEasyTrackService {
	public EasyTrackServiceStub() {
		attachInterface(this, "com.tellabex.easytrack.IEasyTrackService");
	}
	
	@Override
	public IBinder asBinder() {
		return this;
	}
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case IBinder.INTERFACE_TRANSACTION:
			reply.writeString("com.tellabex.easytrack.IEasyTrackService");
			return true;
		case IBinder.FIRST_CALL_TRANSACTION:
			// Throws unless the caller wrote the same descriptor token at the head of the parcel.
			data.enforceInterface("com.tellabex.easytrack.IEasyTrackService");
			this.syncEvents();
			reply.writeNoException();
			return true;
		default:
			break;
		}
		return super.onTransact(code, data, reply, flags);
	}
}
