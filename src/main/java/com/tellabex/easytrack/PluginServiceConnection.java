/*
 * On binding to the plugin service, wraps the binder as the plugin interface, stores it on the
 * activity, and passes the plugin list to the about view when that view exists.
 */
package com.tellabex.easytrack;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.tellabex.easytrack.plugins.PluginServiceStub;

class PluginServiceConnection implements ServiceConnection {

	final EasyTrackActivity activity;
	
	PluginServiceConnection(EasyTrackActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		activity.pluginBinder = PluginServiceStub.asInterface(service);
		
		try {
			String[] pluginInfo = activity.pluginBinder.listPlugins();
			if (activity.aboutView != null) {
				activity.aboutView.setPluginInfo(pluginInfo);
    		}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	}

}
