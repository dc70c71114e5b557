/*
 * Dialog button handler that records a response code and description in the shared Utils.payResult
 * without closing anything, using the fallback description when the given one is null or empty.
 */
package com.valbedor.authplugin.other;

import android.content.DialogInterface;

import com.valbedor.authplugin.util.Utils;

public class ResultClickListener implements DialogInterface.OnClickListener {

	private final String respCode;
	private final String respDesc;
	private final String defaultDesc;
	public ResultClickListener(String respCode, String respDesc, String defaultDesc) {
		super();
		this.respCode = respCode;
		this.respDesc = respDesc;
		this.defaultDesc = defaultDesc;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Values are inserted as they are, without XML escaping, and replace any earlier
		// payResult.
		Utils.payResult = "<respCode>" + respCode + "</respCode>";
		if (respDesc == null || respDesc.equals("")) {
			Utils.payResult+="<respDesc>" + defaultDesc + "</respDesc>";
		}else {
			Utils.payResult+="<respDesc>" + respDesc + "</respDesc>";
		}
	}
}
