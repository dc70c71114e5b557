/*
 * Submits user feedback and identity details to the server in the background while a
 * non-cancelable progress dialog covers the screen. The constructor builds and signs the XML,
 * doInBackground sends it and polls the shared CPGlobaInfo.responseXml, and handleResult reports
 * on the UI thread. Results appear as Toasts, and only a 0000 response closes the activity.
 */
package com.valbedor.authplugin.other;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.StringReader;

public class FeedbackTask extends AsyncTask {

	Activity activity;
	String requestXml = "";
	String signedXml = "";
	/**
	 * Created in onPreExecute and dismissed in handleResult, so it is null until the task is
	 * executed.
	 */
	ProgressDialog progressDialog;

	public FeedbackTask(Activity activity, String comments, String idType,
			String idNo, String realName, String mobileNumber) {
		this.activity = activity;
		// User-entered fields are escaped; merchantId and merchantOrderId come straight from
		// CPGlobaInfo.
		requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><CpPay application=\"GetFeedback.Req\" version=\""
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
				+ Utils.escapeXml(idType)
				+ "</idType>"
				+ "<idNo>"
				+ Utils.escapeXml(idNo)
				+ "</idNo>"
				+ "<realName>"
				+ Utils.escapeXml(realName)
				+ "</realName>"
				+ "<mobileNumber>" + Utils.escapeXml(mobileNumber) + "</mobileNumber>"
				+ "</CpPay>";

		try {
			signedXml = Utils.buildSignedParams(requestXml);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected AuthResult requestFeedback(Integer... params) {
		ServerResponse s = Utils.createPayRequest(ServerConfig.serverUrl + "/cpServer",
				signedXml);
		CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
		CPGlobaInfo.serverResponse = s;
		CPGlobaInfo.taskExecutor.submitTask(s);

		// The reply is checked before each sleep. With i allowed up to 200, at most 201 sleeps of
		// 300 ms, about 60 seconds, pass before the loop gives up.
		int i = 0;
		while (true){
            if(CPGlobaInfo.responseXml == null)
            {
            	 if(CPGlobaInfo.serverResponse == null)
                 {
                     	CPGlobaInfo.serverResponse = null;
                     	return null;
                 }
            }else{
            	break;
            }
            try
            {
               if(i<=200)
               {
                   i++;
                   Thread.sleep(300L); 
               }else{
                   break;
               }
            }catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
      }

		if (CPGlobaInfo.responseXml == null) {
			return null;

		} else {
			if (CPGlobaInfo.responseXml != null) {
				// A rejected reply returns an AuthResult rather than null, so it is reported
				// through the response-code branch, not as a connection timeout.
				if (!Utils.parseAuthResponse(CPGlobaInfo.responseXml)) {
					CPGlobaInfo.responseXml = null;
					return new AuthResult(new ParseContext());
				}
			}
		}

		AuthXmlParser parser = new AuthXmlParser();
		try {
			parser.setParseMode(6);
			parser.parse(new StringReader(CPGlobaInfo.responseXml));
		} catch (Exception e) {
			e.printStackTrace();
			// A parse exception returns null, which is shown as the timeout Toast.
			return null;
		}

		return parser.getResult();

	}

	protected void handleResult(AuthResult result) {
		// Clearing responseXml first keeps a stale reply from satisfying the next request's poll
		// loop.
		CPGlobaInfo.responseXml = null;
        progressDialog.dismiss();
		if (result == null) {
			Toast.makeText(activity, "网络连接超时,请重试", Toast.LENGTH_SHORT).show();
		} else {
			if (result.getRespCode() == null || result.getRespCode().equals("")) {

				if (ServerConfig.errorCode != null
						&& !ServerConfig.errorCode.equals("")) {
					Toast.makeText(activity,
							ServerConfig.errorMsg + ",请重试", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(activity, "报文解析失败,请重试", Toast.LENGTH_SHORT)
							.show();
				}
				// The server error is reset after it is shown, so a later empty response code
				// falls back to the parse-failure Toast instead of repeating this error.
				ServerConfig.errorCode = "";
				ServerConfig.errorMsg = "";
			} else {
				// Success finishes the activity; any other code leaves it open.
				if (result.getRespCode().equals("0000")) {
					Toast.makeText(activity, "意见提交成功", Toast.LENGTH_SHORT).show();
					activity.finish();
				} else {
				    Toast.makeText(activity, "意见提交失败，请重试", Toast.LENGTH_SHORT).show();
				}

			}

		}

	}

	@Override
	protected void onPreExecute() {

		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("联网中,请稍后...");
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((AuthResult) result);
	}

	@Override
	protected Object doInBackground(Object... params) {

		return requestFeedback();
	}

}
