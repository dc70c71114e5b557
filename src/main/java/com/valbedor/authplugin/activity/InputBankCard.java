/*
 * Card entry screen for the standalone mode when the host passed no card number. A tap on OK
 * stores the trimmed number in CPGlobaInfo.cardNo and starts CardBinQueryTask. The tests show that
 * a refused number leaves this screen open with the server's dialog, and a known card opens the
 * auth screen.
 */
package com.valbedor.authplugin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.valbedor.authplugin.other.CardBinQueryTask;
import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

/**
 * 输入银行卡号，查询卡信息后进入认证界面
 */
public class InputBankCard extends Activity implements OnClickListener {

	EditText cardNumberInput; //卡号输入框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "valbedor_input_bankcard"));
		cardNumberInput = (EditText) findViewById(Utils.getResourceId(Utils.packageName, "id", "et_card_num"));
		findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_ok")).setOnClickListener(this);
	}

	public void onClick(View source) {
		// Taps that come too soon after the previous one are dropped; the test helper waits just
		// over one second between taps.
		if (Utils.isRapidRepeat()) return;
		String cardNo = cardNumberInput.getText().toString().trim();
		// The check runs after trimming, so a number of only spaces is refused with a toast and no
		// request is sent.
		if (cardNo.equals("")) {
			Toast.makeText(this, "卡号不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}
		// The number is stored before the query starts, so the task and later screens read it from
		// the globals.
		CPGlobaInfo.cardNo = cardNo;
		new CardBinQueryTask(this, cardNo).execute();
	}
}
