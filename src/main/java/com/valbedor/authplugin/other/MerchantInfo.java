/*
 * Holds merchant, card and identity fields as plain strings, with a getter and setter for each
 * except the order amount.
 */
package com.valbedor.authplugin.other;

/**
 * 校验信息实体类
 *     交易金额
 *     真实姓名
 *     证件号码
 *     证件类型
 *     卡类型
 *     交易卡号
 *     商户名称
 */

public class MerchantInfo {

    /**
     * 商户名称
     */
    private String merchantName;

    /**
     * 卡类型
     */
    private String panType;

    /**
     * 交易卡号
     */
    private String pan;

    /**
     * 证件类型
     */
    private String idType;

    /**
     * 证件号码
     */
    private String idNo;

    /**
     * 真实姓名
     */
    private String realName;

    /**
     * 交易金额
     */
    private String merchantOrderAmt;

    /**
     * The amount can only be written; this class has no getter for it.
     */
    public void setMerchantOrderAmt(String merchantOrderAmt) {
        this.merchantOrderAmt = merchantOrderAmt;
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

    public String getPanType() {
        return panType;
    }

    public void setPanType(String panType) {
        this.panType = panType;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * The card number is exposed as pan here, with no validation or formatting.
     */
    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }
}
