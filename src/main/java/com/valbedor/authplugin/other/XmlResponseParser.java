/*
 * Walks an XML response with an Android pull parser and copies the text of recognised elements
 * into the static fields of CPGlobaInfo and HttpConfig, into the KeyInfo, CardInfo, AuthResult and
 * EnvConfig holders, or into a list of bank entries. The caller chooses which element names are
 * recognised by calling setParseMode before parse. Modes 0, 3 and any value not listed capture
 * nothing beyond respCode and respDesc, which are read in every mode. The holders are created once
 * per parser, so a later parse changes only the fields whose elements appear in that document.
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

public class XmlResponseParser {
	/**
	 * This one instance is passed to every holder, including each bank entry built in mode 7.
	 */
	private final EmptyResult sharedState = new EmptyResult();

	private XmlPullParser parser;
	private int parseMode = 0;
	private KeyInfo keyInfo = new KeyInfo(sharedState);
	private CardInfo cardInfo = new CardInfo(sharedState);
	private AuthResult response = new AuthResult(sharedState);
	private EnvConfig envConfig = new EnvConfig(sharedState);
	/**
	 * Stays null until mode 7 meets a CpPay start tag, which replaces it with a new list.
	 */
	private ArrayList bankList;
	
	public KeyInfo getKeyInfo() {
		return keyInfo;
	}
	
	public CardInfo getCardInfo() {
		return cardInfo;
	}
	
	public EnvConfig getEnvConfig() {
		return envConfig;
	}
	
	public AuthResult getResponse() {
		return response;
	}
	
	public ArrayList getBankList(){
		return bankList;
		
	}
	
	public XmlResponseParser() {
		parser = Xml.newPullParser();
	}

	/**
	 * Takes effect only for parse calls made after it and applies to every element of the
	 * document.
	 */
	public void setParseMode(int mode) {
		parseMode = mode;
	}

	public final void parse(Reader xmlReader) throws XmlPullParserException, IOException {
		if (xmlReader == null) {
			throw new NullPointerException("InputStream 不能为 空");
		}

		CardInfo2 bankInfo = null;
		// setInput resets the parser, so the same instance can be reused for another document.
		parser.setInput(xmlReader);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getName gives null for text events, so tagName is only compared under START_TAG and
			// END_TAG.
			String tagName = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				switch (parseMode) {
				case 0:
					break;

				case 1:
					if (tagName.equals("CpPay")) {
						// pluginSerialNo comes from an attribute of CpPay, not from element text.
						CPGlobaInfo.pluginSerialNo = parser.getAttributeValue(null,	"pluginSerialNo");
					} else if (tagName.equals("configVersion")) {
						// nextText leaves the parser on the element's end tag, and the next() at
						// the bottom of the loop steps past it, so that end tag never reaches the
						// END_TAG branch.
						CPGlobaInfo.configVersion = parser.nextText();						
					} else if (tagName.equals("updateUrl")) {
						// updateUrl is not used
					} else if (tagName.equals("cardTypeSupport")) {
						CPGlobaInfo.cardTypeSupport = parser.nextText();
					} else if (tagName.equals("keyVersion")) {
						CPGlobaInfo.keyVersion = parser.nextText();
					} else if (tagName.equals("pinPublicKey")) {
						CPGlobaInfo.pinPublicKey = parser.nextText();
					} else if (tagName.equals("configFile")) {
						CPGlobaInfo.configFile = parser.nextText();
					} else if (tagName.equals("msgExt")) {
						CPGlobaInfo.msgExt = parser.nextText();
					} else if (tagName.equals("configFileHash")) {
						CPGlobaInfo.configFileHash = parser.nextText();
					}
					break;

				case 2:
					if (tagName.equals("merchantName")) {
						cardInfo.setMerchantName(parser.nextText());
					} else if (tagName.equals("realName")) {
						cardInfo.setRealName(parser.nextText());
					} else if (tagName.equals("pan")) {
						cardInfo.setPan(parser.nextText());
					} else if (tagName.equals("panType")) {
						cardInfo.setPanType(parser.nextText());
					} else if (tagName.equals("idType")) {
						cardInfo.setIdType(parser.nextText());
					} else if (tagName.equals("idNo")) {
						cardInfo.setIdNo(parser.nextText());
					} else if (tagName.equals("merchantOrderDesc")) {
						cardInfo.setMerchantOrderDesc(parser.nextText());
					} else if (tagName.equals("mobileNumber")) {
						cardInfo.setMobileNumber(parser.nextText());
					} else if (tagName.equals("email")) {
						cardInfo.setEmail(parser.nextText());
					} else if (tagName.equals("merchantOrderAmt")) {
						cardInfo.setMerchantOrderAmt(parser.nextText());
					} else if (tagName.equals("payType")) {
						CPGlobaInfo.payType = parser.nextText();
					}
					break;

				case 3:
					break;

				case 4:
					if (tagName.equals("config")) {
						// Reads the first attribute of config whatever its name, into the same
						// field that mode 1 fills from configVersion text.
						String xConfig = parser.getAttributeValue(0);
						CPGlobaInfo.configVersion = xConfig;
					} else if (tagName.equals("umsPinPubKey")) {
						keyInfo.setUmsPinPubKey(parser.nextText());
					} else if (tagName.equals("frontPubKey")) {
						keyInfo.setFrontPubKey(parser.nextText());
					}
					break;

				case 5:
					if (tagName.equals("appSysId")) {
						CPGlobaInfo.appSysId = parser.nextText();
					} else if (tagName.equals("cardNo")) {
						CPGlobaInfo.cardNo = parser.nextText();
					} else if (tagName.equals("cerType")) {
						CPGlobaInfo.cerType = parser.nextText();
					} else if (tagName.equals("cerNo")) {
						CPGlobaInfo.cerNo = parser.nextText();
					} else if (tagName.equals("cerName")) {
						CPGlobaInfo.cerName = parser.nextText();
					} else if (tagName.equals("cardMobile")) {
						CPGlobaInfo.cardMobile = parser.nextText();
					} else if (tagName.equals("sign")) {
						CPGlobaInfo.sign = parser.nextText();
					} else if(tagName.equals("env")) { 
						String env = parser.nextText();
						Logger.debug("Environment: " + env);
						
						// Any value other than these three, including empty text, leaves isProduct
						// and HttpConfig.url as they were.
						if("PRODUCT".equals(env)) {
							Utils.isProduct = true;
							HttpConfig.url = HttpConfig.productUrl;
						} else if("INNERTEST".equals(env)) {
							Utils.isProduct = false;
							HttpConfig.url = HttpConfig.innerTestUrl;
						} else if("TEST".equals(env)) {
							Utils.isProduct = false;
							HttpConfig.url = HttpConfig.testUrl;
						}
						
						Logger.debug("httpURL: " + HttpConfig.url);
					}                         
					break;

				case 6:
					// pan and panType go through the same cardInfo setters as in mode 2, so a mode
					// 6 parse overwrites those two values.
					if (tagName.equals("panType")) {					
						cardInfo.setPanType(parser.nextText());
					} else if (tagName.equals("pan")) {
						cardInfo.setPan(parser.nextText());
					} else if (tagName.equals("panBankName")) {
						cardInfo.setPanBankName(parser.nextText());
					} else if (tagName.equals("panBankId")) {
						CPGlobaInfo.panBankId = parser.nextText();
					} else if (tagName.equals("isMob")) {
						CPGlobaInfo.isMob = parser.nextText();
					} else if (tagName.equals("isCVN2")) {
						CPGlobaInfo.isCVN2 = parser.nextText();
					} else if (tagName.equals("isExpire")) {
						CPGlobaInfo.isExpire = parser.nextText();
					} else if (tagName.equals("isSMS")) {
						CPGlobaInfo.isSMS = parser.nextText();
					}
					break;
				case 7:
					// A bank entry is built in three steps: a supportBankList start tag creates
					// it, the bankName, creditCard and debitCard elements fill it, and the
					// matching end tag appends it to bankList.
					if(tagName.equals("CpPay")) {
						// 创建一个新的对象
						bankList = new ArrayList();	
					} else if(tagName.equals("supportBankList")) {
						bankInfo = new CardInfo2(sharedState);
					} else if (tagName.equals("bankName")) {
						// Element names map to differently named setters: bankName to cardType,
						// creditCard to cardName and debitCard to cardNumber.
						bankInfo.setCardType(parser.nextText());
					} else if (tagName.equals("creditCard")) {
						bankInfo.setCardName(parser.nextText());						
					} else if (tagName.equals("debitCard")) {
						bankInfo.setCardNumber(parser.nextText());
					} 
					break;
				case 9:
					if (tagName.equals("testValue")) {
						envConfig.setTestValue(parser.nextText());
					} else if (tagName.equals("proValue")) {
						envConfig.setProValue(parser.nextText());						
					}					
					break;
				default:
					break;
				}

				// Checked after the mode switch, so a document parsed in any mode still records
				// its result code and message in response.
				if (tagName.equals("respCode")) {
					response.setCode(parser.nextText());
				} else if (tagName.equals("respDesc")) {
					response.setMessage(parser.nextText());
				}
				
				break;
			case XmlPullParser.END_TAG:
				// The loop reaches this end tag because supportBankList text is never read with
				// nextText.
				if (tagName.equals("supportBankList")) {
						// 把对象添加到对象到ArrayList中
					bankList.add(bankInfo);
				}
				break;
			case XmlPullParser.TEXT:
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
	}
}
