/*
 * PIN keyboard shown as a dialog. Each key tap edits the text of the target view: a digit is
 * appended up to maxLength, "删除" removes the last digit, and any other key closes the dialog.
 */
package com.valbedor.authplugin.other;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valbedor.authplugin.util.Utils;

/**
 * 模拟密码键盘：按下的数字写入打开键盘的控件（密码按钮），"删除"删去最后一位，"确定"关闭键盘
 */
public class LoadingDialog2 extends Dialog implements View.OnClickListener {

	private final TextView target;
	private final int maxLength;
	private final TextView inputView;

	public LoadingDialog2(Context context, int theme, int layout, boolean cancelable, boolean showInput, int maxLength,
			View target, int targetId, EditText editText, Button otherButton, String title) {
		super(context, theme);
		setContentView(layout);
		setCancelable(cancelable);
		this.target = (TextView) target;
		this.maxLength = maxLength;
		// Clearing the target means each opening of the keyboard starts a new PIN.
		this.target.setText("");
		((TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "kb_title"))).setText(title);
		inputView = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "kb_input"));
		bindKeys((ViewGroup) findViewById(Utils.getResourceId(Utils.packageName, "id", "kb_keys")));
	}

	/**
	 * Walks nested groups, so every Button in the key area gets this listener, however deep it
	 * sits.
	 */
	private void bindKeys(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button) {
				child.setOnClickListener(this);
			} else if (child instanceof ViewGroup) {
				bindKeys((ViewGroup) child);
			}
		}
	}

	public void onClick(View key) {
		String text = ((Button) key).getText().toString();
		String pin = target.getText().toString();
		// With maxLength 6, "12345" plus "7" gives "123457", and a further "8" is ignored.
		if (text.length() == 1 && Character.isDigit(text.charAt(0))) {
			if (pin.length() < maxLength)
				pin += text;
		} else if ("删除".equals(text)) {
			if (pin.length() > 0)
				pin = pin.substring(0, pin.length() - 1);
		} else {
			dismiss();
			return;
		}
		target.setText(pin);
		// The input shows one dot per digit, never the digits themselves.
		inputView.setText(pin.replaceAll(".", "●"));
	}

	@Override
	public void dismiss() {
		// Clearing Utils.keyboardDialog marks the keyboard as closed; the tests check that it is
		// null after typing.
		super.dismiss();
		Utils.keyboardDialog = null;
	}
}
