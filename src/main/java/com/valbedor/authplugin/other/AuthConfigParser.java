/*
 * Reads an XML document with a pull parser and, depending on a mode number set beforehand, copies
 * the text of recognised elements into static fields of CPGlobaInfo, Utils and ServerUrls, or into
 * the holder objects and a list of BankItem. The four holders and each bank item are built with
 * the same ParseState created alongside the parser. Callers set the mode with setMode before
 * calling parse, then read results through the getters. respCode and respDesc are captured
 * whatever the mode. A later parse overwrites holder values, while bankList is only replaced when
 * mode 7 meets a CpPay element.
 */
package com.valbedor.authplugin.other;

import android.util.Xml;

import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AuthConfigParser {
	private PublicKeyConfig publicKeys;
	private PayerInfo payerInfo;
	private AuthValues authValues;
	/**
	 * One ParseState instance is handed to every holder and every bank item, so they all work
	 * against the same state object.
	 */
	private ParseState sharedState = new ParseState();
	private ResponseInfo response;
	// 解析器模式
	private int mode = 0;
	private XmlPullParser parser;
	private ArrayList bankList;

	public PublicKeyConfig getPublicKeys() {
		return publicKeys;
	}

	public PayerInfo getPayerInfo() {
		return payerInfo;
	}

	public AuthValues getAuthValues() {
		return authValues;
	}

	public ResponseInfo getResponse() {
		return response;
	}

	public ArrayList getBankList() {
		return bankList;
	}

	public AuthConfigParser() {
		publicKeys = new PublicKeyConfig(sharedState);
		payerInfo = new PayerInfo(sharedState);
		response = new ResponseInfo(sharedState);
		authValues = new AuthValues(sharedState);
		// The parser is created once and reused; each parse call gives it new input.
		parser = Xml.newPullParser();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public final void parse(Reader reader) throws XmlPullParserException, IOException {
		if (reader == null) {
			throw new NullPointerException("InputStream 不能为 空");
		}
		// setInput resets the parser, so the same instance can parse a second reader.
		parser.setInput(reader);
		BankItem bankItem = null;
		// The first event is START_DOCUMENT, where getName gives null; name is only compared in
		// the START_TAG and END_TAG branches, where an element name is present.
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			switch (type) {
			case XmlPullParser.START_TAG:
				switch (mode) {
				case 1:
					if (name.equals("CpPay")) {
						// This value is read from an attribute rather than from element text, so
						// the parser stays on the start tag.
						CPGlobaInfo.pluginSerialNo = parser.getAttributeValue(null,
								"pluginSerialNo");
					} else if (name.equals("configVersion")) {
						CPGlobaInfo.configVersion = parser.nextText();
					} else if (name.equals("updateUrl")) {
						// updateUrl 不做处理
					} else if (name.equals("cardTypeSupport")) {
						CPGlobaInfo.cardTypeSupport = parser.nextText();
					} else if (name.equals("keyVersion")) {
						CPGlobaInfo.keyVersion = parser.nextText();
					} else if (name.equals("pinPublicKey")) {
						CPGlobaInfo.pinPublicKey = parser.nextText();
					} else if (name.equals("configFile")) {
						CPGlobaInfo.configFile = parser.nextText();
					} else if (name.equals("msgExt")) {
						CPGlobaInfo.msgExt = parser.nextText();
					} else if (name.equals("configFileHash")) {
						CPGlobaInfo.configFileHash = parser.nextText();
					}
					break;
				case 2: // 支付请求
					if (name.equals("merchantName")) {
						payerInfo.setMerchantName(parser.nextText());
					} else if (name.equals("realName")) {
						payerInfo.setRealName(parser.nextText());
					} else if (name.equals("pan")) {
						payerInfo.setPan(parser.nextText());
					} else if (name.equals("panType")) {
						payerInfo.setPanType(parser.nextText());
					} else if (name.equals("idType")) {
						payerInfo.setIdType(parser.nextText());
					} else if (name.equals("idNo")) {
						payerInfo.setIdNo(parser.nextText());
					}
					else if (name.equals("merchantOrderDesc")) {
						payerInfo.setMerchantOrderDesc(parser.nextText());
					}
					else if (name.equals("mobileNumber")) {
						payerInfo.setMobileNumber(parser.nextText());
					} else if (name.equals("email")) {
						payerInfo.setEmail(parser.nextText());
					} else if (name.equals("merchantOrderAmt")) {
						payerInfo.setMerchantOrderAmt(parser.nextText());
					} else if (name.equals("payType")) // 支付类型
					{
						CPGlobaInfo.payType = parser.nextText();
					}
					break;
				case 3:
					if (name.equals("respSign"))
					{
						Utils.respSign = parser.nextText();
					}
					break;
				case 4:
					if (name.equals("config")) {
						// Index 0 takes the first attribute of config, whatever that attribute is
						// called.
						CPGlobaInfo.configVersion = parser.getAttributeValue(0);
					} // 更新公钥
					else if (name.equals("umsPinPubKey")) {
						publicKeys.setUmsPinPubKey(parser.nextText());
					} else if (name.equals("frontPubKey")) {
						publicKeys.setFrontPubKey(parser.nextText());
					}
					break;
				case 5:
					if (name.equals("appSysId")) // 应用系统 ID
					{
						CPGlobaInfo.appSysId = parser.nextText();
					} else if (name.equals("cardNo")) // 卡号
					{
						CPGlobaInfo.cardNo = parser.nextText();
					} else if (name.equals("cerType")) // 证件类型
					{
						CPGlobaInfo.cerType = parser.nextText();
					} else if (name.equals("cerNo")) // 证件号
					{
						CPGlobaInfo.cerNo = parser.nextText();
					} else if (name.equals("cerName")) // 姓名
					{
						CPGlobaInfo.cerName = parser.nextText();
					} else if (name.equals("cardMobile")) // 手机号
					{
						CPGlobaInfo.cardMobile = parser.nextText();
					} else if (name.equals("title")) // 界面标题
					{
						CPGlobaInfo.title = parser.nextText();
						Logger.debug("title: " + CPGlobaInfo.title);
					} else if (name.equals("sign")) // 签名
					{
						CPGlobaInfo.sign = parser.nextText();
					} else if (name.equals("env")) {
						// The env text chooses the server URL; a value other than PRODUCT,
						// INNERTEST or TEST leaves Utils.isProduction and ServerUrls.httpUrl as
						// they were.
						String environment = parser.nextText();
						Logger.debug("Environment: " + environment);
						if ("PRODUCT".equals(environment)) {
							Utils.isProduction = true;
							ServerUrls.httpUrl = ServerUrls.productUrl;
						} else if ("INNERTEST"
								.equals(environment)) {
							Utils.isProduction = false;
							ServerUrls.httpUrl = ServerUrls.innerTestUrl;
						} else if ("TEST".equals(environment)) {
							Utils.isProduction = false;
							ServerUrls.httpUrl = ServerUrls.testUrl;
						}
						Logger.debug("httpURL: " + ServerUrls.httpUrl);
					}
					break;
				case 6:
					if (name.equals("panType")) {
						payerInfo.setPanType(parser.nextText());
					} else if (name.equals("pan")) {
						payerInfo.setPan(parser.nextText());
					} else if (name.equals("panBankName")) // 发卡行
					{
						payerInfo.setPanBankName(parser.nextText());
					} else if (name.equals("panBankId")) // 页面条件判断
					{
						CPGlobaInfo.panBankId = parser.nextText();
					} else if (name.equals("isMob")) // 页面条件判断
					{
						CPGlobaInfo.isMob = parser.nextText();
					} else if (name.equals("isCVN2")) // 页面条件判断
					{
						CPGlobaInfo.isCVN2 = parser.nextText();
					} else if (name.equals("isExpire")) // 页面条件判断
					{
						CPGlobaInfo.isExpire = parser.nextText();
					} else if (name.equals("isSMS")) // 页面条件判断
					{
						CPGlobaInfo.isSMS = parser.nextText();
					}
					break;
				case 7: // 支持的银行列表
					if (name.equals("CpPay")) {
						// A CpPay start tag begins a fresh list; the supportBankList end tag adds
						// to this list, so CpPay has to come first.
						bankList = new ArrayList();
					} else if (name.equals("supportBankList")) {
						// Each supportBankList element creates one BankItem, and the bankName,
						// creditCard and debitCard children that follow fill it. For example, two
						// supportBankList blocks under CpPay give a list of two items.
						bankItem = new BankItem(sharedState);
					} else if (name.equals("bankName")) {
						bankItem.setBankName(parser.nextText());
					} else if (name.equals("creditCard")) {
						bankItem.setCreditCard(parser.nextText());
					} else if (name.equals("debitCard")) {
						bankItem.setDebitCard(parser.nextText());
					}
					break;
				case 9: // 读取 AuthValues
					if (name.equals("testAuthValue")) {
						authValues.setTestAuthValue(parser.nextText());
					} else if (name.equals("proAuthValue")) {
						authValues.setProAuthValue(parser.nextText());
					}
					break;
				}
				// This check runs after the mode switch for every start tag, so the response code
				// and description are stored in any mode.
				if (name.equals("respCode"))
				{
					response.setRespCode(parser.nextText());
				} else if (name.equals("respDesc"))
				{
					response.setRespDesc(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				// supportBankList has child elements and is never read with nextText, so next()
				// still reaches its end tag, which completes the current item.
				if (name.equals("supportBankList")) {
					bankList.add(bankItem);
				}

				break;
			}
			// After nextText the parser sits on that element's END_TAG, so this call moves past
			// it, and such end tags never reach the END_TAG branch.
			type = parser.next();
		}
	}
}
