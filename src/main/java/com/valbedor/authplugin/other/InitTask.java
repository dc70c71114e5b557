/*
 * Runs the plugin's initialization exchange with the server and, on success, checks
 * CPGlobaInfo.authConfig against its MD5 before handing over to SignCheckTask. The constructor
 * builds and signs an Init.Req message. doInBackground sends it and polls CPGlobaInfo.responseXml,
 * and handleResult on the UI thread either chains to signature checking or reports an error.
 * Utils.resultFlag selects how every outcome is reported: finishWithResult when it is set,
 * otherwise a result dialog.
 */
package com.valbedor.authplugin.other;

import android.app.Activity;
import android.os.AsyncTask;

import com.valbedor.authplugin.activity.Initialize;
import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.StringReader;

/**
 * 插件初始化任务
 * */

public class InitTask extends AsyncTask {
	String requestXml = "";
	String signedXml = "";
	Activity activity;

	public InitTask(Activity activity) {
		this.activity = activity;
		// Unlike the other requests, this header has no pluginSerialNo, and configVersion carries
		// the plugin version.
		requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><CpPay application=\"Init.Req\" version=\""
				+ CPGlobaInfo.version+ "\" pluginVersion=\""+ CPGlobaInfo.pluginVersion+ "\" terminalModel=\""
				+ CPGlobaInfo.terminalModel+ "\" terminalOs=\""+ CPGlobaInfo.terminalOs
				+ "\" terminalPhysicalNo=\""+CPGlobaInfo.terminalPhysicalNo+ "\">"
				+ "<configVersion>"	+CPGlobaInfo.pluginVersion+ "</configVersion>"
				+ "<merchantId>" +CPGlobaInfo.appSysId+ "</merchantId>" + "</CpPay>";
		try {
			// A signing exception is printed and leaves signedXml empty.
			signedXml = Utils.buildSignedParams(requestXml);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected AuthResult requestInit(Integer... params) {
		ServerResponse s = Utils.createPayRequest(ServerConfig.serverUrl + "/cpServer",
				signedXml);
		CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
		CPGlobaInfo.serverResponse = s;
		CPGlobaInfo.taskExecutor.submitTask(s);
		// Allows up to 201 sleeps of 300 ms, about 60 seconds. A null serverResponse ends the wait
		// at once with null.
		int i = 0;
		while (true) {
			if (CPGlobaInfo.responseXml == null) {
				if (CPGlobaInfo.serverResponse == null) {
					CPGlobaInfo.serverResponse = null;
					return null;
				}
			} else {
				break;
			}

			try {
				if (i <= 200) {
					i++;
					Thread.sleep(300L);
				} else {
					break;
				}
			} catch (InterruptedException interruptedexception) {
				interruptedexception.printStackTrace();
			}

		}
		if (CPGlobaInfo.responseXml == null) {
			return null;
		} else {
			if (CPGlobaInfo.responseXml != null) {
				Log.debug("AsyncInit=====>" + CPGlobaInfo.responseXml);

				// A rejected reply returns a non-null AuthResult, so handleResult reports it by
				// response code rather than as a network timeout.
				if (!Utils.parseAuthResponse(CPGlobaInfo.responseXml)) {
					CPGlobaInfo.responseXml = null;
					return new AuthResult(new ParseContext());
				}
			}
		}

		AuthXmlParser parser = new AuthXmlParser();
		try {
			parser.setParseMode(1);
			parser.parse(new StringReader(CPGlobaInfo.responseXml));
			Log.debug("AsyncInit=====>" + CPGlobaInfo.responseXml);
		} catch (Exception e) {
			// Unlike the other tasks, a parse exception here is only printed; the parser's result
			// is still returned.
			e.printStackTrace();
		}
		return parser.getResult();
	}


	protected void handleResult(AuthResult result) {
		// Cleared first so the next task's poll loop doesn't see this reply.
		CPGlobaInfo.responseXml = null;
		if (result == null) {
			if (!activity.isFinishing()) {
				if (Utils.resultFlag) {
					Utils.finishWithResult(activity, "9901", "网络连接超时", null);
				} else {
					Utils.showResultDialog(activity, "9901", "网络连接超时", null);
				}
			}
		} else {

			if (result.getRespCode() == null
					|| result.getRespCode().equals("")) {
				if (ServerConfig.errorCode != null
						&& !ServerConfig.errorCode.equals("")) {
					if (!activity.isFinishing()) {
						if (Utils.resultFlag) {
							Utils.finishWithResult(activity, ServerConfig.errorCode,
									ServerConfig.errorMsg, null);
						} else {

							Utils.showResultDialog(activity,
									ServerConfig.errorCode, ServerConfig.errorMsg,
									null);
						}
					}
				} else {
					if (!activity.isFinishing()) {
						if (Utils.resultFlag) {
							Utils.finishWithResult(activity, "9903", "报文解析失败", null);
						} else {
							Utils.showResultDialog(activity, "9903", "报文解析失败", null);
						}
					}

				}
			} else {

				if (result.getRespCode().equals("0000")) {
					// An empty or missing authConfig skips the integrity check and goes straight
					// to SignCheckTask.
					if (CPGlobaInfo.authConfig != null
							&& !CPGlobaInfo.authConfig.equals("")) {
						// The trimmed config plus terminalPhysicalNo is hashed, so " abc " with
						// terminal T1 hashes "abcT1", and the hash must match authConfigMd5. The
						// saved copy is the untrimmed authConfig.
						String confignew = CPGlobaInfo.authConfig.trim() + CPGlobaInfo.terminalPhysicalNo;
						if(Utils.md5(confignew).equals(CPGlobaInfo.authConfigMd5)){
							Utils.saveAuthConfig(activity, CPGlobaInfo.authConfig);
							if(!Utils.resultFlag){
								// The Initialize status label is changed only when resultFlag is
								// false.
								Initialize.statusText.setText("正在验证签名");
							}
							new SignCheckTask(activity).execute();
						}else{
							if (Utils.resultFlag) {
								// On a mismatch, code 9902 is reported and nothing is saved or
								// chained.
								Utils.finishWithResult(activity, "9902", "配置文件被篡改，请重新期启动插件", null);
							} else {
								Utils.showResultDialog(activity, "9902", "配置文件被篡改，请重新期启动插件", null);
							}
							
						}
						

					} else {
						if(!Utils.resultFlag){
							Initialize.statusText.setText("正在验证签名");
						}
						new SignCheckTask(activity).execute();
					}

				} else {

					// Any code other than 0000 is reported with the server's own code and the
					// server's description appended.
					if (Utils.resultFlag) {
						Utils.finishWithResult(activity, result.getRespCode(),
								"初始化失败，" + result.getRespDesc(), null);
					} else {
						Utils.showResultDialog(activity, result.getRespCode(),
								"初始化失败，" + result.getRespDesc(), null);
					}

				}
			}

		}

	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((AuthResult) result);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return requestInit();

	}

}
