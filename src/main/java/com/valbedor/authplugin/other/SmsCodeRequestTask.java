package com.valbedor.authplugin.other;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.StringReader;

/**
 * Requests an SMS verification code for one mobile number, using the same polling scheme as
 * FeedbackRequestTask.
 */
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
			encodedRequest = Utils.encodeRequest(requestXml);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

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
        // Only works when execute is called with no arguments or Integer arguments.
        return sendRequest((Integer[])params);
    }

	protected ResponseResult sendRequest(Integer... params) {
		String url = HttpConfig.serverUrl + "/cpServer";
		PostRequestTask task = Utils.createPostRequest(url, encodedRequest);
		CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
		CPGlobaInfo.currentRequest = task;
		CPGlobaInfo.taskExecutor.execute(task);
		int i = 0;
		while (CPGlobaInfo.responseXml == null) {
			// A cleared currentRequest means cancellation and ends the wait with null.
			if (CPGlobaInfo.currentRequest == null) {
				CPGlobaInfo.currentRequest = null;
				return null;
			}
			try {
				// Polls every 300 ms; the limit of 300 waits about 90 seconds.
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
		} else if (CPGlobaInfo.responseXml != null && !Utils.isValidResponse(CPGlobaInfo.responseXml)) {
			// Clears the shared slot so a stale reply is not read by the next request.
			CPGlobaInfo.responseXml = null;
			return new ResponseResult(new EmptyResponse());
		}
		XmlResponseParser parser = new XmlResponseParser();
		try {
			// Mode 2 is used for the SMS reply.
			parser.setParseMode(2);
			parser.parse(new StringReader(CPGlobaInfo.responseXml));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return parser.getResponse();
    }
	
	
	@Override
	protected void onPostExecute(Object result) {
		showResult((ResponseResult)result);
	}	
	
	/**
	 * 显示结果
	 */
	protected void showResult(ResponseResult result) {
		String resultMessage = "";
		// Clears the shared reply before reporting so the next request starts clean.
		CPGlobaInfo.responseXml = null;
		String des = "";
		if (result == null) {
			des = "网络链接超时";
			// Skips the dialog when the activity is closing, since a dialog cannot be shown on a
			// finishing window.
			if (!activity.isFinishing()) {
				Utils.showErrorDialog(activity, "9901", des, null);
			}
		}else {
			if (result.getCode() == null || result.getCode().equals("")) {
				if (HttpConfig.errorCode == null || HttpConfig.errorCode.equals("")) {
					des = "报文解析失败";
					if (!activity.isFinishing()) {
						Utils.showErrorDialog(activity, "9903", des, null);
					}
				}else {
					des = HttpConfig.errorMessage;
					if (!activity.isFinishing()) {
						Utils.showErrorDialog(activity, HttpConfig.errorCode, des, null);
					}
				}
			} else {
				if (result.getCode().equals("0000")) {
					resultMessage = "请注意查收短信";
					Toast.makeText(activity, resultMessage, Toast.LENGTH_SHORT).show();
				}else { 
					resultMessage = "获取短信验证码失败，"+result.getMessage();
					des = resultMessage;
					// This path shows the dialog without checking isFinishing.
					Utils.showErrorDialog(activity, result.getCode(), des, null);
				}
			}
		}
	}
}
