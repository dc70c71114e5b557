/*
 * Asks the server to verify the merchant's token and signature, then starts the authentication
 * flow based on the reply. The constructor builds and signs the VerifySign request. doInBackground
 * posts it, polls the shared CPGlobaInfo.responseXml, and parses the reply into an AuthResult plus
 * a CardInfo kept in the static bankInfo. On success, a preset CPGlobaInfo.cardNo leads to the
 * debit-card screen, or in resultFlag mode to rebuilding the existing DebitCardAuth view. With no
 * card number, the task opens InputBankCard.
 */
package com.valbedor.authplugin.other;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.valbedor.authplugin.activity.DebitCardAuth;
import com.valbedor.authplugin.activity.InputBankCard;
import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.StringReader;

/**
 * 报文验签任务
 */
public class SignCheckTask extends AsyncTask<Integer, Integer, AuthResult> {

	String requestXml = "";
	String encryptedRequest = "";
	Activity activity;
	/**
	 * Static, so the last parsed card info stays readable after the task ends. It is replaced only
	 * when parsing succeeds.
	 */
	public static CardInfo bankInfo;

	/**
	 * 构造函数
	 */
	public SignCheckTask(Activity context) {
		activity = context;
		requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<CpPay application=\"VerifySign.Req\" version=\""
				+ CPGlobaInfo.version + "\" pluginVersion=\""
				+ CPGlobaInfo.pluginVersion + "\" terminalModel=\""
				+ CPGlobaInfo.terminalModel + "\" terminalOs=\""
				+ CPGlobaInfo.terminalOs + "\" pluginSerialNo=\""
				+ CPGlobaInfo.pluginSerialNo + "\" terminalPhysicalNo=\""
				+ CPGlobaInfo.terminalPhysicalNo + "\">" + "<appSysId>"
				+ CPGlobaInfo.appSysId + "</appSysId><cpToken>"
				+ CPGlobaInfo.cpToken
				+ "</cpToken><sign>" + CPGlobaInfo.sign
				+ "</sign></CpPay>";
		try {
			// 报文含cpToken和签名,不写入日志
			Log.debug("AsyncCheckSign urlcontent===>");
			// A signing failure leaves encryptedRequest empty, and that empty body is still
			// posted.
			encryptedRequest = Utils.buildSignedParams(requestXml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 校验商户信息
	 * @param values
	 * @return 验签结果
	 */
	@Override
	protected AuthResult doInBackground(Integer... values) {
		ServerResponse response = Utils.createPayRequest(ServerConfig.serverUrl + "/cpServer", encryptedRequest);
		CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
		CPGlobaInfo.serverResponse = response;
		CPGlobaInfo.taskExecutor.submitTask(response);
		int counter = 0;
		// Same polling as the card query but with a limit of 300: 301 sleeps of 300 ms, about 90.3
		// s, before giving up.
		while (CPGlobaInfo.responseXml == null) {
			// A cleared CPGlobaInfo.serverResponse stops the wait with a null result.
			if (CPGlobaInfo.serverResponse == null) {
				CPGlobaInfo.serverResponse = null;
				return null;
			}
			try {
				if (counter <= 300) {
					counter++;
					Thread.sleep(300);
				} else {
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (CPGlobaInfo.responseXml == null) {
			return null;
		}
		// A reply rejected by Utils.parseAuthResponse is dropped and replaced by a fresh
		// AuthResult instead of being parsed.
		if (CPGlobaInfo.responseXml != null
				&& !Utils.parseAuthResponse(CPGlobaInfo.responseXml)) {
			CPGlobaInfo.responseXml = null;
			return new AuthResult(new ParseContext());
		}
		AuthXmlParser pullParser = new AuthXmlParser();
		try {
			pullParser.setParseMode(8);
			Log.debug("AsyncCheckSign 结果===>"
					+ CPGlobaInfo.responseXml);
			pullParser.parse(new StringReader(CPGlobaInfo.responseXml));
			bankInfo = pullParser.getCardInfo();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return pullParser.getResult();
	}

	/**
	 * 报文验签结果处理
	 * 
	 * @param result 商户和app端报文验签的结果信息
	 */
	@Override
	protected void onPostExecute(AuthResult result) {
		// Cleared so a later task's poll loop does not pick up this reply.
		CPGlobaInfo.responseXml = null;
		if (result == null) {
			if (!activity.isFinishing()) {
				if (Utils.resultFlag) {
					Utils.finishWithResult(activity, "9901", "网络链接超时", null);
				} else {
					Utils.showResultDialog(activity, "9901",
							"网络链接超时", null);
				}
			}
		} else {
			if (result.getRespCode() != null && !result.getRespCode().equals("")) {
				if (result.getRespCode().equals("0000")) {
					// 商户验签成功
					if (CPGlobaInfo.cardNo != null
							&& !CPGlobaInfo.cardNo.equals("")) {
						// 绑定卡号
						CPGlobaInfo.inputCardMode = false;
						CPGlobaInfo.dcType = bankInfo
								.getPanType();
						StringBuilder bankType = new StringBuilder();
						bankType.append(bankInfo.getPanBankName());
						// In resultFlag mode, anything but pan type 0 finishes with 9906. Without
						// resultFlag, types 0 and 1 each get their own suffix.
						if (Utils.resultFlag) {
							if ("0".equals(bankInfo.getPanType())) {
								bankType.append(" 储蓄卡");
							} else {
								Utils.finishWithResult(activity,
										"9906",
										"不支持认证的银行卡类型", null);
							}
						} else {
							if ("0".equals(bankInfo.getPanType())) {
								bankType.append("借记卡");
							} else if ("1".equals(bankInfo.getPanType())) {
								bankType.append("贷记卡");
							}
						}
						CPGlobaInfo.cardTypeName = bankType
								.toString();
						if (!Utils.resultFlag) {
							Intent intent = new Intent(activity,
									DebitCardAuth.class);
							activity.startActivity(intent);
							activity.finish();
						} else if (!activity.isFinishing()) {
							// SDK模式：验签通过后显示认证界面
							DebitCardAuth.instance.progressDialog.dismiss();
							DebitCardAuth.instance.initView();
						}
					} else {
						// 新卡号认证
						CPGlobaInfo.inputCardMode = true;
						Intent intent = new Intent(activity,
								InputBankCard.class);
						activity.startActivity(intent);
						activity.finish();
					}
				} else {
					// 商户验签失败
					if (Utils.resultFlag) {
						Utils.finishWithResult(
								activity,
								result.getRespCode(),
								"商户验签失败，"
										+ result.getRespDesc(),
								null);
					} else {
						Utils.showResultDialog(
								activity,
								result.getRespCode(),
								"商户验签失败，"
										+ result.getRespDesc(),
								null);
					}
				}
			} else if (ServerConfig.errorCode != null
					&& !ServerConfig.errorCode.equals("")) {
				// 提示已有的错误码和错误信息
				if (!activity.isFinishing()) {
					if (Utils.resultFlag) {
						Utils.finishWithResult(activity,
								ServerConfig.errorCode,
								ServerConfig.errorMsg, null);
					} else {
						Utils.showResultDialog(activity,
								ServerConfig.errorCode,
								ServerConfig.errorMsg, null);
					}
				}
			} else {
				// 报文解析失败
				if (!activity.isFinishing()) {
					if (Utils.resultFlag) {
						Utils.finishWithResult(
								activity,
								"9903",
								"报文解析失败",
								null);
					} else {
						Utils.showResultDialog(
								activity,
								"9903",
								"报文解析失败",
								null);
					}
				}
			}
		}
	}
}
