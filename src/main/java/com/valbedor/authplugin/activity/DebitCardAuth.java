/*
 * Drives a debit-card authentication screen that gathers the card number, holder name, ID type and
 * number, phone number, SMS code and a 6-digit card PIN, checks them, and starts the network task
 * that submits them. Utils.resultFlag picks one of two modes: in SDK mode startAuth decrypts and
 * parses the "authXml" intent extra into the static CPGlobaInfo fields and runs InitTask; in
 * standalone mode those fields must already be filled, and initView runs at once. Every section
 * reads its defaults from CPGlobaInfo into authInfo, and onClick writes user input back to both.
 * Submission encrypts the PIN with PinCipher.encryptPin together with the card number, then hands
 * off to AuthTask or CheckSmsTask.
 */
package com.valbedor.authplugin.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valbedor.authplugin.other.AuthFields;
import com.valbedor.authplugin.other.AuthTask;
import com.valbedor.authplugin.other.CheckSmsTask;
import com.valbedor.authplugin.other.ServerConfig;
import com.valbedor.authplugin.other.InitTask;
import com.valbedor.authplugin.other.Log;
import com.valbedor.authplugin.other.PinCipher;
import com.valbedor.authplugin.other.ResendCountDownTimer;
import com.valbedor.authplugin.other.SmsCodeRequestTask;
import com.valbedor.authplugin.other.AuthXmlParser;
import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.StringReader;
import java.util.regex.Pattern;

/**
 * 借记卡身份认证
 * 
 */
public class DebitCardAuth extends Activity implements OnClickListener {
	Button backButton; //返回按钮
	Button helpButton; //帮助按钮
	/**
	 * The PIN is never typed into this view directly: clicks on it open the custom keyboard, and
	 * onClick reads the button's text back as the PIN.
	 */
	Button passwordButton; //银行卡密码输入框（模拟）
	Button confirmButton; //确定按钮
	TextView cardTypeView; //卡类型文本域
	TextView cardNumberView; //卡号文本域
	EditText cardNumberInput; //卡号输入框（当卡号不存在时，显示）
	
	TextView nameLabel; //姓名文本域（标签）
	TextView nameView; //姓名文本域
	EditText nameInput; //姓名输入框（当证件姓名不存在时，显示）
	
	TextView idTypeLabel; //证件类型文本域（标签）
	TextView idTypeView; //证件类型文本域
	Spinner idTypeSpinner; //证件类型及其下拉列表（当证件类型不存在时，显示）
	/**
	 * Lookup by position: toIdTypeName indexes this array from 0 to 8, so the array must keep that
	 * order and hold at least nine entries before an ID type of 99 is shown.
	 */
	String[] idTypeNames; //证件类型名称列表
	
	TextView idNumberLabel; //证件号码文本域（标签）
	TextView idNumberView; //证件号码文本域
	EditText idNumberInput; //证件号码输入框（当证件号码不存在时，显示）
	
	TextView phoneLabel; //手机号文本域
	TextView phoneView; //手机号文本域
	EditText phoneNumberInput; //手机号输入框（当手机号不存在时，显示）
	
	private EditText smsCodeInput; //动态验证码输入框
	private Button getSmsButton; //获得动态验证码按钮
	/**
	 * Created only in setupDynamicSms, which also gives getSmsButton its click listener, so it is
	 * set whenever the resend branch of onClick can run.
	 */
	public ResendCountDownTimer smsCountdown; //获得动态验证码重发计时器
   
	/**
	 * Created only in SDK mode; in standalone mode it stays null, which is why onPause checks it
	 * first.
	 */
	public Dialog progressDialog = null; //sdk模式用到
	/**
	 * Static, so other code can reach the current SDK-mode screen as DebitCardAuth.instance; it is
	 * assigned only when Utils.resultFlag is true.
	 */
	public static DebitCardAuth instance = null; //sdk模式用到的变量
	
	/**
	 * Built in onCreate in standalone mode, or in startAuth in SDK mode; initView, the show*
	 * helpers and onClick fill it step by step before it is passed to CheckSmsTask or read for
	 * AuthTask.
	 */
	AuthFields authInfo; //身份认证信息类
	
	
	/**
	 * These zones, helpButton and scrollView are looked up only in standalone mode and stay null
	 * in SDK mode.
	 */
	RelativeLayout phoneZone; //手机号区域
	RelativeLayout nameZone; //姓名区域
	RelativeLayout idTypeZone; //证件类型区域
	RelativeLayout idNumberZone; //证件号码区域
	LinearLayout dynamicSmsZone; //短信验证码区域
	RelativeLayout identityInfoZone; //身份信息的区域
	
	ScrollView scrollView; //滚动窗口
	
