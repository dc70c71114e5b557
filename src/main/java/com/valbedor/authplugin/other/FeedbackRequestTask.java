/*
 * Background task that builds a GetFeedback request XML from global client info and user-entered
 * fields, signs it, and submits it to the server's /cpServer endpoint. The request runs through a
 * TaskExecutor stored in CPGlobaInfo, and the worker thread polls the shared
 * CPGlobaInfo.responseXml until a reply arrives, the request is cancelled or about a minute
 * passes. The reply is validated, parsed into an AuthResult and reported on the UI thread as a
 * toast, with a modal progress dialog covering the wait and the activity finished on success.
 */
package com.valbedor.authplugin.other;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.StringReader;

public class FeedbackRequestTask extends AsyncTask{
	String requestXml = "";
	String encodedRequest = "";
	ProgressDialog progressDialog ;
	Activity activity ;
	public FeedbackRequestTask(Activity activity ,String comments,String idType,
	        String idNo,String realName,String mobileNumber) {
		this.activity = activity;
		// Comments go through Utils.escapeXml while the other user fields are XML-escaped here; a
		// null field is written as the text "null".
		requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
			+"<CpPay application=\"GetFeedback.Req\" version=\""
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
			+ "<merchantId>"
			+ CPGlobaInfo.appSysId
			+ "</merchantId>"
			+ "<merchantOrderId>"
			+ CPGlobaInfo.merchantOrderId
			+ "</merchantOrderId>"
			+ "<comments>"
			+ Utils.escapeXml(comments)
			+ "</comments>"
			+ "<idType>"
			+ escapeXml(idType)
			+ "</idType>"
			+ "<idNo>"
			+ escapeXml(idNo)
	        + "</idNo>"
	        + "<realName>"
	        + escapeXml(realName)
	        + "</realName>"
	        + "<mobileNumber>"
	        +escapeXml(mobileNumber)
	        +"</mobileNumber>"
	        +"</CpPay>";
		try{
			// If signing throws, the stack trace is printed and encodedRequest stays the empty
			// string, which sendRequest still submits.
			encodedRequest = Utils.buildSignedParams(requestXml);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Escapes the five XML special characters, so "a<b" becomes "a&lt;b"; null passes through as
	 * null.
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
        // Runs on the worker thread; the returned AuthResult or null is handed to onPostExecute.
        return sendRequest();
    }

	protected void onPreExecute(){
		// The non-cancelable dialog keeps the user waiting until showResult dismisses it.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("联网中,请稍后...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Returns null on cancel, timeout or parse failure, an empty AuthResult on an invalid
	 * reply, else the parsed response.
	 */
	protected AuthResult sendRequest(Integer... params) {
		String url = ServerConfig.serverUrl + "/cpServer";
		ServerResponse task = Utils.createPayRequest(url, encodedRequest);
		// Replaces any executor and pending request held in CPGlobaInfo with this task's own.
		CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
		CPGlobaInfo.serverResponse = task;
		CPGlobaInfo.taskExecutor.submitTask(task);
		int i = 0;
		// Polls every 300 ms; the counter reaches 201 before the break, so the wait gives up after
		// 201 × 300 ms, about 60 s. An interrupt is only logged and polling continues.
		while (CPGlobaInfo.responseXml == null) {
			// Another component clearing CPGlobaInfo.serverResponse signals cancellation, which ends the wait
			// with no result.
			if (CPGlobaInfo.serverResponse == null) {
				CPGlobaInfo.serverResponse = null;
				return null;
			}
			try {
				if (i > 200) {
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
			parser.setParseMode(6);
			// Any parse exception yields null, which showResult reports as a network timeout.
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
		String des = "";
		// Clears the shared reply so the next request's wait loop starts fresh.
		CPGlobaInfo.responseXml = null;
		progressDialog.dismiss();
		if (result == null) {
			des = "网络连接超时,请重试";
			Toast.makeText(activity, des, Toast.LENGTH_SHORT).show();
		}else {
			// An empty code means the parse produced no result; a stored ServerConfig error takes
			// priority over the generic message and is reset afterward.
			if (result.getRespCode() == null || result.getRespCode().equals("")) {
				if (ServerConfig.errorCode == null || ServerConfig.errorCode.equals("")) {
					des = "报文解析失败,请重试";
					Toast.makeText(activity, des, Toast.LENGTH_SHORT).show();
				}else {
					des = ServerConfig.errorMsg+",请重试";
					Toast.makeText(activity, des, Toast.LENGTH_SHORT).show();
				}
				ServerConfig.errorCode="";
				ServerConfig.errorMsg="";
			} else {
				// Only "0000" counts as success and closes the activity; any other code shows a
				// failure toast and leaves the form open for another try.
				if (result.getRespCode().equals("0000")) {
					String resultMessage = "意见提交成功";
					Toast.makeText(activity, resultMessage, Toast.LENGTH_SHORT).show();
					activity.finish();
				}else {
					String resultMessage = "意见提交失败，请重试";
					Toast.makeText(activity, resultMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
