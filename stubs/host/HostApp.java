// Stand-in for the host app that loads the plug-in: it runs the plug-in under Robolectric (the
// Android host here) against the stand-in server, with its input taken from -D properties, and
// taps for the user. Run: see README ("Start").
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valbedor.authplugin.activity.DebitCardAuth;
import com.valbedor.authplugin.activity.Initialize;
import com.valbedor.authplugin.activity.InputBankCard;
import com.valbedor.authplugin.activity.ResultInfo;
import com.valbedor.authplugin.other.Base64Codec;
import com.valbedor.authplugin.other.ServerConfig;
import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class HostApp {

	public static final String DATA = "stubs/server/authserver.properties";

	private static String prop(String name, String value) {
		return System.getProperty(name, value);
	}

	@Test
	public void run() throws Exception {
		AuthServer server = new AuthServer(new File(DATA));
		ServerConfig.testUrl = server.start(0);
		prepareDevice("860000000000001");
		Utils.resultFlag = !"standalone".equals(prop("mode", "sdk"));
		Utils.setValbeDorResultCallBack(context -> System.out.println("callback: " + Utils.getPayResult()));
		String authXml = authXml(prop("merchant", "M0001"), prop("sign", "S0001"), prop("card", "6222020200112233445"),
				prop("idType", "01"), prop("idNo", "110101199001011234"), prop("name", "张三"), prop("phone", ""));
		Class<? extends Activity> start = Utils.resultFlag ? DebitCardAuth.class : Initialize.class;
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(start, authIntent(start, authXml)).setup();
		if (Utils.resultFlag) {
			DebitCardAuth sdk = (DebitCardAuth) screen.get();
			await(() -> sdk.isFinishing() || !sdk.progressDialog.isShowing() || dialogMessage() != null);
			if (dialogMessage() != null) { // the plug-in refuses the input: the user reads it and taps 确定
				System.out.println("dialog: " + dialogMessage());
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		for (ActivityController<? extends Activity> next = screen; next != null; next = act(screen.get(), server)) {
			screen = next;
			System.out.println(screen.get().getClass().getSimpleName() + ": " + shown(screen.get().getWindow().getDecorView()));
		}
		screen.pause().stop().destroy();
		System.out.println("result: " + Utils.getPayResult());
		server.stop();
	}

	/** The user's part on one screen; returns the screen that follows, or null when there is none. */
	private static ActivityController<? extends Activity> act(Activity screen, AuthServer server) throws Exception {
		if (screen.isFinishing() || screen instanceof ResultInfo)
			return next(screen);
		if (screen instanceof InputBankCard) {
			ShadowToast.reset();
			enter(screen, "et_card_num", prop("enterCard", "6217000000000000001"));
			click(screen, "btn_ok");
		} else if (screen instanceof DebitCardAuth) {
			enter(screen, "et_name", prop("enterName", "张三"));
			Spinner idType = (Spinner) view(screen, "et_idtype");
			if (idType != null && idType.isShown())
				idType.setSelection(Arrays.asList("01", "02", "03", "04", "05", "06", "07").indexOf(prop("enterIdType", "01")) + 1);
			enter(screen, "et_idno", prop("enterIdNo", "110101199001011234"));
			enter(screen, "et_phone_num", prop("enterPhone", "13900139000"));
			click(screen, "et_password");
			typePin(prop("pin", "123456"));
			View getCode = view(screen, "btn_get_dynamic_sms");
			if (getCode != null && getCode.isShown()) {
				String entered = ((TextView) view(screen, "et_phone_num")).getText().toString();
				String phone = entered.isEmpty() ? CPGlobaInfo.phoneNo : entered;
				ShadowToast.reset();
				click(screen, "btn_get_dynamic_sms");
				// the tap's own toast, then the request's answer: a second toast or a failure dialog
				await(() -> ShadowToast.shownToastCount() == 2 || dialogMessage() != null);
				enter(screen, "et_dynamic_sms", server.smsSentTo(phone));
			}
			ShadowToast.reset();
			click(screen, "btn_ok");
		}
		await(() -> screen.isFinishing() || dialogMessage() != null || ShadowToast.getTextOfLatestToast() != null);
		if (!screen.isFinishing()) {
			System.out.println(dialogMessage() != null ? "dialog: " + dialogMessage() : "toast: " + ShadowToast.getTextOfLatestToast());
			return null;
		}
		return next(screen);
	}

	/** The screen that the plug-in started from this one, shown, or null. */
	public static ActivityController<? extends Activity> next(Activity screen) throws ClassNotFoundException {
		Intent next = shadowOf(screen).getNextStartedActivity();
		return next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup();
	}

	public static View view(Activity screen, String id) {
		return screen.findViewById(Utils.getResourceId(Utils.packageName, "id", id));
	}

	/** Types into an input that the screen shows. */
	public static void enter(Activity screen, String id, String text) {
		View input = view(screen, id);
		if (input != null && input.isShown())
			((TextView) input).setText(text);
	}

	/** The host's part: the authXml extra, encrypted the way Utils.decrypt opens it. */
	public static Intent authIntent(Class<?> screen, String authXml) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("authXml",
				Utils.encryptToString(authXml, Base64Codec.decode(Utils.encodeKey, 0)));
	}

	public static String authXml(String merchant, String sign, String card, String idType, String idNo, String name,
			String phone) {
		return "<CpPay><appSysId>" + merchant + "</appSysId><cardNo>" + card + "</cardNo><cerType>" + idType
				+ "</cerType><cerNo>" + idNo + "</cerNo><cerName>" + name + "</cerName><cardMobile>" + phone
				+ "</cardMobile><title>银行卡认证</title><sign>" + sign + "</sign><env>TEST</env></CpPay>";
	}

	/** The device's id, which the plug-in reads with the phone-state permission the host grants. */
	public static void prepareDevice(String deviceId) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId(deviceId);
	}

	/** Runs the main looper until done holds, while the plug-in's tasks work on their own threads. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
		}
		throw new AssertionError("timed out");
	}

	/** Taps a view of the screen, after the 1 s that Utils.isRapidRepeat wants between taps. */
	public static void click(Activity screen, String id) throws InterruptedException {
		Thread.sleep(1001);
		screen.findViewById(Utils.getResourceId(Utils.packageName, "id", id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types on the plug-in's own PIN keyboard, then closes it. */
	public static void typePin(String pin) {
		View keys = Utils.keyboardDialog.findViewById(Utils.getResourceId(Utils.packageName, "id", "kb_keys"));
		for (char digit : pin.toCharArray())
			key(keys, String.valueOf(digit));
		key(keys, "确定");
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void key(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				key(((ViewGroup) view).getChildAt(i), text);
		}
	}

	/** The texts a person sees: visible text views, as drawn (a PIN as dots), and the latest dialog. */
	public static String shown(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence drawn = text.getTransformationMethod() == null ? text.getText()
					: text.getTransformationMethod().getTransformation(text.getText(), text);
			if (drawn.length() > 0)
				out.append('[').append(drawn).append(']');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(shown(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	/** The message of the alert dialog showing now (not a progress dialog), or null. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
				? shadowOf(dialog).getMessage().toString() : null;
	}

}