	/**
	 * Resource ids are resolved by name within Utils.packageName rather than through generated
	 * constants, so the screen works against whichever package the layouts live in.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//sdk模式初始化参数
		if (Utils.resultFlag) {
			Utils.setPackageName(this.getPackageName());
			// In SDK mode the package name is set here, before the checks below, so the
			// empty-package check cannot fail in this mode.
			instance = this;
		}
		// A non-null bundle means the process is being restored; an empty appSysId then shows the
		// globals were lost, so the screen ends with code 9902 instead of building a form from
		// blank data.
		if (savedInstanceState != null) {
			//用于sdk模式和独立模式，防止存储区域被回收程序重启
			if("".equals(CPGlobaInfo.appSysId)) {
				if (Utils.resultFlag) {
					Utils.finishWithResult(this,
						"9902", "非法操作,请退出后重新认证", "系统内存被回收");
				} else {
					Utils.showResultDialog(this,
						"9902", "非法操作,请退出后重新认证", "系统内存被回收");
				}
				return;
			}	
		}
		
		//包名为空
		if("".equals(Utils.packageName)) {
			// In standalone mode nothing in this class sets Utils.packageName, so earlier code
			// must have set it, or the screen stops here with code 9902.
			if (Utils.resultFlag) {
				Utils.finishWithResult(this, "9902", "非法操作,请退出后重新认证", null);
			}else{
				Utils.showResultDialog(this, "9902", "非法操作,请退出后重新认证", null);
			}
			return;
		}

		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置layout
		if (Utils.resultFlag) {
			// requestWindowFeature must run before setContentView on Android, which is why the
			// title is removed before either layout is chosen.
			setContentView(Utils.getResourceId(Utils.packageName, "layout", "jsb_debitcard_auth"));
			//进度条
			if (progressDialog == null){  
	        	// Not cancellable by back or by an outside touch, so the user cannot dismiss it
	        	// while startAuth and InitTask run.
	        	progressDialog = new Dialog(this, Utils.getResourceId(Utils.packageName, "style", "cpay_MyDialog")); 
	        	progressDialog.setContentView(
	        			Utils.getResourceId(Utils.packageName, "layout", "jsb_dialog_progress"));
	        	progressDialog.setCancelable(false); 
			    progressDialog.setCanceledOnTouchOutside(false);
		    }
			// The dialog is shown before startAuth so that it is up during parsing; this branch
			// does not call initView, unlike the standalone one.
			progressDialog.show();
			//初始化参数
			startAuth();
		} else {
			// Standalone mode builds authInfo here with only the merchant id and trade number; the
			// show* helpers add the rest from the globals.
			setContentView(Utils.getResourceId(Utils.packageName, "layout", "valbedor_debitcard_auth"));
			//传入公共参数
			authInfo = new AuthFields();
			authInfo.setMerchantId(CPGlobaInfo.appSysId); //商户号
			authInfo.setTradeNo(CPGlobaInfo.tradeNo); //交易流水号
		}
		
		//获得证件类型名称列表
		idTypeNames = this.getResources().getStringArray(
						Utils.getResourceId(Utils.packageName, "array", "cp_idtype"));
	     
		//确定按钮
        confirmButton = (Button)findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_ok"));
        // Both modes attach the confirm and back listeners; passwordButton gets its listener
        // later, in setupPasswordInput.
        confirmButton.setOnClickListener(this);
        confirmButton.setText(Utils.getResourceId(Utils.packageName, "string", "cp_ok"));
      //返回按钮
        backButton = (Button)findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_back"));
        backButton.setOnClickListener(this);
      //密码
        passwordButton = (Button)findViewById(Utils.getResourceId(Utils.packageName, "id", "et_password"));
      //界面参数初始化
        if (!Utils.resultFlag) {
        	//帮助按钮
            helpButton = (Button)findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_help"));
            // Every later use of the help button, scroll view or zones sits on a standalone-only
            // path or behind a !Utils.resultFlag check.
            helpButton.setOnClickListener(this);
          //滚动框
            scrollView = (ScrollView)findViewById(Utils.getResourceId(Utils.packageName, "id", "scroll_view"));
          //手机号区域
            phoneZone = (RelativeLayout)findViewById(Utils.getResourceId(Utils.packageName, "id", "phone_zone"));
          //姓名区域
            nameZone = (RelativeLayout)findViewById(Utils.getResourceId(Utils.packageName, "id", "name_zone"));
          //证件类型区域
            idTypeZone = (RelativeLayout)findViewById(Utils.getResourceId(Utils.packageName, "id", "idtype_zone"));
          //证件号码区域
            idNumberZone = (RelativeLayout)findViewById(Utils.getResourceId(Utils.packageName, "id", "id_zone"));
          //个人信息区域
            identityInfoZone = (RelativeLayout)findViewById(Utils.getResourceId(Utils.packageName, "id", "shenf_info"));
          //动态验证码区域
            dynamicSmsZone = (LinearLayout)findViewById(Utils.getResourceId(Utils.packageName, "id", "dynamic_sms_zone"));
            //控件初始化 
            initView();
        }
    }
	
	/**
	 * 控件初始化
	 */
	public void initView() {
		// Decides which sections to show from the mode, bizType and authType; with any other
		// authType, nothing is shown or hidden here.
		Log.debug("initView = "+CPGlobaInfo.bizType
									+"-"+CPGlobaInfo.certName+"-"+CPGlobaInfo.idNo+"-"+CPGlobaInfo.tradeNo);
		// The trade number is copied again here so authInfo matches the global even if it changed
		// after authInfo was built.
		authInfo.setTradeNo(CPGlobaInfo.tradeNo);
		
		//设置参数
		if (Utils.resultFlag) {
			//认证类型
			if ("0".equals(authInfo.getAuthType())) {
				//个人身份信息
				showPersonalInfo();
				//银行卡信息
				showCardInfo();
				//设置输入密码控件和处理
		        setupPasswordInput();
			}
		} else {
			//当为银行卡鉴权时
			if ("48080000".equals(CPGlobaInfo.bizType)) {
				//银行卡信息
				showCardInfo();
		        //设置输入密码控件和处理
		        setupPasswordInput();
		        //当业务为银行卡鉴权时，将其余控件隐藏
				dynamicSmsZone.setVisibility(View.GONE);
				// With bizType 48080000 only the card and PIN remain visible, matching the confirm
				// branch that sends empty identity fields.
				nameZone.setVisibility(View.GONE);
				idTypeZone.setVisibility(View.GONE);
				idNumberZone.setVisibility(View.GONE);
				phoneZone.setVisibility(View.GONE);
			} else if ("0".equals(authInfo.getAuthType())) {
				//个人身份信息
				showPersonalInfo();
				//银行卡信息
				showCardInfo();
				//设置输入密码控件和处理
		        setupPasswordInput();
				//判断是否短信鉴权
				if("0".equals(CPGlobaInfo.smsAuthFlag)
					&& "0".equals(CPGlobaInfo.reservePhoneFlag)) { //需要预留手机号
					//设置手机号码
		        	phoneZone.setVisibility(View.VISIBLE);
		        	// phoneZone is made visible before showPhoneInfo, so a null phone number can
		        	// still hide it again inside that method.
		        	this.showPhoneInfo();
		        	this.setupDynamicSms();
				} else {
					// Without both SMS flags equal to "0", no SMS section is set up, so
					// smsCodeInput and getSmsButton stay unbound.
					dynamicSmsZone.setVisibility(View.GONE);
					phoneZone.setVisibility(View.GONE);
				}
			} else if ("1".equals(authInfo.getAuthType())) {
				//个人身份信息
				showPersonalInfo();
				//银行卡信息
				showCardInfo();
				//短信动态密码
				this.showPhoneInfo();
				this.setupDynamicSms();
				//隐藏密码
				passwordButton.setVisibility(View.GONE);
				// Set after showPhoneInfo, so in this auth type the zone stays visible even when
				// showPhoneInfo hid it for a null phone number.
				phoneZone.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 设置短信验证码区域
	 */
	private void setupDynamicSms() {
		// Only here are the SMS views looked up and the resend listener attached; onClick reads
		// smsCodeInput only on the paths that led here.
		this.dynamicSmsZone.setVisibility(View.VISIBLE);
	    //短信验证码
        this.smsCodeInput = (EditText)findViewById(Utils.getResourceId(Utils.packageName, "id", "et_dynamic_sms"));
      //重获获得动态验证码
    	this.getSmsButton = (Button)findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_get_dynamic_sms"));
    	this.getSmsButton.setOnClickListener(this);
        this.smsCountdown = new ResendCountDownTimer();
	}
	
	/**
	 * 设置输入密码控件
	 */
	private void setupPasswordInput() {
		//显示按钮
		passwordButton.setVisibility(View.VISIBLE);
		//绑定事件
		passwordButton.setOnClickListener(this);
        // Clearing the key listener leaves clicks, and so showPasswordKeyboard, as the only way
        // this field responds to input.
        passwordButton.setOnKeyListener(null);
	}
	
	/**
	 * 显示姓名、证件类型、证件号码
	 */
	private void showPersonalInfo() {
		// In SDK mode the values are display-only: an empty global just leaves the text view as it
		// is, since startAuth has already required name and ID type.
		if (Utils.resultFlag) {
			//姓名
			nameView = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_name"));
	        nameLabel = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "txt_name"));
	      //证件类型
	        idTypeView = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_zhengjian"));
	        idTypeLabel = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "zhengjian_type"));
	        //证件号码
	        idNumberLabel = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "txt_idno"));
	        idNumberView = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_zhengjian_num"));
	        //设置姓名
	        if (CPGlobaInfo.certName != null && !CPGlobaInfo.certName.equals("")) {
	        	nameView.setText(CPGlobaInfo.certName);
	        	authInfo.setName(CPGlobaInfo.certName);
	        }
	        //设置证件类型
	        if (CPGlobaInfo.idType != null && !CPGlobaInfo.idType.equals("")) {
	        	idTypeView.setText(this.toIdTypeName(CPGlobaInfo.idType));
	        	authInfo.setIdType(CPGlobaInfo.idType);
	        }
	        //设置证件号码
	        if (CPGlobaInfo.idNo != null && !CPGlobaInfo.idNo.equals("")) {
	        	idNumberView.setText(CPGlobaInfo.idNo);
	        	authInfo.setIdNo(CPGlobaInfo.idNo);
	        }
		} else {
			//姓名
	        this.identityInfoZone.setVisibility(View.VISIBLE);
			nameView = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_name"));
	        nameLabel = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "txt_name"));
	        nameInput = (EditText)findViewById(Utils.getResourceId(Utils.packageName, "id", "et_name"));
	      //证件类型
	        idTypeView = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_zhengjian"));
	        idTypeLabel = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "zhengjian_type"));
	        idTypeSpinner = (Spinner)findViewById(Utils.getResourceId(Utils.packageName, "id", "et_idtype"));
	        //证件号码
	        idNumberLabel = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "txt_idno"));
	        idNumberView = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_zhengjian_num"));
	        idNumberInput = (EditText)findViewById(Utils.getResourceId(Utils.packageName, "id", "et_idno"));
	        //设置姓名
	        if (CPGlobaInfo.certName != null && !CPGlobaInfo.certName.equals("")) {
	        	nameView.setText(CPGlobaInfo.certName);
	        	authInfo.setName(CPGlobaInfo.certName);
	        } else {
	        	// Hiding the label and view and showing nameInput makes nameInput.isShown() true,
	        	// so onClick will require a typed name.
	        	nameLabel.setVisibility(View.GONE);
	        	nameView.setVisibility(View.GONE);
	        	nameInput.setVisibility(View.VISIBLE);
	        }
	        //设置证件类型
	        if (CPGlobaInfo.idType != null && !CPGlobaInfo.idType.equals("")) {
	        	idTypeView.setText(this.toIdTypeName(CPGlobaInfo.idType));
	        	authInfo.setIdType(CPGlobaInfo.idType);
	        } else {
	        	idTypeLabel.setVisibility(View.GONE);
	        	idTypeView.setVisibility(View.GONE);
	        	// The spinner is filled from idTypeNames; onClick treats a chosen entry equal to
	        	// 证件类型 as no choice.
	        	idTypeSpinner.setVisibility(View.VISIBLE);
	        	//设置证件类型的下拉菜单
	        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								  					android.R.layout.simple_spinner_item, idTypeNames);
	        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            idTypeSpinner.setAdapter(adapter);
	        }
	        //设置证件号码
	        if (CPGlobaInfo.idNo != null && !CPGlobaInfo.idNo.equals("")) {
	        	idNumberView.setText(CPGlobaInfo.idNo);
	        	authInfo.setIdNo(CPGlobaInfo.idNo);
	        } else {
	        	idNumberLabel.setVisibility(View.GONE);
	        	idNumberView.setVisibility(View.GONE);
	        	idNumberInput.setVisibility(View.VISIBLE);
	        }
		}
	}
	 
	/**
	 * 显示手机号区域
	 */
	private void showPhoneInfo() {
		// Three cases: a non-empty number is shown and stored; null hides the whole phone zone; an
		// empty string swaps in the input field.
		this.phoneLabel = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "txt_phone"));
		this.phoneLabel.setVisibility(View.VISIBLE);
		this.phoneView = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_phone_num"));
    	this.phoneNumberInput = (EditText)findViewById(Utils.getResourceId(Utils.packageName, "id", "et_phone_num"));
    	//设置手机号
        if (CPGlobaInfo.phoneNo != null && !CPGlobaInfo.phoneNo.equals("")) {
        	this.phoneView.setText(CPGlobaInfo.phoneNo);
        	authInfo.setPhoneNo(CPGlobaInfo.phoneNo);
        } else if (CPGlobaInfo.phoneNo == null) {
        	// null and "" are handled apart on purpose: only an empty string asks the user to type
        	// a number.
        	phoneZone.setVisibility(View.GONE);
        } else {
        	this.phoneLabel.setVisibility(View.GONE);
        	this.phoneView.setVisibility(View.GONE);
        	this.phoneNumberInput.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * 显示银行卡信息
	 */
	private void showCardInfo() {
		// In SDK mode the card number comes from startAuth, which requires it, so no input field
		// is offered.
		if (Utils.resultFlag) {
			//借记卡类型
	        cardTypeView = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_card_type"));
	      //卡号
	        cardNumberView = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_card_num"));
	        //设置卡号
	        if (CPGlobaInfo.cardNo != null && !CPGlobaInfo.cardNo.equals("")) {
	        	// Only the displayed text is formatted; authInfo keeps the raw number, which
	        	// encryptPin later uses.
	        	cardNumberView.setText(Utils.formatCardNo(CPGlobaInfo.cardNo));
	        	authInfo.setCardNo(CPGlobaInfo.cardNo);
	        }
	        //设置银行卡类型
	        if (CPGlobaInfo.cardTypeName != null && !CPGlobaInfo.cardTypeName.equals("")) {
	        	cardTypeView.setText(CPGlobaInfo.cardTypeName);
	        }
		} else {
			//借记卡类型
	        cardTypeView = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_card_type"));
	      //卡号
	        cardNumberView = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_card_num"));
	        cardNumberInput = (EditText)findViewById(Utils.getResourceId(Utils.packageName, "id", "et_card_num"));
	        //设置卡号
	        if (CPGlobaInfo.cardNo != null && !CPGlobaInfo.cardNo.equals("")) {
	        	cardNumberView.setText(CPGlobaInfo.cardNo);
	        	authInfo.setCardNo(CPGlobaInfo.cardNo);
	        } else {
	        	// Showing cardNumberInput makes onClick read and require a typed card number.
	        	cardNumberView.setVisibility(View.GONE);
	        	cardNumberInput.setVisibility(View.VISIBLE);
	        }
	        //设置银行卡类型
	        if (CPGlobaInfo.cardTypeName != null && !CPGlobaInfo.cardTypeName.equals("")) {
	        	cardTypeView.setText(CPGlobaInfo.cardTypeName);
	        }
		}
	}
	
	/**
	 * Dismissing here keeps the dialog window from staying attached while the activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		// The callback runs only when isFinishing() is true, so a destroy caused by a
		// configuration change does not report a result.
		super.onDestroy();
		// sdk模式：界面关闭时把认证结果交给宿主注册的回调
		if (Utils.resultFlag && isFinishing() && Utils.getValbeDorResultCallBack() != null)
			Utils.getValbeDorResultCallBack().onPayResult(this);
	}
	
	/**
	 * 点击事件执行
	 */
	public void onClick(View source) {
		//设置按钮响应间隔
		if(Utils.isRapidRepeat()) return;
		
		// Utils.isRapidRepeat() can drop a click before any branch is reached; otherwise the view
		// id picks the branch.
		if (source.getId() == Utils.getResourceId(Utils.packageName, "id", "btn_back")) { //首页返回
			Utils.showExitConfirm(DebitCardAuth.this);
		} else if(source.getId() == Utils.getResourceId(Utils.packageName, "id", "btn_ok")) { //确定
			// Any exception thrown while checking fields or starting a task is printed, and the
			// click then does nothing else.
			try{
				//身份认证要素检查
				if (Utils.resultFlag) {
					// 认证类型为0
		        	if("0".equals(authInfo.getAuthType())){
		        		//密码
			        	String password = passwordButton.getText().toString().trim();
			        	//检查密码
			        	if(password != null && !password.equals("")) {
			        		//检查密码长度
			        		if(password.length() != 6) {
			        			// Length is counted after trim, so " 123456 " passes as six
			        			// characters.
			        			Toast.makeText(DebitCardAuth.this,
			        								"请输入长度为6的密码", Toast.LENGTH_SHORT).show();
			        			return;
			        		}
			        		// encryptPin combines the PIN with authInfo's card number and
			        		// CPGlobaInfo.pinParam; the five trailing empty strings leave the
			        		// optional fields blank.
			        		new AuthTask(DebitCardAuth.this, 
								        		authInfo.getIdType(),   //证件类型
								        		authInfo.getIdNo(),   //证件号码
								        		authInfo.getName(),   //证件姓名
								        		PinCipher.encryptPin(password,
								        							 authInfo.getCardNo(),
								        							 CPGlobaInfo.pinParam), //银行卡密码
								        		"",             //联行号
								        		"",             //联系地址
								        		"",             //支行名称
								        		"",             //短信验证码
								        		"").execute(); //手机号码
			        	} else {
			        		Toast.makeText(DebitCardAuth.this, //密码
			        				"密码不能为空！", Toast.LENGTH_SHORT).show();
			        	}
		        	}
				} else {
					 //当为银行卡鉴权时
					if("48080000".equals(CPGlobaInfo.bizType)) {
						//密码
			        	String password = passwordButton.getText().toString().trim();
			        	//检查密码
			        	if(password != null && !password.equals("")) {
			        		//检查密码长度
			        		if(password.length() != 6) {
			        			Toast.makeText(DebitCardAuth.this,
			        								"请输入长度为6的密码", Toast.LENGTH_SHORT).show();
			        			return;
			        		}
			        		// This bizType sends only the encrypted PIN; name, ID type and ID
			        		// number go as empty strings.
			        		new AuthTask(DebitCardAuth.this, 
								        		"",   //证件类型
								        		"",   //证件号码
								        		"",   //证件姓名
								        		PinCipher.encryptPin(password,
								        							 authInfo.getCardNo(),
								        							 CPGlobaInfo.pinParam), //银行卡密码
								        		"",             //联行号
								        		"",             //联系地址
								        		"",             //支行名称
								        		"",             //短信验证码
								        		"").execute(); //手机号码 
			        	} else {
			        		Toast.makeText(DebitCardAuth.this, //密码
			        				"密码不能为空！", Toast.LENGTH_SHORT).show();
			        	}
					} else {
						//姓名
			        	if(nameInput.isShown()) {
			        		// isShown is true only when the input and all its ancestors are
			        		// visible; when the value came from the global, the input is hidden
			        		// and the else branch reuses the global.
			        		String name = nameInput.getText().toString().trim();
				        	if(name != null && !name.equals("")) {
				        		authInfo.setName(name);
				        		// Writing back to the global keeps the typed value if a later
				        		// check fails and the user taps again.
				        		CPGlobaInfo.certName = authInfo.getName(); //姓名
				        	} else {
				        		Toast.makeText(DebitCardAuth.this, //姓名
				        					"姓名不能为空！", Toast.LENGTH_SHORT).show();
				        		return;
				        	}
			        	} else {
			        		// An empty global copies nothing, so authInfo keeps any value it
			        		// already had.
			        		if(!"".equals(CPGlobaInfo.certName))
			        			authInfo.setName(CPGlobaInfo.certName);
			        	}
			        	//证件类型
			        	if(idTypeSpinner.isShown()) {
			        		// A null or placeholder selection is rejected before toIdTypeCode
			        		// runs, so its empty-string result is never stored from here.
			        		String idType = (String)idTypeSpinner.getSelectedItem();
				        	if(idType != null && !idType.equals("") && !"证件类型".equals(idType)) {
				        		authInfo.setIdType(this.toIdTypeCode(idType));
				        		CPGlobaInfo.idType = authInfo.getIdType(); //证件类型
				        	} else {
				        		Toast.makeText(DebitCardAuth.this, //证件类型
				        					"证件类型不能为空！", Toast.LENGTH_SHORT).show();
				        		return;
				        	}
			        	} else {
			        		if(!"".equals(CPGlobaInfo.idType))
			        			authInfo.setIdType(CPGlobaInfo.idType);
			        	}
			        	//证件号码
			        	if(idNumberInput.isShown()) {
			        		String idNo = idNumberInput.getText().toString().trim();
				        	if(idNo != null && !idNo.equals("")) {
				        		authInfo.setIdNo(idNo);
				        		CPGlobaInfo.idNo = authInfo.getIdNo(); //证件号码
				        	} else {
				        		Toast.makeText(DebitCardAuth.this, //证件号码
				        					"证件号码不能为空！", Toast.LENGTH_SHORT).show();
				        		return;
				        	}
			        	} else {
			        		if(!"".equals(CPGlobaInfo.idNo))
			        			authInfo.setIdNo(CPGlobaInfo.idNo);
			        	}
			        	//卡号
			        	if(cardNumberInput.isShown()) {
			        		// The card number is required before the PIN, since encryptPin needs
			        		// authInfo's card number.
			        		String cardNo = cardNumberInput.getText().toString().trim();
				        	if(cardNo != null && !cardNo.equals("")) {
				        		authInfo.setCardNo(cardNo);
				        		CPGlobaInfo.cardNo = authInfo.getCardNo(); //卡号
				        	} else {
				        		Toast.makeText(DebitCardAuth.this, //卡号
				        					"卡号不能为空！", Toast.LENGTH_SHORT).show();
				        		return;
				        	}
			        	} else {
			        		if(!"".equals(CPGlobaInfo.cardNo))
			        			authInfo.setCardNo(CPGlobaInfo.cardNo);
			        	}
			        	//判断是否短信鉴权
			        	if("0".equals(authInfo.getAuthType())) {
			        		//是否需要预留手机号
			        		if("0".equals(CPGlobaInfo.smsAuthFlag)
			        			&& "0".equals(CPGlobaInfo.reservePhoneFlag)) { //需要预留手机号
			        			//手机号
					        	if(phoneNumberInput.isShown()) {
					        		String phoneNo = phoneNumberInput.getText().toString().trim();
						        	if(phoneNo != null && !phoneNo.equals("")) {
						        		// The number must be 7 to 11 ASCII digits: 13800138000
						        		// passes, while 138-0013-8000 and +8613800138000 fail.
						        		if(!isValidPhone(phoneNo)) {
						        			Toast.makeText(DebitCardAuth.this,
						        									"请输入有效的手机号码！",
						        									Toast.LENGTH_SHORT).show();
						        			return;
						        		}
						        		authInfo.setPhoneNo(phoneNo);
						        		CPGlobaInfo.phoneNo = authInfo.getPhoneNo(); //手机号码
						        	} else {
						        		Toast.makeText(DebitCardAuth.this, //手机号码
						        					"手机号码不能为空！", Toast.LENGTH_SHORT).show();
						        		return;
						        	}
					        	} else {
					        		if(!"".equals(CPGlobaInfo.phoneNo))
					        			authInfo.setPhoneNo(CPGlobaInfo.phoneNo);
					        	}
			        		}

				        	//密码
				        	String password = passwordButton.getText().toString().trim();
				        	//检查密码
				        	if(password != null && !password.equals("")) {
				        		//检查密码长度
				        		if(password.length() != 6) {
				        			// Checks run in order: phone, then PIN length, then SMS code,
				        			// so the first failing check decides which toast appears.
				        			Toast.makeText(DebitCardAuth.this,
				        								"请输入长度为6的密码", Toast.LENGTH_SHORT).show();
				        			return;
				        		}
				        		
				        		//是否需要预留手机号
				        		if("0".equals(CPGlobaInfo.smsAuthFlag)
				        			&& "0".equals(CPGlobaInfo.reservePhoneFlag)) {
				        			//短信验证码
								    String smsCode = smsCodeInput.getText().toString().trim();
						        	// In the SMS path the code must also be exactly 6 characters
						        	// after trim before CheckSmsTask is started.
						        	if(smsCode != null && !smsCode.equals("")) {
						        		//检查短信验证码长度
						        		if(smsCode.length() != 6) {
						        			Toast.makeText(DebitCardAuth.this,
							        								"请输入有效的验证码", Toast.LENGTH_SHORT).show();
							        		return;
						        		} else {
						        			// CheckSmsTask receives all of authInfo and the
						        			// encrypted PIN, not separate identity strings as
						        			// AuthTask does.
						        			new CheckSmsTask(DebitCardAuth.this,
			        								 smsCode,
			        								 authInfo,
						        					 PinCipher.encryptPin(password,
					        							    			authInfo.getCardNo(),
					        							    			CPGlobaInfo.pinParam) //密码密文
						        					   ).execute();
						        		}
						        	} else {
						        		Toast.makeText(DebitCardAuth.this, //验证码
						        					"验证码不能为空！", Toast.LENGTH_SHORT).show();
						        	}
				        		} else {
				        			//非短信验证
				        			new AuthTask(DebitCardAuth.this, 
										          authInfo.getIdType(),   //证件类型
										          authInfo.getIdNo(),   //证件号码
										          authInfo.getName(),   //证件姓名
										          PinCipher.encryptPin(password,
										        	    			            authInfo.getCardNo(),
										        	    			            CPGlobaInfo.pinParam), //银行卡密码
										          "",             //联行号
										          "",             //联系地址
										          "",             //支行名称
										          "",             //短信验证码
										          "").execute(); //手机号码
				        		}
				        	} else {
				        		Toast.makeText(DebitCardAuth.this, //密码
				        						"密码不能为空！", Toast.LENGTH_SHORT).show();
				        	}
			        	} else if("1".equals(authInfo.getAuthType())){
			        		//手机号
				        	if(phoneNumberInput.isShown()) {
				        		// Auth type "1" needs no PIN: the phone and SMS code are checked,
				        		// and CheckSmsTask gets an empty cipher string.
				        		String phoneNo = phoneNumberInput.getText().toString().trim();
					        	if(phoneNo != null && !phoneNo.equals("")) {
					        		if(!isValidPhone(phoneNo)) {
					        			Toast.makeText(DebitCardAuth.this,
					        									"请输入有效的手机号码！",
					        									Toast.LENGTH_SHORT).show();
					        			return;
					        		}
					        		authInfo.setPhoneNo(phoneNo);
					        		CPGlobaInfo.phoneNo = authInfo.getPhoneNo(); //手机号码
					        	} else {
					        		Toast.makeText(DebitCardAuth.this, //手机号码
					        					"手机号码不能为空！", Toast.LENGTH_SHORT).show();
					        		return;
					        	}
				        	} else {
				        		if(!"".equals(CPGlobaInfo.phoneNo))
				        			authInfo.setPhoneNo(CPGlobaInfo.phoneNo);
				        	}
			        		
						    String smsCode = smsCodeInput.getText().toString().trim();
				        	if(smsCode != null && !smsCode.equals("")) {
				        		//检查短信验证码长度
				        		if(smsCode.length() != 6) {
				        			Toast.makeText(DebitCardAuth.this,
					        								"请输入有效的验证码", Toast.LENGTH_SHORT).show();
					        		return;
				        		} else {
				        			
				        			new CheckSmsTask(DebitCardAuth.this,
	        								 smsCode,
	        								 authInfo,
	        								 "").execute(); //密码密文
				        		}
				        	} else {
				        		Toast.makeText(DebitCardAuth.this, //验证码
				        					"验证码不能为空！", Toast.LENGTH_SHORT).show();
				        	}
			        	}
					}
				}
			}catch(Exception e) {
				// Exceptions are not shown to the user; the form stays as it is.
				e.printStackTrace();
			}
		} else if (source.getId() == Utils.getResourceId(Utils.packageName, "id", "btn_help")) { //帮助
			//跳转帮助
			Intent intentHelp = new Intent(DebitCardAuth.this, HelpMain.class);
            // Help opens on top of this screen, which stays on the back stack.
            startActivity(intentHelp); 
		} else if (source.getId() == Utils.getResourceId(Utils.packageName, "id", "et_password")) { //密码
			// The keyboard is titled 6位银行卡密码 and takes at most 6 characters; in standalone mode
			// the form also scrolls so the field is not covered.
			this.showPasswordKeyboard("et_password", "6位银行卡密码", 6);
			if (!Utils.resultFlag) {
				// scrollTo takes a y offset equal to the display height; ScrollView limits it to
				// the content, so this lands at or near the bottom.
				scrollView.scrollTo(0, this.getWindowManager().
						   getDefaultDisplay().getHeight()); //向上滚动
			}
		} else if (source.getId() == Utils.getResourceId(Utils.packageName, "id", "btn_get_dynamic_sms")) { //重发验证码
			String phone;
			//手机号
			if(!phoneNumberInput.isShown() && !"".equals(CPGlobaInfo.phoneNo)) {
				// A hidden input with a null global also takes this branch and gives null, which
				// the empty check below rejects with a toast.
				phone = CPGlobaInfo.phoneNo;
			} else {
			    phone = phoneNumberInput.getText().toString().trim();
			}
			if(phone != null && !phone.equals("")) {
				if(!isValidPhone(phone)) {
					Toast.makeText(DebitCardAuth.this, "请输入有效的手机号码！",  Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				Toast.makeText(DebitCardAuth.this, "请输入有效的手机号！",  Toast.LENGTH_SHORT).show();
				return;
			}
			//获取短信验证码
			new SmsCodeRequestTask(this, phone).execute();
			// The phone number is recorded only after it passes validation, so authInfo never
			// holds a rejected number from this path.
			this.authInfo.setPhoneNo(phone);
			//重发验证码按钮
			this.smsCountdown.bindButton(this.getSmsButton);
			// The timer is bound to getSmsButton before it starts, so the countdown can control
			// that button from its first tick.
			this.smsCountdown.start();
			//短信发送提示
			Toast.makeText(DebitCardAuth.this, "请注意查收短信",
						   Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 证件类型编码到中文名称的转换
	 * @param idType：证件类型编码
	 * @return String：证件类型中文名称
	 */
	private String toIdTypeName(String idType) {
		// Codes 01 to 07 map to the same index, 99 maps to index 8, and any other code falls
		// through: "03" gives idTypeNames[3], "10" gives idTypeNames[0].
		if(idType.equals("01"))
			return this.idTypeNames[1];
		else if(idType.equals("02"))
			return this.idTypeNames[2];
		else if(idType.equals("03"))
			return this.idTypeNames[3];
		else if(idType.equals("04"))
			return this.idTypeNames[4];
		else if(idType.equals("05"))
			return this.idTypeNames[5];
		else if(idType.equals("06"))
			return this.idTypeNames[6];
		else if(idType.equals("07"))
			return this.idTypeNames[7];
		else if(idType.equals("99"))
			return this.idTypeNames[8];
		// Any unmatched code, including an empty one, lands on the first entry.
		return this.idTypeNames[0];
	}
	
	/**
	 * 证件类型中文名称到编码的转换
	 * @param idTypeName：证件类型中文名称
	 * @return String：证件类型编码
	 */
	public static String toIdTypeCode(String idTypeName) {
		// Compares against fixed names, so the spinner entries must match them exactly: 护照 gives
		// "03", 证件类型 gives "", and any other name gives "99".
		if(idTypeName.equals("身份证"))
			return "01";
		else if(idTypeName.equals("军官证"))
			return "02";
		else if(idTypeName.equals("护照"))
			return "03";
		else if(idTypeName.equals("回乡证"))
			return "04";
		else if(idTypeName.equals("台胞证"))
			return "05";
		else if(idTypeName.equals("警官证"))
			return "06";
		else if(idTypeName.equals("士兵证"))
			return "07";
		else if(idTypeName.equals("证件类型"))
			return "";
		// Names not in the list, including misspelled ones, are sent as code 99.
		return "99";
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through the same exit confirmation as the on-screen back button rather than
		// closing the screen at once.
		Utils.showExitConfirm(DebitCardAuth.this);
	}
	
	/**
	 * 利用正则表达式判断字符串是否为7到11位数字的手机号
	 */  
	public static boolean isValidPhone(String value) {  
	    // null and "" return false before the regex runs; the pattern is anchored at both ends, so
	    // 12 digits or any non-digit fail.
	    if(value != null && !value.equals(""))  
	        return  Pattern.compile("^\\d{7,11}$").matcher(value).matches();  
	    else  
	        return false;  
	}
	
	/**
	 * 输入密码(键盘和模拟键盘切换)
	 * @param fieldId调用键盘的组件ID，用于判断键盘类型为软键盘还是模拟键盘
	 * @param title模拟键盘的标题
	 * @param maxLen：密码最大长度
	 */
	private void showPasswordKeyboard(String fieldId, String title, int maxLen){
		//模拟键盘标识
		ServerConfig.useCustomKeyboard = true;
		
		//隐藏输入法键盘
		InputMethodManager imm = (InputMethodManager)this.getSystemService(
								Context.INPUT_METHOD_SERVICE); //获得输入状态
		// The soft keyboard is hidden through passwordButton's window token whatever fieldId
		// names, so the custom keyboard does not show over an open system keyboard.
		imm.hideSoftInputFromWindow(passwordButton.
								getWindowToken(),
								0);
		
		  // The target view and its id are both resolved from fieldId, with maxLen capping input
		  // and the named style and layout used for the keyboard dialog.
		  Utils.showKeyboard(DebitCardAuth.this,   
		    			this.findViewById(Utils.getResourceId(Utils.packageName, "id", fieldId)),  
					    Utils.getResourceId(Utils.packageName, "id", fieldId),  
					    maxLen,   
					    false,   
					    null,   
					    null,   
					    title, 
					    Utils.getResourceId(Utils.packageName, "style", "cpay_MyDialog"), 
					    Utils.getResourceId(Utils.packageName, "layout", "valbedor_keyboard_dialog"));
	}
	
	/**
	     * 开始认证
	     */
	    private void startAuth() {
	    	//清空
	    	Utils.activityTag = ""; //初始化活动窗口
	    	//初始化应用包名
	    	Utils.setPackageName(this.getPackageName());
	    	
	    	//参数初始化
	    	CPGlobaInfo.init();
	    	
	        //初始化环境
	        Utils.loadAuthConfig(this);
	        
	      //接收参数
	    	String authXml = this.getIntent().getStringExtra("authXml");
	    	
	        /**
	         * 解析传送过来的数据
	         */
	        AuthXmlParser parser = new AuthXmlParser();
	        // startAuth resets Utils.activityTag, sets the package name and runs
	        // CPGlobaInfo.init() before the parse, so any reset in init cannot wipe the values
	        // parsed next.
	        String orgData = null;
	        try{	 
	        	// A failed decrypt or parse is only printed; the checks below then decide from
	        	// whatever the globals hold.
	        	orgData = Utils.decrypt(authXml); //解密
	        	// Parse mode 5 selects how AuthXmlParser reads the incoming authorization data
	        	// into the globals.
	        	parser.setParseMode(5);
	        	parser.parse(new StringReader(orgData));
	        }catch (Exception e) {
	            e.printStackTrace();
	        }
	     
	        // The same 9902 code and tip go out for each missing field, and only the detail text
	        // says which field failed.
	        String tips = "非法调用";
	        
	        /**
	         * 检查商户信息
	         */
	        if (CPGlobaInfo.appSysId==null || CPGlobaInfo.appSysId.equals("")) {  
	        	// A missing appSysId, card number, ID type or name returns before authInfo is
	        	// built and before InitTask runs; idNo is copied later without a check.
	        	Utils.showResultDialog(DebitCardAuth.this,
	        									"9902",
	        									tips,
	        									"商户系统编号为空");
				return;
	        }
	        
	      //检查是否存在银行卡号
	    	if(CPGlobaInfo.cardNo == null || CPGlobaInfo.cardNo.equals("")) { 
	    		Utils.showResultDialog(DebitCardAuth.this,
        									"9902",
        									tips,
        									"银行卡号为空");
				return;
	    	} 
	    	
	    	//检查证件类型
	    	if(CPGlobaInfo.idType == null || CPGlobaInfo.idType.equals("")) { 
	    		Utils.showResultDialog(DebitCardAuth.this,
	        									"9902",
	        									tips,
	        									"证件类型为空");
				return;
	    	}
	    	if(CPGlobaInfo.certName == null || CPGlobaInfo.certName.equals("")) { 
	    		Utils.showResultDialog(DebitCardAuth.this,
	        									"9902",
	        									tips,
	        									"证件姓名为空");
				return;
	    	}
	    	
	    	//传入公共参数
	    	authInfo = new AuthFields();
	    	// authInfo is filled only after every check passes, so in SDK mode it exists only once
	    	// the required fields are known.
	    	authInfo.setMerchantId(CPGlobaInfo.appSysId); //商户号
	    	authInfo.setTradeNo(CPGlobaInfo.tradeNo); //交易流水号
	    	authInfo.setName(CPGlobaInfo.certName); //证件姓名
	    	authInfo.setIdType(CPGlobaInfo.idType); //证件类型
	    	authInfo.setIdNo(CPGlobaInfo.idNo); //证件号码
	    	
	    	//获取真机型号   
	    	CPGlobaInfo.terminalModel = Build.MODEL;
	    	//android系统版本号
	    	CPGlobaInfo.terminalOs = "Android "+Build.VERSION.RELEASE;
	    	//获取手机Imei码
	    	CPGlobaInfo.terminalPhysicalNo = ((TelephonyManager)(this.getSystemService(
					Context.TELEPHONY_SERVICE))).getDeviceId();
	    		
	    	// Device model, an OS string such as "Android 9" and the telephony device id are
	    	// stored in the globals before InitTask starts, so they are already set when it runs.
	    	new InitTask(DebitCardAuth.this).execute();
	    }
}
