/*
 * Holder pairing a repeat code with its label, as built by Event.getRepeatOptions.
 */
package com.tellabex.easytrack.model;

public class RepeatOption {

	public int code;
	public String label;

}
