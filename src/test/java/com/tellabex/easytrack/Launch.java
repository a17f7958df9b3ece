package com.tellabex.easytrack;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: launches the app in its host as the phone's launcher does, after installing the
 * weather plugin's stand-in, then prints the texts of the screen and writes a screenshot to
 * target/launch.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws ReflectiveOperationException, IOException {
		Application app = Host.start();
		Host.installWeatherPlugin();

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo target = app.getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(app, target.activityInfo.name);
		Activity screen = Robolectric.buildActivity(Class.forName(target.activityInfo.name)
				.asSubclass(Activity.class), launcher).setup().get();
		Host.idle();

		View window = screen.getWindow().getDecorView();
		printTexts(window);
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File png = new File("target/launch.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/** Prints each text with the name of its view; texts of the pulled-down tabs are marked. */
	private static void printTexts(View view) {
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
			System.out.println((view.isShown() ? "" : "(tab) ") + name + ((TextView) view).getText().toString().replace("\n", " | "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
