/*
 * Builds a centered loading dialog from the style and layout resources named in the plugin
 * package, and keeps the most recently created instance in a static field.
 */
package com.valbedor.authplugin.other;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.valbedor.authplugin.util.Utils;

public class LoadingDialog extends Dialog
{
  private static LoadingDialog customProgressDialog = null;
  private Context context = null;

  public LoadingDialog(Context context, int theme)
  {
    super(context, theme);
  }

  public LoadingDialog(Context context)
  {
    super(context);
    this.context = context;
  }

  /**
   * Each call replaces the static instance, so setMessage called on any object affects only the
   * newest dialog.
   */
  public static LoadingDialog createLoadingDialog(Context context)
  {
    customProgressDialog = new LoadingDialog(context, Utils.getResourceId(Utils.packageName,"style","CustomProgressDialog"));
    customProgressDialog.setContentView(Utils.getResourceId(Utils.packageName,"layout","customprogressdialog"));
    customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

    return customProgressDialog;
  }

  /**
   * Looks up the message view on the static instance, not on this object. Call createLoadingDialog
   * first, or that field is null.
   */
  public LoadingDialog setMessage(String strMessage) {
    TextView tvMsg = (TextView)customProgressDialog.findViewById(Utils.getResourceId(Utils.packageName,"id","id_tv_loadingmsg"));

    tvMsg.setText(strMessage);

    return customProgressDialog;
  }
}
