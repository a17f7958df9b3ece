/*
 * Server-side binder base for IPluginList. It registers itself under the interface descriptor,
 * decodes incoming transactions and dispatches them to listPlugins, which subclasses supply.
 * asInterface gives callers either the local object or a PluginServiceProxy.
 */
package com.tellabex.easytrack.plugins;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PluginServiceStub extends Binder implements IPluginList {
	
	public PluginServiceStub() {
		attachInterface(this, "com.tellabex.easytrack.plugins.IPluginService");
	}
	
	public static IPluginList asInterface(IBinder binder) {
		if (binder==null)
			return null;
		
		// In the same process the binder returns the attached stub directly, so calls skip
		// marshalling; otherwise a proxy wraps the binder.
		IInterface iinterface = binder.queryLocalInterface("com.tellabex.easytrack.plugins.IPluginService");
		if (iinterface!=null && (iinterface instanceof IPluginList))
			return (IPluginList) iinterface;
		
		return new PluginServiceProxy(binder);		
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString("com.tellabex.easytrack.plugins.IPluginService");
			return true;
		case FIRST_CALL_TRANSACTION:
			// list plugins transaction
			data.enforceInterface("com.tellabex.easytrack.plugins.IPluginService");
			String[] result = listPlugins();
			// Writes the no-exception marker that the proxy's readException consumes before it
			// reads the array.
			reply.writeNoException();
			reply.writeStringArray(result);
			return true;
		default:
			return super.onTransact(code, data, reply, flags);		
		}
		
	}
}
