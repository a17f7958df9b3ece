/*
 * Binder interface with a single remote call that returns plugin strings.
 */
package com.tellabex.easytrack.plugins;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPluginList extends IInterface{
	String[] listPlugins() throws RemoteException;
}
