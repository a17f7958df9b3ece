/*
 * Holder pairing a result code with its label; toString returns the label for display.
 */
package com.tellabex.easytrack.model;

public class ResultOption {
	public int code;
	public String label;

	@Override
	public String toString() {
		return this.label;
	}

}
