/*
 * Dialog button handler that only records a result: Utils.payResult gets the respCode fragment
 * plus respDesc, or defaultDesc when respDesc is null or empty. Unlike FinishOnClickListener, it
 * leaves the activity open.
 */
package com.valbedor.authplugin.other;

import android.content.DialogInterface;

import com.valbedor.authplugin.util.Utils;

public class ResponseClickListener
  implements DialogInterface.OnClickListener
{
  private final String respCode;
  private final String respDesc;
  private final String defaultDesc;

  public ResponseClickListener(String respCode, String respDesc, String defaultDesc)
  {
    this.respCode = respCode;
    this.respDesc = respDesc;
    this.defaultDesc = defaultDesc;
  }

  public void onClick(DialogInterface dialog, int id)
  {
    Utils.payResult = "<respCode>" + this.respCode + "</respCode>";
    if ((this.respDesc == null) || (this.respDesc.equals("")))
      Utils.payResult += "<respDesc>" + this.defaultDesc + "</respDesc>";
    else
      Utils.payResult += "<respDesc>" + this.respDesc + "</respDesc>";
  }
}
