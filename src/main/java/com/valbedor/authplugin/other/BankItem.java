package com.valbedor.authplugin.other;

public class BankItem {
	private String primary;
	private String secondary;
	private String tertiary;
	final ParseContext owner;

	public BankItem(ParseContext parsecontext) {
		super();
		owner = parsecontext;
	}

	public String getPrimary() {
		return primary;
	}

	public void setPrimary(String primary) {
		this.primary = primary;
	}

	public String getSecondary() {
		return secondary;
	}

	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}

	public String getTertiary() {
		return tertiary;
	}

	public void setTertiary(String tertiary) {
		this.tertiary = tertiary;
	}
}
