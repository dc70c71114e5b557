/*
 * Sends a dynamic SMS-code check to the server on a background thread and, when the server accepts
 * it, starts the authentication step. The constructor builds and signs the request XML.
 * doInBackground posts the request and waits for the reply to appear in the shared
 * CPGlobaInfo.responseXml. onPostExecute passes the parsed result to handleResult, which shows a
 * dialog or launches AuthTask. Because the reply passes through static fields, two such tasks
 * running together would read the same reply slot.
 */
package com.valbedor.authplugin.other;

import android.app.Activity;
import android.os.AsyncTask;

import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.StringReader;

/**
 * 短信验证
 * 
 */
public class CheckSmsTask extends AsyncTask {
	Activity activity;
	String requestXml = "";
	String signedXml = "";
	private String encryptedPin;
	private AuthFields userInfo;

	public CheckSmsTask(Activity activity, String smsCode, AuthFields userInfo, String encryptedPin) {
		this.activity = activity;
		this.userInfo = userInfo;
		this.encryptedPin = encryptedPin;
		// The mobile number and SMS code are XML-escaped; the header attributes come from
		// CPGlobaInfo unescaped.
		requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><CpPay application=\"CheckDynamicSms.Req\" version=\""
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
				+ "<appSysId>"
				+ CPGlobaInfo.appSysId
				+ "</appSysId>"
				+ "<mobile>"
				+ Utils.escapeXml(userInfo.getPhoneNo())
				+ "</mobile>"
				+ "<mobileMac>"
				+ Utils.escapeXml(smsCode)
				+ "</mobileMac>" +"</CpPay>";

		try {
			// 报文含手机号和验证码,不写入日志
			Log.debug("AsyncCheckSms urlcontent===>");
			// If signing throws, the trace is printed and signedXml keeps its empty default, which
			// is then what gets sent.
			signedXml = Utils.buildSignedParams(requestXml);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Blocks the worker thread while it polls responseXml every 300 ms. Since i may run from 0 to
	 * 300, the wait ends after 301 sleeps, about 90 seconds, and returns null on timeout.
	 */
	protected AuthResult requestSmsCheck(Integer... params) {
		ServerResponse s = Utils.createPayRequest(ServerConfig.serverUrl + "/cpServer",
				signedXml);

		// Both objects are published through CPGlobaInfo. If serverResponse turns null during the
		// wait, the method gives up at once and returns null.
		CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
		CPGlobaInfo.serverResponse = s;

		
		CPGlobaInfo.taskExecutor.submitTask(s);
		int i = 0;
        while(true)
        {
            if(CPGlobaInfo.responseXml == null)
            {
            	if(CPGlobaInfo.serverResponse == null)
                {
                	CPGlobaInfo.serverResponse = null;
                	return null;
                }
                
                try
                {
                	 if(i<=300 )
                	 {
                		 i++;
                		 Thread.sleep(300L); 
                	 }else
                	 {
                		 break;
                	 }
                }catch(InterruptedException interruptedexception)
                {
                	interruptedexception.printStackTrace();
                }
            }
            else
            {
                break;
            }
        }
        if(CPGlobaInfo.responseXml == null)
            return null;
		// A reply that fails parseAuthResponse yields a non-null AuthResult, so handleResult
		// reports it by response code rather than as a timeout.
		if(CPGlobaInfo.responseXml != null && !Utils.parseAuthResponse(CPGlobaInfo.responseXml)){
			CPGlobaInfo.responseXml = null;
			return new AuthResult(new ParseContext());
		}

		AuthXmlParser parser = new AuthXmlParser();
		try {
			Log.debug("AsyncCheckSign 结果===>" + CPGlobaInfo.responseXml);
			parser.parse(new StringReader(CPGlobaInfo.responseXml));
		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure returns null, which handleResult shows as the same 9901 timeout
			// dialog.
			return null;
		}
		return parser.getResult();
	}

	protected void handleResult(AuthResult result) {
		// Cleared first so a stale reply can't end the next task's poll loop immediately.
		CPGlobaInfo.responseXml = null;
		if (result == null) {
			if (!activity.isFinishing()) {
				Utils.showResultDialog(activity, "9901", "网络链接超时", null);
			}
		} else {
			if (result.getRespCode() == null
					|| result.getRespCode().equals("")) {
				if (ServerConfig.errorCode != null
						&& !ServerConfig.errorCode.equals("")) {
					if (!activity.isFinishing()) {
						Utils.showResultDialog(activity, ServerConfig.errorCode,
								ServerConfig.errorMsg, null);
					}
				} else {
					if (!activity.isFinishing()) {
						Utils.showResultDialog(activity, "9903", "报文解析失败", null);
					}
				}
			} else {
				// On 0000 the encryptedPin from the constructor is passed to a new AuthTask with
				// the user's ID type, ID number, name and phone; the remaining arguments are empty
				// strings.
				if (result.getRespCode().equals("0000")) {
					
					new AuthTask(activity, userInfo.getIdType(), userInfo.getIdNo(),
							userInfo.getName(), encryptedPin, "", "",
							userInfo.getPhoneNo(), "",	"").execute();
					
				}else{
					Utils.showResultDialog(activity,  result.getRespCode(), "短信验证失败，"+result.getRespDesc() ,null);
				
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
		return requestSmsCheck();

	}

}
