/*
 * Dialog for choosing the default event type. onCreate loads the stored type from
 * EventPreferences, names it in the default checkbox label and checks the matching radio button.
 * It then attaches the change, OK and cancel listeners, which share state with the dialog through
 * its package-private fields. The result code stays 0 unless OK sets it to 1 or cancel sets it to
 * 2, and callers read it through getResultCode after dismissal.
 */
package com.tellabex.easytrack;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tellabex.easytrack.model.CategoryOption;

public class EventTypeDialog extends Dialog {
	Context context = null;
	/**
	 * Stays 0 when the dialog is closed by back or by touching outside, since setCancelable(true)
	 * allows that without either button.
	 */
	int result = 0;
    /**
     * Holds -1 until onCreate loads the stored type, and is then updated by
     * EventTypeChangeListener and saved by EventTypeOkListener.
     */
    int selectedType = -1;
    CheckBox defaultCheckBox;

	/**
	 * Created in onCreate, so the OK listener can only use it once the layout exists.
	 */
	EventPreferences typeStore = null;
	
	public EventTypeDialog(Context context, int theme) {
		super(context, theme);
		attachContext(context);
	}

    /**
     * Builds the same highlighted label as EventTypeChangeListener, but from the stored current
     * category rather than a chosen type.
     */
    private CharSequence buildDefaultTypeText() {
        String catHtml = context.getResources().getString(R.string.setup_default_event_type);
        CategoryOption cat = typeStore.getCurrentEvent();

        String defTypeText = String.format(catHtml, cat.label);
        int spanStart = defTypeText.indexOf(cat.label);

        SpannableString spanable = new SpannableString(defTypeText);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(3, 177, 76));
        spanable.setSpan(colorSpan, spanStart, spanStart + cat.label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanable;
    }

	private void attachContext(Context context) {
		setCancelable(true);
		this.context = context;
	}
	
	public int getResultCode() {
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_type_chooser);
		
		typeStore = new EventPreferences(context);
		defaultCheckBox = (CheckBox) findViewById(R.id.cbx_default);
		defaultCheckBox.setText(buildDefaultTypeText());

        selectedType = typeStore.getCurrentEvent().type;
        Log.d("EasyTrack:EventTypeDialog", "Load current event type:" + selectedType);

        // The saved type is checked before the change listener is attached, so this initial check
        // does not fire EventTypeChangeListener.
        checkEventType(selectedType);
		
		RadioGroup group = (RadioGroup) findViewById(R.id.et_options);
		group.setOnCheckedChangeListener(new EventTypeChangeListener(this));
		
		Button okButton = (Button) findViewById(R.id.et_ok);
		okButton.setOnClickListener(new EventTypeOkListener(this));
		
		Button cancelButton = (Button) findViewById(R.id.et_cancel);
		cancelButton.setOnClickListener(new EventTypeCancelListener(this));
	}

    // event types: 1 activity, 2 goal, 3 idea, 4 question, 5 reminder
    private void checkEventType(int type) {
        RadioButton radioButton = null;
        // An unrecognised type checks no radio button.
        switch (type) {
            case 1:
                radioButton = (RadioButton) findViewById(R.id.et_activity);
                break;
            case 2:
                radioButton = (RadioButton) findViewById(R.id.et_goal);
                break;
            case 3:
                radioButton = (RadioButton) findViewById(R.id.et_idea);
                break;
            case 4:
                radioButton = (RadioButton) findViewById(R.id.et_question);
                break;
            case 5:
                radioButton = (RadioButton) findViewById(R.id.et_reminder);
                break;
			default:
                break;
		}
        if (null != radioButton) {
            radioButton.setChecked(true);
        }
    }
}
