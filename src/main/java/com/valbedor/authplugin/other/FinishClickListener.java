/*
 * Dialog button listener that closes the activity it was given.
 */
package com.valbedor.authplugin.other;

import android.app.Activity;
import android.content.DialogInterface;

public class FinishClickListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	public FinishClickListener(Activity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
