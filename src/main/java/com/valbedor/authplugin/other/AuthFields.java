/*
 * Holds the values of one authentication exchange as plain mutable strings with no validation, so
 * any field stays null until a caller sets it. The response code, description and signature sit
 * beside the merchant, order, identity, card and phone values, so one instance can carry both the
 * outgoing data and the reply.
 */
package com.valbedor.authplugin.other;

public class AuthFields {
	
	private String version;
	private String respCode;
	private String respDesc;
	private String signature;
	private String merchantId;
	private String orderNo;
	private String extra;
	private String tradeNo;
	private String name;
	private String idType;
	private String idNo;
	private String cardNo;
	private String phoneNo;
	// 认证类型：0为密码认证（sdk模式唯一支持的类型），1为短信认证
	private String authType = "0";
	
	/**
	 * Version has a setter but no getter, so outside code can write it but never read it back.
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	public String getRespCode() {
		return respCode;
	}
	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}
	public String getRespDesc() {
		return respDesc;
	}
	public void setRespDesc(String respDesc) {
		this.respDesc = respDesc;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getMerchantId() {
		return merchantId;
	}
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
	public String getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
	public String getExtra() {
		return extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	/**
	 * Like version, the trade number can only be written from outside.
	 */
	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIdType() {
		return idType;
	}
	public void setIdType(String idType) {
		this.idType = idType;
	}
	public String getIdNo() {
		return idNo;
	}
	public void setIdNo(String idNo) {
		this.idNo = idNo;
	}
	public String getCardNo() {
		return cardNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
	public String getPhoneNo() {
		return phoneNo;
	}
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}
	/**
	 * There is no setter, so every instance reports the default given at the declaration.
	 */
	public String getAuthType() {
		return authType;
	}
}
