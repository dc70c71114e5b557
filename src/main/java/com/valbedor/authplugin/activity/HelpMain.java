/*
 * Shows the plug-in's help screen: a window with no title bar whose layout is looked up by name
 * through Utils.getResourceId under Utils.packageName.
 */
package com.valbedor.authplugin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.valbedor.authplugin.util.Utils;

/**
 * 帮助界面
 */
public class HelpMain extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "valbedor_help"));
	}
}
