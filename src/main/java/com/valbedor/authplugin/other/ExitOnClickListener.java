/*
 * Dialog button handler that records an early-exit result, code 9902 with its fixed description,
 * in Utils.payResult and then finishes the given activity.
 */
package com.valbedor.authplugin.other;

import android.app.Activity;
import android.content.DialogInterface;

import com.valbedor.authplugin.util.Utils;

  public class ExitOnClickListener
  implements DialogInterface.OnClickListener
{
   private final Activity activity;

   public ExitOnClickListener(Activity act)
   {
     this.activity = act;
   }

   public void onClick(DialogInterface dialog, int id)
   {
     Utils.payResult = "<respCode>9902</respCode><respDesc>中途退出</respDesc>";

     this.activity.finish();
   }
 }
