/*
 * Plain mutable record of a bank's name plus credit-card and debit-card fields, all null until
 * set, kept with the ParseContext passed in at construction.
 */
package com.valbedor.authplugin.other;

public class BankItem {
	private String bankName;
	private String creditCard;
	private String debitCard;
	final ParseContext owner;

	public BankItem(ParseContext parsecontext) {
		super();
		owner = parsecontext;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getCreditCard() {
		return creditCard;
	}

	public void setCreditCard(String creditCard) {
		this.creditCard = creditCard;
	}

	public String getDebitCard() {
		return debitCard;
	}

	public void setDebitCard(String debitCard) {
		this.debitCard = debitCard;
	}
}
