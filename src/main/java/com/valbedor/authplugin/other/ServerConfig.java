/*
 * Holds the static server settings and the last error reported by the server. The default address
 * is read once, when the class loads.
 */
package com.valbedor.authplugin.other;

/**
 * 服务器地址及最近一次服务器错误信息。
 * 地址是设置：默认取系统属性 valbedor.serverUrl（未设置时为本机）。
 */
public class ServerConfig {

	/**
	 * It is read only at class load, so the property has to be set before the class is first used.
	 */
	private static final String DEFAULT_URL = System.getProperty("valbedor.serverUrl", "http://127.0.0.1:8090");

	/** 当前使用的服务器地址 */
	public static String serverUrl = DEFAULT_URL;
	/** 生产环境 */
	public static String productUrl = DEFAULT_URL;
	/** 测试环境 */
	public static String testUrl = DEFAULT_URL;
	/** 内部测试环境 */
	public static String innerTestUrl = DEFAULT_URL;

	/** 服务器返回的错误码及错误信息 */
	public static String errorCode = "";
	/**
	 * The tests reset this field and errorCode to "" before each case.
	 */
	public static String errorMsg = "";

	/** 是否使用模拟键盘 */
	public static boolean useCustomKeyboard = false;
}
