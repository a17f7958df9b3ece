/*
 * A loading dialog with a message text and an animated image, centred in its window using a custom
 * progress style.
 */
package com.tellabex.easytrack;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

public class WaitingDialog extends Dialog {

	final EasyTrackActivity activity;
	public WaitingDialog(EasyTrackActivity activity, Context context) {
		super(context, R.style.CustomProgressDialog);
		this.activity = activity;
		setContentView(R.layout.waitingdlg);
	    getWindow().getAttributes().gravity=Gravity.CENTER;  
	}
	
	public void setMessage(String message) {
		TextView txt = (TextView)findViewById(R.id.message);  
		// When the message view is missing, the call has no effect.
		if (txt != null) {
			txt.setText(message);
		}
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {  
        ImageView imageView = (ImageView) findViewById(R.id.loadingbar);
        // The animation starts on every focus change, whether focus is gained or lost; the image's
        // drawable must be an AnimationDrawable, or the cast throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();  
    } 

}
