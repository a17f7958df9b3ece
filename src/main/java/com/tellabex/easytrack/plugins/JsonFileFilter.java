/*
 * Filename filter that accepts only names ending in ".json" and rejects null names; the stored
 * service reference is not read.
 */
package com.tellabex.easytrack.plugins;

import java.io.File;
import java.io.FilenameFilter;

class JsonFileFilter implements FilenameFilter {

	final PluginService service;
	
	JsonFileFilter(PluginService s) {
		service = s;
	}
	
	@Override
	public boolean accept(File dir, String filename) {
		if (filename==null)
			return false;
		
		return filename.endsWith(".json");
	}

}
