/*
 * Fills an about screen. After inflation it turns the mail and web texts into clickable blue
 * links. setPluginInfo rebuilds a list with one row per plugin from JSON strings, each holding a
 * name, a version and a package name that locates an icon file. The two parts share only the
 * inflated layout.
 */
package com.tellabex.easytrack.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellabex.easytrack.R;
import com.tellabex.easytrack.util.FilePaths;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * About view: contact links and installed plugin info.
 */
public class AboutView extends BackgroundContainer {

	public AboutView(Context context) {
		super(context);

	}

	public AboutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AboutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the text in tv keeping only its links. Every URLSpan gets a fresh copy plus a blue
	 * colour span over the same range, and clearSpans drops every other span the text had.
	 */
	private void applyLinks(SpannedString text, TextView tv) {
		tv.setText(text);
		// The movement method makes the links respond to taps. Setting it also makes the TextView
		// hold spannable text, which the cast below relies on.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence t = tv.getText();
		int end = t.length();
		Spannable sp = (Spannable) tv.getText();
		URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
		SpannableStringBuilder style = new SpannableStringBuilder(t);
		// The builder copies the spans along with the text, so they are cleared first and only the
		// spans added in the loop remain.
		style.clearSpans();
		for (URLSpan url : urls) {
			style.setSpan(
					new URLSpan(url.getURL()),
					sp.getSpanStart(url),
					sp.getSpanEnd(url),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(
					new ForegroundColorSpan(Color.BLUE),
					sp.getSpanStart(url),
					sp.getSpanEnd(url),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv.setText(style);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Text resources with markup come back as Spanned. A plain string is not applied, so the
		// view keeps the text from its layout.
		TextView email = (TextView) findViewById(R.id.email);
		CharSequence mailText = getContext().getResources().getText(R.string.mail);
		if (mailText instanceof Spanned) {
			applyLinks((SpannedString) mailText, email);
		}

		TextView web = (TextView) findViewById(R.id.web);
		CharSequence webText = getContext().getResources().getText(R.string.web);
		if (webText instanceof Spanned) {
			applyLinks((SpannedString) webText, web);
		}
	}


	public void setPluginInfo(String plugininfo[]) {
		// A null or empty list returns before the container is cleared, so rows from an earlier
		// call stay on screen.
		if (plugininfo == null || plugininfo.length == 0) {
			return;
		}
		JSONObject json = null;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout pluginContainer = (LinearLayout) findViewById(R.id.plugin_container);
		// Each call rebuilds the list from scratch, so calling it twice does not duplicate rows.
		pluginContainer.removeAllViews();
		for (String singleplugin : plugininfo) {
			// The service leaves null slots for empty files; they list nothing.
			if (singleplugin == null) {
				continue;
			}
			try {
				json = new JSONObject(singleplugin);
				// The row is inflated before the keys are read. If a key is missing, getString
				// throws and the row is never added.
				LinearLayout child = (LinearLayout) inflater.inflate(R.layout.plugin_info, null);
				String pluginname = json.getString("pluginname");
				String packagename = json.getString("packagename");
				String versionName = json.getString("version");
				String pngFilePath = FilePaths.pngPath(packagename);
				Bitmap b = BitmapFactory.decodeFile(pngFilePath);
				// The icon is always scaled to 50x50 pixels without filtering, whatever its source
				// size. A missing or unreadable icon leaves the row without one.
				Bitmap bmp = b == null ? null : Bitmap.createScaledBitmap(b, 50, 50, false);
				
				((TextView) child.findViewById(R.id.plugin_name)).setText(pluginname);
				((TextView) child.findViewById(R.id.plugin_version)).setText(versionName);
				ImageView iv = (ImageView) child.findViewById(R.id.plugin_img);

				iv.setImageBitmap(bmp);
				pluginContainer.addView(child);

			} catch (JSONException e) {
				// An entry that is malformed or lacks a key is logged and skipped, and the
				// remaining entries are still listed.
				e.printStackTrace();
			}
		}

	}

	

}
