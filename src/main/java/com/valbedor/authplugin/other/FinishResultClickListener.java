/*
 * Dialog button handler that finishes the activity and stores the given response code in
 * Utils.payResult, followed by the server description or, when that is null or empty, the fallback
 * description.
 */
package com.valbedor.authplugin.other;

import android.app.Activity;
import android.content.DialogInterface;

import com.valbedor.authplugin.util.Utils;

public class FinishResultClickListener implements DialogInterface.OnClickListener {

	private final String respCode;
	private final String respDesc;
	private final String defaultDesc;
	private final Activity activity;
	public FinishResultClickListener(Activity activity , String respCode, String respDesc, String defaultDesc) {
		super();
		this.activity = activity;
		this.respCode = respCode;
		this.respDesc = respDesc;
		this.defaultDesc = defaultDesc;
	}

	public void onClick(DialogInterface dialog, int which) {
		// finish() is called before payResult is built; the code and descriptions are final
		// fields, so the result does not depend on the activity's state.
		activity.finish();
		Utils.payResult = "<respCode>" + respCode + "</respCode>";
		if (respDesc == null || respDesc.equals("")) {
			Utils.payResult+="<respDesc>" + defaultDesc + "</respDesc>";
		}else {
			Utils.payResult+="<respDesc>" + respDesc + "</respDesc>";
		}
	}
}
