/*
 * Service that keeps plugin descriptor files in a base directory and starts plugin services. Start
 * commands come from the install receiver: "addplugin" and "removeplugin" intents are posted to a
 * PluginHandler, which later calls triggerPlugin or removePlugin on its own thread. Bound clients
 * reach listPlugins through the binder, which returns the text of every .json file in the
 * directory.
 */
package com.tellabex.easytrack.plugins;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tellabex.easytrack.util.FilePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PluginService extends Service {
	
	/**
	 * Created while the service is being constructed, so it uses that thread's looper.
	 */
	private PluginHandler handler = new PluginHandler(this);
	
	private PluginServiceBinder binder = new PluginServiceBinder(this);

	private void startPlugin(String pluginPackageName) {
		Log.d("EasyTrack:PluginService", "Try to start plugin:"+pluginPackageName);
		Intent pluginIntent = new Intent();
		// Each plugin must export a service named package + ".MainService"; for example,
		// com.foo.bar maps to com.foo.bar.MainService.
		pluginIntent.setComponent(new ComponentName(pluginPackageName, pluginPackageName+".MainService"));
		pluginIntent.setAction("com.tellabex.easytrack.plugins.init");
		pluginIntent.putExtra("com.tellabex.easytrack.plugin.name", pluginPackageName);
		startService(pluginIntent);
	}
	
	final void triggerPlugin(String pluginPackageName) {
		Log.d("EasyTrack:PluginService", "Try to trigger plugin:"+pluginPackageName);
		// The directory is created before the plugin is started, so it exists by the time the
		// plugin runs.
		File baseDir = new File(FilePaths.baseDir);
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		
		startPlugin(pluginPackageName);
	}
	
	final void removePlugin(String packageName){		
		File baseDir = new File(FilePaths.baseDir);
		
		if (baseDir.exists()){			
			String jsonFileName = FilePaths.jsonName(packageName);
			File f = new File(FilePaths.baseDir+"/"+jsonFileName);
			// delete() signals failure only through its return value, so a missing file is
			// silently ignored.
			f.delete();
			
			String pngPath = FilePaths.pngPath(packageName);
			f = new File(pngPath);
			f.delete();
		}
	}
	
	public String[] listPlugins() {
		File baseDir = new File(FilePaths.baseDir);
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		String[] jsonNames = baseDir.list(new JsonFileFilter(this));
		
		String[] jsonStrings = null;
		
		// With no .json files the method returns null, not an empty array.
		if (jsonNames!=null && jsonNames.length!=0) {
			jsonStrings = new String[jsonNames.length];
			byte[] buffer = new byte[1024];
			// offset advances only for non-empty files that were read, so empty or unreadable
			// files leave null slots at the end; three files with one empty give [a, b, null].
			int offset = 0;
			for (String name : jsonNames) {
				FileInputStream fin = null;
			
				try {
					fin = new FileInputStream(new File(FilePaths.baseDir+"/"+name));
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					int read = 0;
					do {
						read = fin.read(buffer);
						if (read>0)
							bytes.write(buffer, 0, read);
					} while (read>0);
					
					if (bytes.size()>0) {
						jsonStrings[offset++] = bytes.toString("UTF-8");
					}
					
					fin.close();
				} catch (FileNotFoundException fnfe) {
					fnfe.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		
		return jsonStrings;
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ("addplugin".equals(action)) {
			Log.d("EasyTrack:PluginService", "Start plugin:"+intent);
			Message.obtain(handler, 1, intent).sendToTarget();
			
		} else if ("removeplugin".equals(action)) {
			Message.obtain(handler, 2, intent).sendToTarget();
			
			Log.d("EasyTrack:PluginService", "Try to remove plugin:");
			
			// This broadcast is sent while the removal is still waiting in the handler's queue.
			final Intent intentUpdate = new Intent();
				intentUpdate.setAction("com.tellabex.easytrack.update_widget");
				sendBroadcast(intentUpdate);

				
		}
		
		return START_NOT_STICKY;
	}

}
