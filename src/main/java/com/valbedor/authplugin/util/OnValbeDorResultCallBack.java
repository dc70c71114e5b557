package com.valbedor.authplugin.util;

import android.content.Context;

/**
 * Receives the payment outcome. Utils.callBack holds the one registered instance.
 */
public interface OnValbeDorResultCallBack {

	/**
	 * 支付结果接口
	 * @param context 上下文
	 * */
	public void onPayResult(final Context context);

}
