/*
 * Defines the result codes 0 to 5. isValidResult gives the accepted range, which Event.setResult
 * uses, and getResults builds one labelled option per code.
 */
package com.tellabex.easytrack.model;

import android.content.Context;

import com.tellabex.easytrack.R;

public class ResultTypes {
	public static boolean isValidResult(int result) {
		return result >= 0
				&& result <= 5;

	}

	/**
	 * Array index equals result code, so position i in a list of these options is code i.
	 */
	public static ResultOption[] getResults(Context ctx) {
		ResultOption[] outs = new ResultOption[6];

		ResultOption r = new ResultOption();
		r.code = 0;
		r.label = ctx.getResources().getString(R.string.result_noresult);
		outs[0] = r;

		r = new ResultOption();
		r.code = 1;
		r.label = ctx.getResources().getString(R.string.result_completed);
		outs[1] = r;

		r = new ResultOption();
		r.code = 2;
		r.label = ctx.getResources().getString(R.string.result_extended);
		outs[2] = r;

		r = new ResultOption();
		r.code = 3;
		r.label = ctx.getResources().getString(R.string.result_failed);
		outs[3] = r;

		r = new ResultOption();
		r.code = 4;
		r.label = ctx.getResources().getString(R.string.result_progressed);
		outs[4] = r;

		r = new ResultOption();
		r.code = 5;
		r.label = ctx.getResources().getString(R.string.result_blocked);
		outs[5] = r;
		return outs;
	}
}
