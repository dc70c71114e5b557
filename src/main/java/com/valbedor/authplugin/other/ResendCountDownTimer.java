/*
 * Countdown that drives a resend button. Each tick disables the button and shows the seconds left.
 * onFinish restores its text color, background and clickability and sets the resend label. The
 * no-argument form runs for 60 s with 1 s ticks.
 */
package com.valbedor.authplugin.other;

import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.widget.Button;

public class ResendCountDownTimer extends CountDownTimer {

	private Button button;
	private Drawable normalBackground;
	private Drawable disabledBackground;
	private int textColor;

	public ResendCountDownTimer() {
		super(60000l, 1000l);
	}

	public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	/**
	 * Must be called before the timer starts, or the ticks change nothing. The current background
	 * and text color are captured here to be restored on finish, and the disabled background is
	 * the same drawable.
	 */
	public void bindButton(Button button) {
		this.button = button;
		this.normalBackground = this.button.getBackground();
		this.disabledBackground = this.normalBackground;
		this.textColor = this.button.getCurrentTextColor();
	}

	@Override
	public void onFinish() {
		if (this.button != null) {
			this.button.setText("重发");
			this.button.setTextColor(this.textColor);
			this.button.setBackgroundDrawable(this.normalBackground);
			this.button.setClickable(true);
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {

		if (this.button != null) {
			this.button.setClickable(false);
			this.button.setBackgroundDrawable(this.disabledBackground);
			// Integer division floors the value, e.g. 59999 ms left shows 59.
			this.button.setText(millisUntilFinished / 1000l + "秒");
		}

	}

}
