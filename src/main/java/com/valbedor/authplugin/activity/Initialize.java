/*
 * Entry point of the standalone mode. It resets the shared session in CPGlobaInfo, loads the auth
 * config, and parses the decrypted authXml extra into those globals. An empty merchant id
 * (appSysId) ends the screen with a 9902 dialog. Otherwise it records the device model, OS and
 * device id, then starts InitTask. The tests show that InitTask finishes this screen and opens the
 * auth screen when a card number was given, or the card entry screen when it was not.
 */
package com.valbedor.authplugin.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.TextView;

import com.valbedor.authplugin.other.AuthXmlParser;
import com.valbedor.authplugin.other.InitTask;
import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.StringReader;

/**
 * 独立模式入口：解析传入的认证报文，初始化并验签，
 * 再进入认证界面（已有卡号）或输入卡号界面
 */
public class Initialize extends Activity {

	/** 初始化进度提示 */
	public static TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run first, because every getResourceId lookup below reads Utils.packageName.
		Utils.setPackageName(this.getPackageName());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "valbedor_initialize"));
		statusText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "status_text"));
		statusText.setText("正在初始化");

		Utils.activityTag = "";
		// Clears what an earlier session left in the globals, so that the parse below starts from
		// empty values.
		CPGlobaInfo.init();
		Utils.loadAuthConfig(this);
		AuthXmlParser parser = new AuthXmlParser();
		try {
			parser.setParseMode(5);
			parser.parse(new StringReader(Utils.decrypt(this.getIntent().getStringExtra("authXml"))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (CPGlobaInfo.appSysId == null || CPGlobaInfo.appSysId.equals("")) {
			Utils.showResultDialog(this, "9902", "非法调用", "商户系统编号为空");
			return;
		}

		CPGlobaInfo.terminalModel = Build.MODEL;
		CPGlobaInfo.terminalOs = "Android " + Build.VERSION.RELEASE;
		// This needs the phone-state permission; the tests grant it and fix the id through
		// HostApp.prepareDevice.
		CPGlobaInfo.terminalPhysicalNo = ((TelephonyManager) (this.getSystemService(
				Context.TELEPHONY_SERVICE))).getDeviceId();
		new InitTask(this).execute();
	}
}
