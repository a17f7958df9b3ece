/*
 * Inflates every layout resource under Robolectric by looping over the public static int fields of
 * the generated R.layout class, so any layout that cannot inflate fails with its field name.
 */
package com.tellabex.easytrack;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflates() throws IllegalAccessException {
		Application app = RuntimeEnvironment.getApplication();
		LayoutInflater inflater = LayoutInflater.from(app);
		for (Field layout : R.layout.class.getFields()) {
			// A FrameLayout parent with attachToRoot false lets the root's layout params resolve
			// without attaching the view.
			assertNotNull(layout.getName(), inflater.inflate(layout.getInt(null), new FrameLayout(app), false));
		}
	}
}
