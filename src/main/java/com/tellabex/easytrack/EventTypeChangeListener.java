/*
 * Follows the radio choice in the event type dialog. Each recognised button sets the dialog's
 * selected type and rewrites the default checkbox label to name that type's category.
 */
package com.tellabex.easytrack;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.RadioGroup;

import com.tellabex.easytrack.model.CategoryOption;
import com.tellabex.easytrack.model.Event;

class EventTypeChangeListener implements RadioGroup.OnCheckedChangeListener {
	final EventTypeDialog dialog;
	
	EventTypeChangeListener(EventTypeDialog dialog) {
		this.dialog = dialog;
	}

    /**
     * Formats the label string resource with the category label and colours the label a fixed
     * green. indexOf finds the label's first occurrence in the formatted text, which is where the
     * span starts.
     */
    private CharSequence buildTypeText(int cateType) {
        String catHtml = this.dialog.context.getResources().getString(R.string.setup_default_event_type);
        CategoryOption cat = Event.getCategory(this.dialog.context, cateType);

        String defTypeText = String.format(catHtml, cat.label);
        int spanStart = defTypeText.indexOf(cat.label);

        SpannableString spanable = new SpannableString(defTypeText);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(3,177,76));
        spanable.setSpan(colorSpan, spanStart, spanStart + cat.label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanable;
    }

	// event types: 1 activity, 2 goal, 3 idea, 4 question, 5 reminder
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id leaves both the label and the selected type unchanged.
		switch (checkedId) {
		case R.id.et_activity:
            dialog.defaultCheckBox.setText(buildTypeText(1));
            dialog.selectedType = 1;
			break;
		case R.id.et_goal:
            dialog.defaultCheckBox.setText(buildTypeText(2));
            dialog.selectedType = 2;
			break;
		case R.id.et_idea:
            dialog.defaultCheckBox.setText(buildTypeText(3));
            dialog.selectedType = 3;
			break;
		case R.id.et_question:
            dialog.defaultCheckBox.setText(buildTypeText(4));
            dialog.selectedType = 4;
			break;
		case R.id.et_reminder:
            dialog.defaultCheckBox.setText(buildTypeText(5));
            dialog.selectedType = 5;
			break;
		default:
			break;
		}
	}
}
