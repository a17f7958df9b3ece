/*
 * Listens for package broadcasts and forwards each one to PluginService as a start command. An
 * added or replaced package becomes an "addplugin" request and a removed package becomes a
 * "removeplugin" request, and both carry the package name in the same extra.
 */
package com.tellabex.easytrack.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PluginInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("EasyTrack:PluginInstallReceiver", "There is a package installed:"+intent);
		
		if (intent==null)
			return;
		
		// The data string has the form scheme:package, so "package:com.example.x" is cut after the
		// first colon to "com.example.x"; a string with no colon is kept whole.
		String packageName = intent.getDataString();
		
		if (packageName!=null) {
			int index = packageName.indexOf(":");
			if(index>=0) {
				packageName = packageName.substring(index+1);
			}
		}
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action) 
				|| Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			Log.d("EasyTrack:PluginInstallReceiver", "Installed package name: "+packageName);
			
			Intent startService = new Intent();
			startService.setClass(context, PluginService.class);
			startService.setAction("addplugin");
			startService.putExtra("com.tellabex.easytrack.plugin.name", packageName);
			context.startService(startService);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			
			Intent startService = new Intent();
			startService.setClass(context, PluginService.class);
			startService.setAction("removeplugin");
			startService.putExtra("com.tellabex.easytrack.plugin.name", packageName);
			context.startService(startService);
			
		}
	}
	

}
