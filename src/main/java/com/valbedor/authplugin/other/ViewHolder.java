/*
 * Holder for the clear button of an input field.
 */
package com.valbedor.authplugin.other;

import android.view.View;

public class ViewHolder {
	/** 输入框内容不为空时显示的清除按钮 */
	public View clearView;
}
