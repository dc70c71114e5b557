/*
 * Holds the card and identity details of one request as plain mutable fields, together with the
 * ParseContext it belongs to. Every field starts null and changes only through its setter. Some
 * fields have a getter as well as a setter, and some have only a setter, so this class never reads
 * those back.
 */
package com.valbedor.authplugin.other;

public class CardInfo {
	private String orderNo;// 商家预支付订单号
	private String realName;// 真实姓名
	private String idNo;// 身份证号码
	private String idType;// 证件类型
	private String smsCode;// 短信验证码
	private String merchantId;// 商户代码
	private String bankCard;// 银行卡号
	private String pin;
	private String mobile;
	private String sessionKey;
	private String reserved;
	private String merchantName;// 商户名称
	private String panType;// 卡类型：0借记卡，1贷记卡
	private String panBankName;// 发卡行名称
	private String merchantOrderDesc;
	private String merchantOrderAmt;
	private String email;
	/**
	 * Fixed at construction; it is the only field that no setter can replace.
	 */
	final ParseContext owner;

	/**
	 * Only the owner is set here. All card fields stay null until their setters run, and each
	 * getter returns null until then.
	 */
	public CardInfo(ParseContext parsecontext) {
		this.owner = parsecontext;
	}

	/**
	 * Setters store the value exactly as given, with no trimming or validation, and they accept
	 * null.
	 */
	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getIdNo() {
		return idNo;
	}

	public void setIdNo(String idNo) {
		this.idNo = idNo;
	}

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	public String getSmsCode() {
		return smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getBankCard() {
		return bankCard;
	}

	public void setBankCard(String bankCard) {
		this.bankCard = bankCard;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setReserved(String reserved) {
		this.reserved = reserved;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getPanType() {
		return panType;
	}

	public void setPanType(String panType) {
		this.panType = panType;
	}

	public String getPanBankName() {
		return panBankName;
	}

	public void setPanBankName(String panBankName) {
		this.panBankName = panBankName;
	}

	public void setMerchantOrderDesc(String merchantOrderDesc) {
		this.merchantOrderDesc = merchantOrderDesc;
	}

	public void setMerchantOrderAmt(String merchantOrderAmt) {
		this.merchantOrderAmt = merchantOrderAmt;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
