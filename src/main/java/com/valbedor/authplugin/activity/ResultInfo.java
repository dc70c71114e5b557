/*
 * Final screen of the standalone mode: it shows the resultCode and resultDesc extras of its
 * intent, for example "[0000][认证成功]" after a successful authentication.
 */
package com.valbedor.authplugin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.valbedor.authplugin.util.Utils;

/**
 * 认证结果界面：显示结果码及结果描述
 */
public class ResultInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "valbedor_result"));
		Bundle extras = this.getIntent().getExtras();
		((TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_result_code")))
				.setText(extras.getString("resultCode"));
		((TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_result_desc")))
				.setText(extras.getString("resultDesc"));
	}
}
