/*
 * Checks that Util.blurBmp with 1 as its last argument spreads a single white pixel on black into
 * exactly the 3x3 block around it, leaves every pixel opaque and dims the centre.
 */
package com.tellabex.easytrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlurTest {

	@Test
	public void nativeBlurSpreadsABrightPixelToItsNeighboursOnly() {
		Bitmap in = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
		in.eraseColor(Color.BLACK);
		in.setPixel(3, 3, Color.WHITE);
		Bitmap out = in.copy(Bitmap.Config.ARGB_8888, true);
		Util.blurBmp(in, out, 1);
		for (int x = 0; x < 7; x++) {
			for (int y = 0; y < 7; y++) {
				// near holds only for (3,3) and its eight neighbours; every other pixel must keep
				// a red channel of 0.
				boolean near = Math.abs(x - 3) <= 1 && Math.abs(y - 3) <= 1;
				assertEquals(near, Color.red(out.getPixel(x, y)) > 0);
				assertEquals(255, Color.alpha(out.getPixel(x, y)));
			}
		}
		assertTrue(Color.red(out.getPixel(3, 3)) < 255);
	}
}
