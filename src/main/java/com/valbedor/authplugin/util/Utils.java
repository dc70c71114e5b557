/*
 * Static helpers for a card-payment and authorization flow. They build an encrypted request
 * envelope, decode the server's reply, keep key configuration in SharedPreferences, show result
 * dialogs and format card numbers. State is shared through static fields here and in CPGlobaInfo.
 * loadAuthConfig must fill CPGlobaInfo.publicKey before buildSignedParams runs, and
 * buildSignedParams stores the per-request key in randomKey, which parseAuthResponse later uses to
 * decrypt a success reply. finishWithResult writes payResult, which getPayResult hands back to the
 * caller.
 */
package com.valbedor.authplugin.util;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valbedor.authplugin.other.Base64Codec;
import com.valbedor.authplugin.other.ExitOnClickListener;
import com.valbedor.authplugin.other.FinishClickListener;
import com.valbedor.authplugin.other.FinishOnClickListener;
import com.valbedor.authplugin.other.AuthValueHolder;
import com.valbedor.authplugin.other.ServerConfig;
import com.valbedor.authplugin.other.LoadingDialog2;
import com.valbedor.authplugin.other.KeyHolder;
import com.valbedor.authplugin.other.Log;
import com.valbedor.authplugin.other.ResponseClickListener;
import com.valbedor.authplugin.other.RsaEncryptor;
import com.valbedor.authplugin.other.ServerResponse;
import com.valbedor.authplugin.other.Sha1Digest;
import com.valbedor.authplugin.other.TripleDesUtil;
import com.valbedor.authplugin.other.AuthXmlParser;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class Utils {
	
	/**
     * 是否是生产版
     * true使用生产密钥(ProAuthValue)，false使用测试密钥(TestAuthValue)
     * */
	public static boolean useProduction = true;

	public static boolean resultFlag = false;

	/**
	 * Holds the app's generated resource class name in the form set by setPackageName (with ".R"
	 * appended), and is what getResourceId is given when looking up strings.
	 */
	public static String packageName = "";

	/**
	 * XML fragment built by finishWithResult and returned by getPayResult; it stays empty until a
	 * flow finishes.
	 */
	public static String payResult = "";

	public static String respSign = "";

	/** 当前活动窗口标识 */
	public static String activityTag = "";

	/**
	 * Time in milliseconds of the last click that isRapidRepeat accepted; zero means no click has
	 * been accepted yet.
	 */
	private static long lastClickTime = 0;

	/** 支付结果接口 **/
	public static OnValbeDorResultCallBack callBack;
	
	public static boolean isEnabled = true;

	/** 本地保存的授权配置的加解密密钥(base64) */
	public static String encodeKey = "aYJpfmV+ZX9ogmiIZXxleWV9ZYJlfmV8ZX5lgWV+ZX9ogWiDaIFpfmiGaXxpeWh6";

	/**
	 * Both button labels are looked up by reflection through getResourceId, so setPackageName must
	 * be called first or the ids come back as -1. The negative button has no listener, so it only
	 * dismisses the dialog.
	 */
	public static void showExitConfirm(final Activity context) {
		Builder builder = new Builder(context);
		builder.setTitle("提示");
		builder.setCancelable(false);
		builder.setMessage("确定要退出吗？");
		builder.setPositiveButton(getResourceId(Utils.packageName, "string", "cp_ok"), new ExitOnClickListener(context));
		builder.setNegativeButton(getResourceId(Utils.packageName, "string", "cp_cancel"), null);
		builder.show();
	}
	
	/**
	 * The activity is finished before the result is recorded. A non-empty serverDesc takes
	 * precedence over respDesc. For example, respCode "0000", respDesc "OK" and serverDesc "" give
	 * "<respCode>0000</respCode><respDesc>OK</respDesc>". Values are inserted without XML
	 * escaping.
	 */
	public static void finishWithResult(final Activity context, final String respCode, final String respDesc, final String serverDesc) {
		context.finish();
		payResult = "<respCode>" + respCode + "</respCode>";
		if (null != serverDesc && !serverDesc.equals(""))
			payResult += "<respDesc>" + serverDesc + "</respDesc>";
		else
			payResult += "<respDesc>" + respDesc + "</respDesc>";
	}

	public static void showResultDialog(final Activity context, final String respCode, final String respDesc, final String serverDesc) {
		Builder builder = new Builder(context);
		builder.setTitle("提示");
		builder.setCancelable(false);
		builder.setMessage(respDesc);
		// The dialog shows respDesc, but the listener receives both descriptions, with serverDesc
		// passed before respDesc. Because the dialog is non-cancelable, this button is the only
		// way to close it.
		builder.setPositiveButton("确定", new FinishOnClickListener(context, respCode, serverDesc, respDesc));
		builder.show();
	}

	public static void showCallbackDialog(final Activity context,final String respCode, final String respDesc, final String serverDesc) {
		Builder builder = new Builder(context);
		builder.setTitle("提示");
		builder.setCancelable(false);
		builder.setMessage(respDesc);
		// Unlike showResultDialog, this listener is not given the activity, so closing the dialog
		// does not finish it through this listener.
		builder.setPositiveButton("确定", new ResponseClickListener(respCode, serverDesc, respDesc));
		builder.show();
	}

	public static void showMessageDialog(final Activity context, final String serverDesc) {
		Builder builder = new Builder(context);
		builder.setTitle("提示");
		builder.setCancelable(false);
		builder.setMessage(serverDesc);
		builder.setPositiveButton("确定", new FinishClickListener(context));
		builder.show();
	}

	public static String getPayResult() {
		return payResult;
	}

	/**
	 * These getters read the card and identity fields directly from CPGlobaInfo.
	 */
	public static String getCardNo() {
		return CPGlobaInfo.cardNo;
	}

	public static String getCerType() {
		return CPGlobaInfo.idType;
	}

	public static String getCerNo() {
		return CPGlobaInfo.idNo;
	}

	public static String getCerName() {
		return CPGlobaInfo.certName;
	}

	public static String getMobile() {
		return CPGlobaInfo.phoneNo;
	}

	public static String getRespSign() {
		return respSign;
	}

	public static void setPackageName(String packageName) {
		// For example, "com.example.app" becomes "com.example.app.R", and getResourceId then loads
		// "com.example.app.R$string".
		Utils.packageName = packageName + ".R";
	}

	/**
	 * Reads the int constant through reflection on the nested class packageName$type. Returns -1
	 * if any argument is null or if the lookup fails for any reason, such as a missing class or
	 * field. For a static field, the instance passed to get is ignored.
	 */
	public static int getResourceId(String packageName, String type, String name) {
		if (packageName == null || type == null || name == null)
			return -1;
		try {
			Class<?> clazz = Class.forName(packageName + "$" + type);
			return Integer.parseInt(clazz.getField(name).get(clazz.newInstance()).toString());
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static ServerResponse createPayRequest(String url, String body) {

		ServerResponse payRequest = null;
		// Only requestMode 0 produces a request; any other mode returns null.
		switch (CPGlobaInfo.requestMode) {
		case 0:
			payRequest = new ServerResponse(null, url, body);
			break;
		}
		return payRequest;
	}

	/**
	 * Builds 24 decimal digits, each taken modulo 10. Their 24 ASCII bytes serve as the 3DES key,
	 * which matches the 24-byte length of a triple-DES key.
	 */
	public static String randomDigits() {
		SecureRandom random = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 24; i++) {
			sb.append(Math.abs(random.nextInt()) % 10);
		}
		return sb.toString();
	}

	/**
	 * 进行公钥密文传输，返回以"|"分隔的四段：
	 * 全局请求报文的base64编码、
	 * 随机产生的3DES密钥（RSA公钥加密，base64编码）、
	 * requestXml的3DES加密结果（base64编码）、
	 * requestXml的SHA-1摘要（base64编码）
	 * */
	public static String buildSignedParams(String requestXml) {

		String params = null;// 原值
		String requestxml = null;

		// The first segment encodes CPGlobaInfo.requestXml, while the cipher and digest segments
		// use the requestXml argument.
		requestxml = CPGlobaInfo.requestXml;
		// A fresh key is created on each call and kept in randomKey for decrypting the reply.
		// Calling this again before that reply is parsed replaces the key.
		CPGlobaInfo.desKey = randomDigits();
		Utils.randomKey = CPGlobaInfo.desKey.getBytes();
		params = Utils.encodeBase64(requestxml) + "|"
				+ Utils.rsaEncryptToString(Utils.randomKey, CPGlobaInfo.publicKey.getBytes()) + "|"
				+ Utils.encryptToString(requestXml, Utils.randomKey) + "|" + Utils.digestString(requestXml);

		return params;
	}

	public static String encodeBase64(String value) {
		return Base64Codec.encodeToString(value.getBytes(), 0);
	}

	/**
	 * The key argument is the Base64 text of the public key, so it is decoded before use. Line
	 * breaks are then stripped from the Base64 output so the segment fits on the single
	 * "|"-separated line.
	 */
	public static String rsaEncryptToString(byte[] data, byte[] key) {
		byte[] encryptedData = null;
		try {
			encryptedData = RsaEncryptor.encryptWithPublicKey(data, Base64Codec.decode(key, 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String temp = Base64Codec.encodeToString(encryptedData, 0);
		String encrypted = "";
		for (int i = 0; i < temp.toCharArray().length; i++) {
			if (temp.charAt(i) == '\r' || temp.charAt(i) == '\n') {
				continue;
			} else {
				encrypted += temp.charAt(i);
			}
		}
		return encrypted;
	}

	public static String encryptToString(String data, byte[] key) {

		byte[] temp = null;
		String encryptStr = data;
		temp = encryptStr.getBytes();
		try {
			temp = TripleDesUtil.encrypt(temp, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		encryptStr = Base64Codec.encodeToString(temp, 0);
		return encryptStr;
	}

	/** 解密传入的认证报文：encryptToString的逆运算，密钥为encodeKey */
	public static String decrypt(String data) throws Exception {
		return new String(decryptBytes(Base64Codec.decode(data, 0), Base64Codec.decode(encodeKey, 0)), "UTF-8");
	}

	/**
	 * The SHA-1 digest is Base64-encoded with line breaks removed, which keeps the value on one
	 * line.
	 */
	public static String digestString(String value) {
		byte[] bytes = Sha1Digest.digest(value);
		String value64 = Base64Codec.encodeToString(bytes, 0);
		String result = Utils.stripLineBreaks(value64);
		return result;
	}

	/**
	 * Removes only CR and LF, one character at a time; spaces and tabs are kept.
	 */
	public static String stripLineBreaks(String data) {
		String nData = "";
		for (int i = 0; i < data.toCharArray().length; i++) {
			if (data.charAt(i) == '\r' || data.charAt(i) == '\n') {
				continue;
			} else {
				nData += data.charAt(i);
			}
		}
		return nData;
	}
	
	/**
	 * 获取到服务器响应数据
	 * 服务器响应数据
	 * 0|respCode|respDesc(base64)
	 * 1|encryptStr|checkValue
	 * */
	public static boolean parseAuthResponse(String response) {
		if (response == null)
			return false;
		// split drops trailing empty strings, so "1|abc|" yields two fields and is rejected by the
		// length check below.
		String[] data = response.split("\\|");
		if (data.length != 3)
			return false;
		// For example, "0|E01|<base64 text>" stores "E01" and the decoded message in ServerConfig,
		// clears responseXml and returns false. The check value in the third field of a "1" reply
		// is not examined here.
		if (data[0].equals("0")) {
			try {
				ServerConfig.errorMsg = new String(Base64Codec.decode(data[2], 0),"UTF-8");
				ServerConfig.errorCode = data[1];
				CPGlobaInfo.responseXml = null;
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else if (data[0].equals("1")) {
			try {
				// randomKey must still be the key from the buildSignedParams call that produced
				// this request.
				CPGlobaInfo.responseXml = new String(decryptBytes(Base64Codec.decode(data[1], 0), randomKey),"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/** 本次请求随机产生的3DES密钥 */
	public static byte[] randomKey;

	/**
	 * Returns null instead of throwing when decryption fails, so callers must be ready for a null
	 * result.
	 */
	public static byte[] decryptBytes(byte[] data, byte[] key) {
		byte[] decryptedData = null;
		try {
			decryptedData = TripleDesUtil.decrypt(data, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptedData;
	}

	/**
	 * 读取授权配置：首次从assets中的配置文件解析测试和生产授权值并用SharedPreferences保存，
	 * 再按当前环境解密对应的授权值，得到密钥信息
	 * */
	public static void loadAuthConfig(Context context) {
		String decryptedText = null;
		// The "isAuthExist" flag makes the bundled asset parse run only once. Later calls read the
		// stored values from preferences.
		if (!"true".equals(getPref(context, "config", "isAuthExist"))) {
			try {
				AssetManager asset = context.getResources().getAssets();
				InputStream input = asset.open("valbedor_auth_config.xml");
				DataInputStream in = new DataInputStream(input);

				byte[] inBytes = new byte[in.available()];
				in.read(inBytes);

				in.close();
				input.close();
				
				String result = new String(inBytes, "UTF-8");
				AuthXmlParser parser = new AuthXmlParser();
				try {
					parser.setParseMode(9);
					// Line breaks are stripped from the whole file before it is handed to the
					// parser.
					parser.parse(new StringReader(Utils.stripLineBreaks(result)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				AuthValueHolder authValueHolder = parser.getAuthValues();
				putPref(context, "config", "TestAuthValue", authValueHolder.getTestAuthValue());
				putPref(context, "config", "ProAuthValue", authValueHolder.getProAuthValue());
				putPref(context, "config", "isAuthExist", "true");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		String keyValue;
		if (useProduction)
			keyValue = getPref(context, "config", "ProAuthValue");
		else
			keyValue = getPref(context, "config", "TestAuthValue");

		Log.debug("keyValue: " + keyValue);
		try {
			// If decryptBytes returns null, building the String throws, and the catch block below
			// handles that like any other failure.
			decryptedText = decrypt(keyValue);
			AuthXmlParser parser = new AuthXmlParser();
			parser.setParseMode(4);
			parser.parse(new StringReader(decryptedText));
			KeyHolder keyHolder = parser.getKeys();
			CPGlobaInfo.keyName = keyHolder.getUmsPinPubKey();
			CPGlobaInfo.publicKey = keyHolder.getFrontPubKey();
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing "isAuthExist" makes the next call to this method re-read the asset file.
			clearPref(context, "config", "content");
			clearPref(context, "config", "isAuthExist");
			if ("true".equals(context))
				loadAuthConfig(context);
		}
	}

	/**
	 * commit() writes synchronously. MODE_PRIVATE restricts the file to this app.
	 */
	public static void putPref(Context context, String prefName, String key, String content) {
		SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putString(key, content).commit();
		}
	}
	
	/**
	 * Stores an empty string instead of removing the key, so getPref afterwards returns "",
	 * exactly as for a key that never existed.
	 */
	public static void clearPref(Context context, String prefName, String key) {
		SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putString(key, "").commit();
		}
	}

	/**
	 * Returns "" for a missing key, not null.
	 */
	public static String getPref(Context context, String prefName, String key) {
		SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		String preString = null;
		if (preferences != null) {
			preString = preferences.getString(key, "");
		}
		return preString;
	}
	
	/** 模拟密码键盘 */
	public static Dialog keyboardDialog;

	public static void showKeyboard(final Context context, final View v, final int viewId, final int maxLength, boolean showInput, final EditText editText, final Button otherButton, final String title, int theme, int layout) {

		// At most one keyboard dialog is held at a time. While keyboardDialog is non-null, this
		// method does nothing.
		if (keyboardDialog == null) {
			keyboardDialog = new LoadingDialog2(context, theme, layout, true, showInput, maxLength, v, viewId, editText, otherButton, title);
			keyboardDialog.setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
			keyboardDialog.show();
		}
	}
	
	/**
	 * Decodes CPGlobaInfo.authConfig and re-encrypts it with encodeKey, so that decrypt can
	 * reverse it. The result is stored under the current environment's key, the keys are reloaded,
	 * and the pending values are then cleared.
	 */
	public static void saveAuthConfig(Context context, String keyPairValue) {
		String privateKey = "";		
		byte[] privateKeyBytes = Base64Codec.decode(CPGlobaInfo.authConfig, 0);
		privateKey = new String(privateKeyBytes).trim();
		privateKey = encryptToString(privateKey, Base64Codec.decode(encodeKey, 0));

		if (useProduction) {
			clearPref(context, "config", "ProAuthValue");
			putPref(context, "config", "ProAuthValue", privateKey);
		} else {
			clearPref(context, "config", "TestAuthValue");
			putPref(context, "config", "TestAuthValue", privateKey);
		}
		
		loadAuthConfig(context);
		CPGlobaInfo.authConfig = null;
		CPGlobaInfo.authCheckValue = null;
	}
	
	/**
	 * Converts each byte into two lowercase hex digits, giving 32 characters, or null on failure.
	 * The & 0xf mask removes sign extension: byte 0xAB (-85) becomes 'a' then 'b'.
	 */
	public static String md5(String content) {
		String md5 = null;
        char[] charset = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        try {
        	MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(content.getBytes());
            byte[] md5Bytes = md.digest();
            char[] chars = new char[md5Bytes.length * 2];
            int index = 0;
            for(byte bite : md5Bytes){
                chars[index++] = charset[bite >>> 4 & 0xf];
                chars[index++] = charset[bite & 0xf];
            }
            md5 = new String(chars);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return md5;
	}
	
	public static String escapeXml(String xmlText) {
		String replaceAll = Utils.stripLineBreaks(xmlText).trim();
		// "&" is replaced before the other entities so the ampersands they introduce are not
		// escaped again. For example, a<b becomes a&lt;b.
		replaceAll = replaceAll.replace("\r","&amp;")
		.replace("\n","&amp;")
		.replace("&", "&amp;")
		.replace("\"", "&quot;")
		.replace("<", "&lt;")
		.replace(">","&gt;")
		.replace("'", "&apos;");
		return replaceAll;
	}
	
	/** 防止重复点击 */
	public static boolean isRapidRepeat() {
		long cur = System.currentTimeMillis();
		long diff = cur - Utils.lastClickTime;
		// A click within 1000 ms of the last accepted click is rejected and does not move
		// lastClickTime. A difference of zero or below counts as a new click.
		if (diff > 0 && diff < 1000)
			return true;
		Utils.lastClickTime = cur;
		return false;
	}
	
	/** 对卡号进行空格分割 */
	public static String formatCardNo(String cardNo) {
		StringBuffer sb = new StringBuffer();
		if (sb.length() > 0) {
			sb.delete(0, sb.length());
		}
		sb.append(cardNo);
		// Each insert lengthens the buffer, so positions 9, 14 and 19 already include the earlier
		// spaces. For example, "1234567890123456789" becomes "1234 5678 9012 3456 789". At most
		// four spaces are added.
		for (int i = 0; i < sb.length(); i++) {
			if (i == 4 || i == 9 || i == 14 || i == 19) {
				sb.insert(i, ' ');
			}
		}
		return sb.toString();
	}
	
	/** 对卡号显示进行脱敏处理 */
	public static String maskCardNo(String cardNo) {
			// Keeps the first and last four characters and masks the rest, for example
			// "1234567890123456" becomes "1234********3456". Input shorter than four characters
			// throws from substring.
			StringBuilder sb = new StringBuilder();
			sb.append(cardNo.substring(0, 4));
			for (int j = 0; j < cardNo.length() - 8; j++)
				sb.append("*");
			sb.append(cardNo
					.substring(cardNo.length() - 4));
			return sb.toString();
	}
	
	/**
	 * 支付结果接口
	 * @return 支付结果接口
	 * */
	public static OnValbeDorResultCallBack getValbeDorResultCallBack() {
		// Returns whatever setValbeDorResultCallBack last stored, or null if it was never called.
		return callBack;
	}

	/**
	 * 设置支付结果接口
	 * @param callBack 支付结果接口
	 * */
	public static void setValbeDorResultCallBack(
			OnValbeDorResultCallBack callBack) {
		Utils.callBack = callBack;
	}


}
