/*
 * Background task that asks the server's /cpServer endpoint to send a dynamic SMS code to a mobile
 * number, using a signed GetDynamicSms request built from global client info. The submitted
 * request is tracked in CPGlobaInfo, and the worker thread polls the shared
 * CPGlobaInfo.responseXml until a reply arrives, the request is cancelled or about 90 seconds
 * pass. The parsed AuthResult is shown on the UI thread: a toast on success, otherwise a result
 * dialog carrying a response code and description. No progress dialog is shown during the wait.
 */
package com.valbedor.authplugin.other;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.StringReader;

public class SmsCodeRequestTask extends AsyncTask{
	String requestXml = "";
	String encodedRequest = "";
	Activity activity ;
	public SmsCodeRequestTask(Activity activity ,String mobile) {
		this.activity = activity;
		requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
			+"<CpPay application=\"GetDynamicSms.Req\" version=\""
			+ CPGlobaInfo.version
			+ "\" pluginVersion=\""
			+ CPGlobaInfo.pluginVersion
			+ "\" terminalModel=\""
			+ CPGlobaInfo.terminalModel
			+ "\" terminalOs=\""
			+ CPGlobaInfo.terminalOs
			+ "\" pluginSerialNo=\""
			+ CPGlobaInfo.pluginSerialNo
			+ "\" terminalPhysicalNo=\""
			+ CPGlobaInfo.terminalPhysicalNo
			+ "\">"
			+ "<mobile>"
			+ escapeXml(mobile)
			+ "</mobile>"
			+"</CpPay>";
		try{
			// On a signing failure the trace is printed and the empty encodedRequest is still
			// submitted.
			encodedRequest = Utils.buildSignedParams(requestXml);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A null value stays null and is written into the request as the text "null"; "a&b" becomes
	 * "a&amp;b".
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

    @Override
    protected Object doInBackground(Object... params) {
        return sendRequest();
    }

	protected AuthResult sendRequest(Integer... params) {
		String url = ServerConfig.serverUrl + "/cpServer";
		ServerResponse task = Utils.createPayRequest(url, encodedRequest);
		CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
		CPGlobaInfo.serverResponse = task;
		CPGlobaInfo.taskExecutor.submitTask(task);
		int i = 0;
		// The counter passes 300 after 301 sleeps of 300 ms, about 90 s; interrupts are logged and
		// polling continues.
		while (CPGlobaInfo.responseXml == null) {
			// A cleared CPGlobaInfo.serverResponse means cancellation and ends the wait with null.
			if (CPGlobaInfo.serverResponse == null) {
				CPGlobaInfo.serverResponse = null;
				return null;
			}
			try {
				if (i > 300) {
					break;
				}
				i++;
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (CPGlobaInfo.responseXml == null) {
			return null;
		} else if (CPGlobaInfo.responseXml != null && !Utils.parseAuthResponse(CPGlobaInfo.responseXml)) {
			CPGlobaInfo.responseXml = null;
			return new AuthResult(new ParseContext());
		}
		AuthXmlParser parser = new AuthXmlParser();
		try {
			// The mode value is passed straight to AuthXmlParser; any parse exception below turns
			// into null, reported as a network timeout.
			parser.setParseMode(2);
			parser.parse(new StringReader(CPGlobaInfo.responseXml));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return parser.getResult();
    }
	
	
	@Override
	protected void onPostExecute(Object result) {
		showResult((AuthResult)result);
	}	
	
	/**
	 * 显示结果
	 */
	protected void showResult(AuthResult result) {
		String resultMessage = "";
		CPGlobaInfo.responseXml = null;
		String des = "";
		if (result == null) {
			des = "网络链接超时";
			// The dialog is skipped while the activity is finishing, so none is attached to a
			// closing window.
			if (!activity.isFinishing()) {
				Utils.showResultDialog(activity, "9901", des, null);
			}
		}else {
			if (result.getRespCode() == null || result.getRespCode().equals("")) {
				if (ServerConfig.errorCode == null || ServerConfig.errorCode.equals("")) {
					des = "报文解析失败";
					if (!activity.isFinishing()) {
						Utils.showResultDialog(activity, "9903", des, null);
					}
				}else {
					// The stored ServerConfig code and message are passed to the dialog as they
					// are.
					des = ServerConfig.errorMsg;
					if (!activity.isFinishing()) {
						Utils.showResultDialog(activity, ServerConfig.errorCode, des, null);
					}
				}
			} else {
				// Only "0000" is success; any other code shows a dialog with the server's code and
				// a fixed prefix joined to the server's description.
				if (result.getRespCode().equals("0000")) {
					resultMessage = "请注意查收短信";
					Toast.makeText(activity, resultMessage, Toast.LENGTH_SHORT).show();
				}else { 
					resultMessage = "获取短信验证码失败，"+result.getRespDesc();
					des = resultMessage;
					Utils.showResultDialog(activity, result.getRespCode(), des, null);
				}
			}
		}
	}
}
