/*
 * Dialog button handler that records a fixed cancel response code and description in the shared
 * Utils.payResult and then finishes the given activity.
 */
package com.valbedor.authplugin.other;

import android.app.Activity;
import android.content.DialogInterface;

import com.valbedor.authplugin.util.Utils;

public class CancelClickListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	public CancelClickListener(Activity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Overwrites any earlier payResult rather than appending to it.
		Utils.payResult = "<respCode>" + "9902" + "</respCode>"
				+ "<respDesc>中途退出</respDesc>";
		activity.finish();
	}
}
