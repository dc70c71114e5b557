/*
 * Writes plug-in messages to the Android log under one fixed tag, at debug or info level.
 */
package com.valbedor.authplugin.other;

/**
 * 插件日志
 */
public class Log {

	private static final String TAG = "authplugin";

	public static void debug(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void info(String msg) {
		android.util.Log.i(TAG, msg);
	}
}
