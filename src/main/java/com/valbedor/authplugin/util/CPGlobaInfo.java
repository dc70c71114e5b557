/*
 * Static session state that screens and tasks read and write in place of passing values. The
 * static block runs init at class load, so the string fields start as "" rather than null. The
 * responseXml, serverResponse and taskExecutor fields start as null. Initialize calls init at the
 * start of each standalone session. The tests also call init to wipe the state the way a killed
 * process would, after which a recreated screen is refused with 9902.
 */
package com.valbedor.authplugin.util;

import com.valbedor.authplugin.other.ServerResponse;
import com.valbedor.authplugin.other.TaskExecutor;

/**
 * 插件全局信息：一次认证会话中各界面和任务共用的值
 */
public class CPGlobaInfo {

	/** 报文公共属性 */
	public static String version;
	/**
	 * The tests read this field as the key config version: it becomes "1.1" when the server offers
	 * that config with a matching hash, and it stays at "1.0" otherwise.
	 */
	public static String pluginVersion;
	public static String pluginSerialNo;
	public static String terminalModel;
	public static String terminalOs;
	/**
	 * Taken from the device id. The tests show that a config reply is checked against this value,
	 * so changing it mid-session makes the reply fail.
	 */
	public static String terminalPhysicalNo;

	/** 商户及持卡人信息 */
	public static String appSysId;
	/**
	 * In the standalone mode it is filled from authXml, or by the card entry screen when authXml
	 * had none.
	 */
	public static String cardNo;
	public static String idType;
	public static String idNo;
	public static String certName;
	public static String phoneNo;
	public static String title;
	public static String sign;
	public static String cpToken;
	public static String ordDate;
	public static String ordSeqId;
	public static String bizType;
	public static String tradeNo;
	public static String merchantOrderId;

	/** 服务器返回的卡及配置信息 */
	public static String bankId;
	public static String dcType;
	public static String cardTypeName;
	public static String cardTypeSupport;
	public static String keyVersion;
	public static String pinParam;
	public static String authConfig;
	public static String authConfigMd5;
	public static String authCheckValue;
	public static String msgExt;
	public static String payType;
	public static String smsAuthFlag;
	public static String reservePhoneFlag;
	public static String isCVN2;
	public static String isExpire;
	/**
	 * The only boolean field; init sets it back to false.
	 */
	public static boolean inputCardMode;

	/** 加密及会话 */
	public static String keyName;
	public static String publicKey;
	public static String desKey;
	public static String requestXml;
	public static int requestMode;
	public static String sessionId;
	public static String cookie;

	/** 服务器响应报文，null表示尚未收到 */
	public static String responseXml;
	/** 进行中的请求，null表示已取消或失败 */
	public static ServerResponse serverResponse;
	/**
	 * The tests treat a null value here as proof that no server request was started.
	 */
	public static TaskExecutor taskExecutor;

	static {
		init();
	}

	/** 会话参数恢复初始值 */
	public static void init() {
		// Chained assignments set each listed field to "", so no string field is null after init.
		version = pluginVersion = pluginSerialNo = "";
		terminalModel = terminalOs = terminalPhysicalNo = "";
		appSysId = cardNo = idType = idNo = certName = phoneNo = "";
		title = sign = cpToken = ordDate = ordSeqId = "";
		bizType = tradeNo = merchantOrderId = "";
		bankId = dcType = cardTypeName = cardTypeSupport = keyVersion = pinParam = "";
		authConfig = authConfigMd5 = authCheckValue = msgExt = payType = "";
		smsAuthFlag = reservePhoneFlag = isCVN2 = isExpire = "";
		inputCardMode = false;
		keyName = publicKey = desKey = requestXml = sessionId = cookie = "";
		requestMode = 0;
		responseXml = null;
		serverResponse = null;
		taskExecutor = null;
	}
}
