package com.valbedor.authplugin.other;

public class AuthValueHolder {
	private String name;
	private String value;
	final ParseContext owner;

	public AuthValueHolder(ParseContext parsecontext) {
		super();
		owner = parsecontext;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
