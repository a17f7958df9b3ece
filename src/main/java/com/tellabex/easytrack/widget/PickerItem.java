package com.tellabex.easytrack.widget;

/**
 * 
 * A wrapper class to hold a text number and its vertical offset in the view.
 */
class PickerItem {
  // The number drawn, as text.
  public String text;
  // The offset in the view.
  public int offset;

  /**
   * This is the owning picker and is never reassigned.
   */
  final SimpleNumberPicker picker;
  
  PickerItem(final SimpleNumberPicker picker)
  {
	  this.picker = picker;
  }
}
