/*
 * Client-side proxy that turns listPlugins into a binder transaction and unpacks the string-array
 * reply.
 */
package com.tellabex.easytrack.plugins;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class PluginServiceProxy implements IPluginList {
	private IBinder remote;

	PluginServiceProxy(IBinder remote) {
		this.remote = remote;
	}
	
	@Override
	public String[] listPlugins() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		String[] result = null;
		
		try {
			// This token must match the one the stub enforces, or the call fails.
			data.writeInterfaceToken("com.tellabex.easytrack.plugins.IPluginService");
			remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			// Rethrows any exception the remote side wrote, before the result is read.
			reply.readException();
			result = reply.createStringArray();
		} finally {
			reply.recycle();
			data.recycle();
		}
		
		return result;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}
}
