package com.valbedor.authplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.valbedor.authplugin.activity.DebitCardAuth;
import com.valbedor.authplugin.other.Base64Codec;
import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkModeTest {

	/** The host's part: the authXml extra, encrypted the way Utils.decrypt opens it. */
	static Intent hostIntent(Class<?> screen, String authXml) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("authXml",
				Utils.encryptToString(authXml, Base64Codec.decode(Utils.encodeKey, 0)));
	}

	@Test
	public void emptyCardNumberIsRefusedBeforeAnyServerCall() {
		Utils.resultFlag = true;
		ActivityController<DebitCardAuth> screen = Robolectric.buildActivity(DebitCardAuth.class,
				hostIntent(DebitCardAuth.class, "<CpPay><appSysId>M001</appSysId><cardNo></cardNo>"
						+ "<cerType>01</cerType><cerNo>110101199001011234</cerNo><cerName>张三</cerName></CpPay>")).setup();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("非法调用", shadowOf(dialog).getMessage());
		assertNull(CPGlobaInfo.taskExecutor);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("<respCode>9902</respCode><respDesc>银行卡号为空</respDesc>", Utils.getPayResult());
		assertTrue(screen.get().isFinishing());
	}
}
