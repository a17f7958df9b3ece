/*
 * Handler that runs the add and remove requests PluginService posts as messages, with the original
 * Intent in msg.obj. A what of 1 starts a plugin and a what of 2 deletes that plugin's stored
 * files; any other code is ignored.
 */
package com.tellabex.easytrack.plugins;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class PluginHandler extends Handler {
	final PluginService service;
		
	PluginHandler(PluginService service) {
		this.service = service;
	}
	
	private void handleAddPlugin(Intent intent) {
		String packageName = intent.getStringExtra("com.tellabex.easytrack.plugin.name");
		// The host's own package name becomes an empty string before it is passed to
		// triggerPlugin.
		if (service.getPackageName().equals(packageName)) {
			packageName = "";
		}
		
		service.triggerPlugin(packageName);
	}
	
	private void handleRemovePlugin(Intent intent) {
		String packageName = intent.getStringExtra("com.tellabex.easytrack.plugin.name");
		// Null or empty names return early, so no file path is built from them.
		if (packageName==null || "".equals(packageName))
			return;
		
		service.removePlugin(packageName);
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			handleAddPlugin((Intent)msg.obj);
			break;
		case 2:
			handleRemovePlugin((Intent)msg.obj);
			break;
		default:
			break;
		}
	}

}
