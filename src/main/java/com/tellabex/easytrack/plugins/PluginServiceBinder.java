/*
 * Concrete binder that answers listPlugins by delegating to the PluginService that owns it.
 */
package com.tellabex.easytrack.plugins;

public class PluginServiceBinder extends PluginServiceStub {
	
	final PluginService service;
	
	public PluginServiceBinder(PluginService service) {
		this.service = service;
	}
	
	@Override
	public String[] listPlugins() {
		return service.listPlugins();
	}
}
