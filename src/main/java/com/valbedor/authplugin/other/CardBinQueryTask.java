/*
 * Sends a card-information request for one card number and routes the user based on the reply. The
 * constructor builds the XML request from CPGlobaInfo fields and signs it. doInBackground posts
 * it, hands the ServerResponse to a new TaskExecutor, and polls the shared CPGlobaInfo.responseXml
 * until it is set. The reply is then parsed into an AuthResult and a CardInfo. On success,
 * onPostExecute stores the card type and name in CPGlobaInfo and opens DebitCardAuth; otherwise it
 * finishes with an error or shows one, with Utils.resultFlag choosing between the two.
 */
package com.valbedor.authplugin.other;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.valbedor.authplugin.activity.DebitCardAuth;
import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.StringReader;

/**
 * 银行卡标识查询任务
 */
public class CardBinQueryTask extends
		AsyncTask<Integer, Integer, AuthResult> {

	String requestXml = "";
	String encryptedRequest = "";
	Activity activity;


	/**
 	* 构造银行卡信息查询报文
 	* @param pan 银行卡号
 	*/
	public CardBinQueryTask(Activity context, String pan) {
		activity = context;
		// 拼装报文
		requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<CpPay application=\"CheckCardInfo.Req\" version=\""
				+ CPGlobaInfo.version + "\" pluginVersion=\""
				+ CPGlobaInfo.pluginVersion + "\" terminalModel=\""
				+ CPGlobaInfo.terminalModel + "\" terminalOs=\""
				+ CPGlobaInfo.terminalOs + "\" pluginSerialNo=\""
				+ CPGlobaInfo.pluginSerialNo + "\" terminalPhysicalNo=\""
				+ CPGlobaInfo.terminalPhysicalNo + "\">" + "<appSysId>"
				+ CPGlobaInfo.appSysId + "</appSysId><pan>" + pan
				+ "</pan></CpPay>";
		// 报文含卡号,不写入日志
		Log.debug("AsyncCardBin GetCardInfo------->");
		try {
			// If signing throws, encryptedRequest stays empty, and doInBackground still posts that
			// empty string.
			encryptedRequest = Utils.buildSignedParams(requestXml);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 执行后台银行卡查询
	 * 
	 * @return 对银行卡查询结果的报文进行解析,把XML转化为对象
	 */
	@Override
	protected AuthResult doInBackground(Integer... values) {
		// taskExecutor and serverResponse are static fields in CPGlobaInfo, so starting another
		// such task replaces the state this one is polling.
		ServerResponse response = Utils.createPayRequest(ServerConfig.serverUrl + "/cpServer", encryptedRequest);
		CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
		CPGlobaInfo.serverResponse = response;
		CPGlobaInfo.taskExecutor.submitTask(response);
		int counter = 0;
		// Polls every 300 ms. counter is incremented before each sleep while it is at most 200, so
		// the loop gives up after 201 sleeps, about 60.3 s. An interrupted sleep still counts.
		while (CPGlobaInfo.responseXml == null) {
			// Clearing CPGlobaInfo.serverResponse aborts the wait with a null result, which is
			// shown as a timeout.
			if (CPGlobaInfo.serverResponse == null) {
				CPGlobaInfo.serverResponse = null;
				return null;
			}
			try {
				if (counter <= 200) {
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
		// A reply that Utils.parseAuthResponse rejects is cleared and turned into a fresh
		// AuthResult built from a new ParseContext, instead of being parsed.
		if (CPGlobaInfo.responseXml != null
				&& !Utils.parseAuthResponse(CPGlobaInfo.responseXml)) {
			CPGlobaInfo.responseXml = null;
			return new AuthResult(new ParseContext());
		}
		AuthXmlParser pullParser = new AuthXmlParser();
		try {
			pullParser.setParseMode(6);
			Log.debug("AsyncCardBin 结果------>"
					+ CPGlobaInfo.responseXml);
			pullParser.parse(new StringReader(CPGlobaInfo.responseXml));
			// bankInfo is kept in a field because onPostExecute needs the card type and bank name.
			// It is only set when parsing gets this far.
			bankInfo = pullParser.getCardInfo();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return pullParser.getResult();
	}

	/**
	 * 处理银行卡认证结果
	 * 
	 * @param result 银行卡查询的结果信息
	 */
	@Override
	protected void onPostExecute(AuthResult result) {
		// Cleared first so the next task's poll loop waits for a new reply instead of reading this
		// one.
		CPGlobaInfo.responseXml = null;
		// Same condition as onPreExecute, so the dialog is dismissed only when it was created.
		if (!Utils.resultFlag && CPGlobaInfo.inputCardMode) {
			// 释放滚动spinner
			progressDialog.dismiss();
		}
		if (result == null) {
			if (!activity.isFinishing()) {
				if (Utils.resultFlag) {
					Utils.finishWithResult(activity, "9901", "网络链接超时", null);
				} else {
					Utils.showResultDialog(activity, "9901",
							"网络连接超时", null);
				}
			}

		} else {

			if (result.getRespCode() != null && !result.getRespCode().equals("")) {
				if (result.getRespCode().equals("0000")) {
					// 认证成功,设置初始化的界面卡类型
					CPGlobaInfo.dcType = bankInfo
							.getPanType();
					Log.info("0000 ---> "
							+ CPGlobaInfo.dcType);
					StringBuilder bankType = new StringBuilder();
					bankType.append(bankInfo.getPanBankName());
					// With resultFlag set, only pan type 0 is accepted; any other type ends the
					// activity with 9906, though cardTypeName below is still stored. Without
					// resultFlag, types 0 and 1 each get a suffix, and other types keep just the
					// bank name.
					if (Utils.resultFlag) {
						if ("0".equals(bankInfo.getPanType())) {
							bankType.append(" 储蓄卡");
						} else {
							Utils.finishWithResult(
									activity,
									"9906",
									"不支持认证的银行卡类型",
									null);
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
					}
				} else {
					if (Utils.resultFlag) {
						Utils.finishWithResult(
								activity,
								result.getRespCode(),
								"银行卡校验失败，"
										+ result.getRespDesc(),
								null);
					} else {
						if (CPGlobaInfo.inputCardMode) {
							Utils.showCallbackDialog(
									activity,
									result.getRespCode(),
									"银行卡校验失败，"
											+ result.getRespDesc(),
									null);
						} else {
							Utils.showResultDialog(
									activity,
									result.getRespCode(),
									"银行卡校验失败，"
											+ result.getRespDesc(),
									null);
						}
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
						if (CPGlobaInfo.inputCardMode) {
							Utils.showCallbackDialog(activity,
									ServerConfig.errorCode,
									ServerConfig.errorMsg, null);
						} else {
							Utils.showResultDialog(activity,
									ServerConfig.errorCode,
									ServerConfig.errorMsg, null);
						}
					}
				}
			} else {
				// 报文解析失败
				if (!activity.isFinishing()) {
					if (Utils.resultFlag) {
						Utils.finishWithResult(activity, "9903", "报文解析失败", null);
					} else {
						Utils.showResultDialog(activity, "9903", "报文解析失败", null);
					}
				}
			}

			// In resultFlag mode, the static DebitCardAuth.instance is read for every non-null
			// result. Any running SMS countdown is cancelled and the view is rebuilt.
			if (Utils.resultFlag) {
				Log.info("Utils.SAMPLE_CUST ---> "
						+ DebitCardAuth.instance
								.smsCountdown
						+ "---"
						+ DebitCardAuth.instance);
				if (DebitCardAuth.instance.smsCountdown != null) {
					Log.info("dismiss ---> ");
					DebitCardAuth.instance.smsCountdown
							.cancel();
					DebitCardAuth.instance.initView();
				}

			}
		}
	}

 	// 银行卡认证的结果信息
	CardInfo bankInfo;
	
	/**
	 * Created only in onPreExecute when resultFlag is off and inputCardMode is on; otherwise it
	 * stays null.
	 */
	ProgressDialog progressDialog;

	/**
	 * 显示进度对话框
	 */
	@Override
	protected void onPreExecute() {
		if (!Utils.resultFlag && CPGlobaInfo.inputCardMode) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("正在验证银行卡信息,请稍后...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

}
