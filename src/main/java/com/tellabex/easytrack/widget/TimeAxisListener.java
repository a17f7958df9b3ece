/*
 * Callback contract: onUpdate takes no arguments, while both click methods receive the EventGroup
 * involved.
 */
package com.tellabex.easytrack.widget;

abstract public interface TimeAxisListener {
	abstract public void onUpdate();
	abstract public void onEventClick(EventGroup group);
	abstract public void onEventLongClick(EventGroup group);
}
