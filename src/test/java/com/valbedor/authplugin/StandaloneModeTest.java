/*
 * Tests of the standalone mode (resultFlag false). Each test runs Initialize with an encrypted
 * authXml until it hands over, then follows each started activity. Covered cases: card entry or
 * the auth screen, identity checks in order, help and quit, the SMS code flow with its countdown
 * and server check, and the feedback task. Taps go through the click helper and the PIN keyboard;
 * toasts and dialogs are read through Robolectric shadows.
 */
package com.valbedor.authplugin;

import static host.HostApp.authIntent;
import static host.HostApp.authXml;
import static host.HostApp.await;
import static host.HostApp.click;
import static host.HostApp.dialogMessage;
import static host.HostApp.enter;
import static host.HostApp.next;
import static host.HostApp.shown;
import static host.HostApp.typePin;
import static host.HostApp.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.valbedor.authplugin.activity.DebitCardAuth;
import com.valbedor.authplugin.activity.HelpMain;
import com.valbedor.authplugin.activity.Initialize;
import com.valbedor.authplugin.activity.InputBankCard;
import com.valbedor.authplugin.other.FeedbackTask;
import com.valbedor.authplugin.other.ServerConfig;
import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StandaloneModeTest extends PluginTest {

	/**
	 * A card whose auth screen shows the SMS code zone.
	 */
	static final String SMS_CARD = "6217000000000000001";

	@Before
	public void standaloneMode() {
		// false selects the standalone mode, where results go to the ResultInfo screen.
		Utils.resultFlag = false;
	}

	/** Initialize with this input, run until it hands over; the screen it opened. */
	static Activity afterInitialize(String merchant, String sign, String card, String idType, String idNo, String name)
			throws Exception {
		Activity start = Robolectric.buildActivity(Initialize.class, authIntent(Initialize.class,
				authXml(merchant, sign, card, idType, idNo, name, ""))).setup().get();
		// Initialize finishes once it has opened the next screen; the status line then reads the
		// last step shown.
		await(start::isFinishing);
		assertEquals("正在验证签名", Initialize.statusText.getText().toString());
		// next() builds and sets up the activity that the finished screen started.
		return next(start).get();
	}

	static String confirmToast(Activity screen) throws Exception {
		// Resetting first means a null result shows that this tap raised no toast.
		ShadowToast.reset();
		click(screen, "btn_ok");
		return ShadowToast.getTextOfLatestToast();
	}

	static String resultScreen(Activity screen) throws Exception {
		await(screen::isFinishing);
		// The result screen is the activity started by the finished auth screen; its visible texts
		// are returned.
		Activity result = next(screen).get();
		return shown(result.getWindow().getDecorView());
	}

	@Test
	public void initializeOpensTheAuthScreenWithACardAndCardEntryWithout() throws Exception {
		// With a card number the hand-over goes to the auth screen; without one it goes to card
		// entry.
		assertTrue(afterInitialize("M0001", "S0001", "6222020200112233445", "01", "110101199001011234", "张三")
				instanceof DebitCardAuth);
		assertTrue(afterInitialize("M0002", "S0002", "", "01", "110101199001011234", "张三") instanceof InputBankCard);
	}

	@Test
	public void cardEntryShowsTheServersRefusalAndOpensTheAuthScreenForAKnownCard() throws Exception {
		Activity entry = afterInitialize("M0002", "S0002", "", "01", "110101199001011234", "张三");
		// An unknown number is refused by the server in a dialog, and the entry screen stays open.
		enter(entry, "et_card_num", "6200000000000000000");
		click(entry, "btn_ok");
		await(() -> dialogMessage() != null);
		assertEquals("银行卡校验失败，卡号不存在", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(entry.isFinishing());

		// A known card opens the auth screen, labeled with the card type the server returned.
		enter(entry, "et_card_num", "6225880012345678");
		click(entry, "btn_ok");
		await(entry::isFinishing);
		Activity auth = next(entry).get();
		assertEquals("招商银行贷记卡", ((TextView) view(auth, "tv_card_type")).getText().toString());
	}

	@Test
	public void missingIdentityIsEnteredAndCheckedInOrderBeforeTheResultScreen() throws Exception {
		// All three identity fields are empty, so each tap on OK reports the first missing one, in
		// the order name, ID type, ID number, then PIN.
		Activity auth = afterInitialize("M0001", "S0001", "6222020200112233445", "", "", "");
		assertEquals("姓名不能为空！", confirmToast(auth));
		enter(auth, "et_name", "张三");
		assertEquals("证件类型不能为空！", confirmToast(auth));
		((Spinner) view(auth, "et_idtype")).setSelection(1);
		assertEquals("证件号码不能为空！", confirmToast(auth));
		enter(auth, "et_idno", "110101199001011234");
		assertEquals("密码不能为空！", confirmToast(auth));
		click(auth, "et_password");
		typePin("12345");
		// Five digits pass the empty check but fail the 6-digit length check.
		assertEquals("请输入长度为6的密码", confirmToast(auth));
		click(auth, "et_password");
		typePin("123456");
		click(auth, "btn_ok");
		assertEquals("[0000][认证成功]", resultScreen(auth));
	}

	@Test
	public void helpOpensAndBackAsksBeforeQuitting() throws Exception {
		Activity auth = afterInitialize("M0001", "S0001", "6222020200112233445", "01", "110101199001011234", "张三");
		click(auth, "btn_help");
		assertEquals(HelpMain.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
		click(auth, "btn_back");
		assertEquals("确定要退出吗？", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(auth::isFinishing);
		assertEquals("<respCode>9902</respCode><respDesc>中途退出</respDesc>", Utils.getPayResult());
	}

	/** The SMS card's auth screen, with the code asked for the phone entered and the PIN typed. */
	Activity askForCode() throws Exception {
		// This merchant's SMS card shows the code zone and the phone and code inputs.
		Activity auth = afterInitialize("M0004", "S0004", SMS_CARD, "02", "JG20240001", "王五");
		assertTrue(view(auth, "dynamic_sms_zone").isShown());
		enter(auth, "et_phone_num", "139");
		click(auth, "btn_get_dynamic_sms");
		// "139" is too short, so the code request is refused with a toast.
		assertEquals("请输入有效的手机号码！", ShadowToast.getTextOfLatestToast());

		enter(auth, "et_phone_num", "13900139000");
		click(auth, "btn_get_dynamic_sms");
		Button resend = (Button) view(auth, "btn_get_dynamic_sms");
		// The countdown may already have ticked once, so 60 or 59 seconds are both accepted, and
		// the button stays locked meanwhile.
		assertTrue(resend.getText().toString().matches("(60|59)秒"));
		assertFalse(resend.isClickable());
		// The code goes out on a task thread, so the test waits until the server records it for
		// this phone.
		await(() -> server.smsSentTo("13900139000") != null);
		click(auth, "et_password");
		typePin("111111");
		return auth;
	}

	@Test
	public void smsCodeIsSentCountedDownAndCheckedBeforeAuthentication() throws Exception {
		Activity auth = askForCode();
		String code = server.smsSentTo("13900139000");
		enter(auth, "et_dynamic_sms", code);
		click(auth, "btn_ok");
		assertEquals("[0000][认证成功]", resultScreen(auth));
		// The code must not show up in any log message.
		assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(code)));
	}

	@Test
	public void wrongSmsCodeGivesTheServersFailureDialog() throws Exception {
		Activity auth = askForCode();
		int code = Integer.parseInt(server.smsSentTo("13900139000"));
		// Adding 1 modulo 1000000 always gives a different six-digit code; for example, 999999
		// becomes 000000.
		enter(auth, "et_dynamic_sms", String.format("%06d", (code + 1) % 1000000));
		click(auth, "btn_ok");
		await(() -> dialogMessage() != null);
		assertEquals("短信验证失败，验证码错误", dialogMessage());
	}

	@Test
	public void feedbackReportsSuccessAndClosesOrToastsTheFailure() throws Exception {
		// No Initialize runs here, so the package name for resource lookups is set by hand.
		Utils.setPackageName("com.valbedor.authplugin");
		// Points the current server address at the test server.
		ServerConfig.serverUrl = ServerConfig.testUrl;
		// M0001 gets a success and M9999 gets a failure from the server.
		for (String merchant : new String[] { "M0001", "M9999" }) {
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			Utils.loadAuthConfig(host);
			CPGlobaInfo.appSysId = merchant;
			ShadowToast.reset();
			new FeedbackTask(host, "界面清楚", "01", "110101199001011234", "张三", "13800138000").execute();
			await(() -> ShadowToast.getTextOfLatestToast() != null);
			// On success the toast shows and the host activity finishes; on failure the host stays
			// open so the user can retry.
			assertEquals(merchant.equals("M0001") ? "意见提交成功" : "意见提交失败，请重试", ShadowToast.getTextOfLatestToast());
			assertEquals(merchant.equals("M0001"), host.isFinishing());
		}
	}
}
