/*
 * Tests of the SDK mode (resultFlag true). Each test starts DebitCardAuth directly with an
 * encrypted authXml and drives it on the main looper. The result is read as the pay-result string
 * once the screen has finished. Covered cases: success through the PIN keyboard, PIN checks, an
 * empty card number, server and network failures, a reply that cannot be decrypted, a request that
 * cannot be decrypted, a screen restored after the process died, key config updates, and back or
 * quit.
 */
package com.valbedor.authplugin;

import static host.HostApp.authIntent;
import static host.HostApp.authXml;
import static host.HostApp.await;
import static host.HostApp.click;
import static host.HostApp.shown;
import static host.HostApp.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valbedor.authplugin.activity.DebitCardAuth;
import com.valbedor.authplugin.other.LoadingDialog;
import com.valbedor.authplugin.other.ServerConfig;
import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import host.HostApp;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkModeTest extends PluginTest {

	/**
	 * A debit card that the server knows; the screen shows it as a 工商银行 储蓄卡.
	 */
	static final String CARD = "6222020200112233445";

	@Before
	public void sdkMode() {
		// true selects the SDK mode; the standalone tests set false.
		Utils.resultFlag = true;
	}

	/**
	 * setup() runs the whole lifecycle, so the init request starts at once.
	 */
	static ActivityController<DebitCardAuth> start(String merchant, String sign, String card) {
		return Robolectric.buildActivity(DebitCardAuth.class, authIntent(DebitCardAuth.class,
				authXml(merchant, sign, card, "01", "110101199001011234", "张三", ""))).setup();
	}

	/** Runs the plug-in until it has closed itself with a result. */
	static String result(ActivityController<DebitCardAuth> screen) throws Exception {
		return result(screen.get());
	}

	static DebitCardAuth shownScreen(ActivityController<DebitCardAuth> controller) throws Exception {
		DebitCardAuth screen = controller.get();
		// The screen is ready once the progress dialog goes away. Finishing is also accepted, so a
		// failed start ends the wait instead of timing out.
		await(() -> !screen.progressDialog.isShowing() || screen.isFinishing());
		assertFalse(screen.isFinishing());
		return screen;
	}

	@Test
	public void pinOnThePluginKeyboardAuthenticatesAndReachesTheHost() throws Exception {
		List<String> delivered = new ArrayList<>();
		// Collects what the host callback sees.
		Utils.setValbeDorResultCallBack(context -> delivered.add(Utils.getPayResult()));
		ActivityController<DebitCardAuth> controller = start("M0001", "S0001", CARD);
		DebitCardAuth screen = shownScreen(controller);
		assertEquals("[返回][工商银行 储蓄卡][6222 0202 0011 2233 445][姓名：][张三][证件类型：][身份证]"
				+ "[证件号码：][110101199001011234][确定]", shown(screen.getWindow().getDecorView()));

		click(screen, "et_password");
		typePin("123456");
		// typePin taps "确定", which closes the keyboard and clears keyboardDialog.
		assertNull(Utils.keyboardDialog);
		click(screen, "btn_ok");

		assertEquals("<respCode>0000</respCode>", result(controller));
		// The delivered list is checked only after destroy, so the callback is expected to have
		// run by then.
		controller.pause().stop().destroy();
		assertEquals(List.of("<respCode>0000</respCode>"), delivered);
	}

	@Test
	public void pinIsCheckedOnTheScreenThenByTheServer() throws Exception {
		ActivityController<DebitCardAuth> controller = start("M0001", "S0001", CARD);
		DebitCardAuth screen = shownScreen(controller);
		// The checks on the screen run in order: an empty PIN gets a toast before any length
		// check.
		click(screen, "btn_ok");
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());

		click(screen, "et_password");
		typePin("12345");
		click(screen, "btn_ok");
		assertEquals("请输入长度为6的密码", ShadowToast.getTextOfLatestToast());
		// A short PIN gets a toast and no loading dialog, so no request went out.
		assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingDialog);

		click(screen, "et_password");
		// A PIN of the right length that the server refuses ends the session with 5001.
		typePin("000000");
		click(screen, "btn_ok");
		assertEquals("<respCode>5001</respCode><respDesc>密码错误</respDesc>", result(controller));
	}

	@Test
	public void emptyCardNumberIsRefusedBeforeAnyServerCall() {
		// An empty card number is refused on creation, before any task exists.
		ActivityController<DebitCardAuth> screen = start("M0001", "S0001", "");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("非法调用", shadowOf(dialog).getMessage());
		assertNull(CPGlobaInfo.taskExecutor);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click only posts the finish; idling the looper lets it run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("<respCode>9902</respCode><respDesc>银行卡号为空</respDesc>", Utils.getPayResult());
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void serverFailureCodeEndsTheSession() throws Exception {
		// The unknown merchant M9999 gets the server's 1001 failure.
		assertEquals("<respCode>1001</respCode><respDesc>初始化失败，商户不存在</respDesc>",
				result(start("M9999", "S0001", CARD)));
	}

	@Test
	public void wrongSignEndsTheSession() throws Exception {
		// A sign that does not belong to M0001 fails the sign check with 2001.
		assertEquals("<respCode>2001</respCode><respDesc>商户验签失败，签名错误</respDesc>",
				result(start("M0001", "S0002", CARD)));
	}

	@Test
	public void creditCardIsNotSupportedInSdkMode() throws Exception {
		// This card is a credit card, which the SDK mode does not support. Card entry in the
		// standalone mode still opens it for M0002.
		assertEquals("<respCode>9906</respCode><respDesc>不支持认证的银行卡类型</respDesc>",
				result(start("M0003", "S0003", "6225880012345678")));
	}

	@Test
	public void noServerEndsWith9901() throws Exception {
		// Nothing listens on port 1, so the connection fails and the session ends with 9901.
		ServerConfig.testUrl = "http://127.0.0.1:1";
		assertEquals("<respCode>9901</respCode><respDesc>网络连接超时</respDesc>", result(start("M0001", "S0001", CARD)));
	}

	@Test
	public void undecryptableReplyEndsWith9903() throws Exception {
		// The port is 0, so the system picks a free one, read back below.
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/cpServer", exchange -> {
			// Three '|'-separated parts, but the reply cannot be decrypted, so the plug-in reports
			// 9903.
			byte[] reply = "1|bm90IGEgcmVwbHk=|x".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		broken.start();
		ServerConfig.testUrl = "http://127.0.0.1:" + broken.getAddress().getPort();
		try {
			assertEquals("<respCode>9903</respCode><respDesc>报文解析失败</respDesc>", result(start("M0001", "S0001", CARD)));
		} finally {
			// Stopping the server in finally frees the port even when the assertion fails.
			broken.stop(0);
		}
	}

	@Test
	public void requestTheServerCannotOpenEndsWithItsCode() throws Exception {
		// The server's front key is replaced by the PIN key, so the server cannot decrypt the
		// request and answers 9905.
		server.data.setProperty("frontPrivateKey", server.data.getProperty("pinPrivateKey"));
		assertEquals("<respCode>9905</respCode><respDesc>报文解密失败</respDesc>", result(start("M0001", "S0001", CARD)));
	}

	@Test
	public void screenRecreatedAfterTheProcessDiedIsRefused() throws Exception {
		// With the session still alive, a screen created with a saved-state bundle is accepted.
		CPGlobaInfo.appSysId = "M0001";
		shownScreen(Robolectric.buildActivity(DebitCardAuth.class, authIntent(DebitCardAuth.class,
				authXml("M0001", "S0001", CARD, "01", "110101199001011234", "张三", ""))).create(new Bundle()));

		// Wiping the globals stands for a killed process. The next screen, restored from a bundle
		// and with no intent, is refused with 9902.
		CPGlobaInfo.init();
		assertEquals("<respCode>9902</respCode><respDesc>系统内存被回收</respDesc>",
				result(Robolectric.buildActivity(DebitCardAuth.class).create(new Bundle())));
	}

	@Test
	public void newKeyConfigIsSavedWhenItsHashMatches() throws Exception {
		// The server offers config version 1.1; with a matching hash the new config is kept.
		server.data.setProperty("configVersion", "1.1");
		shownScreen(start("M0001", "S0001", CARD));
		assertEquals("1.1", CPGlobaInfo.pluginVersion);
	}

	@Test
	public void newKeyConfigIsRefusedWhenItsHashDoesNot() throws Exception {
		server.data.setProperty("configVersion", "1.1");
		// Only create() runs here, so the device id can be changed before the reply is handled on
		// the main looper.
		ActivityController<DebitCardAuth> controller = Robolectric.buildActivity(DebitCardAuth.class,
				authIntent(DebitCardAuth.class, authXml("M0001", "S0001", CARD, "01", "110101199001011234", "张三", "")))
				.create();
		// the config was signed for the device that asked; the reply is checked against another
		CPGlobaInfo.terminalPhysicalNo = "860000000000002";
		assertEquals("<respCode>9902</respCode><respDesc>配置文件被篡改，请重新期启动插件</respDesc>", result(controller));
		// The refused config leaves the earlier version in place.
		assertEquals("1.0", CPGlobaInfo.pluginVersion);
	}

	@Test
	public void backButtonAndBackKeyAskBeforeQuitting() throws Exception {
		DebitCardAuth screen = shownScreen(start("M0001", "S0001", CARD));
		// The back button asks first; "cancel" keeps the screen open.
		click(screen, "btn_back");
		assertEquals("确定要退出吗？", HostApp.dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(screen.isFinishing());

		// The back key asks the same question; "OK" ends the session with 9902 "中途退出".
		screen.onBackPressed();
		assertEquals("确定要退出吗？", HostApp.dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("<respCode>9902</respCode><respDesc>中途退出</respDesc>", result(screen));
	}

	/**
	 * Waits until the screen finishes, then returns the pay result it left.
	 */
	static String result(DebitCardAuth screen) throws Exception {
		await(screen::isFinishing);
		return Utils.getPayResult();
	}
}
