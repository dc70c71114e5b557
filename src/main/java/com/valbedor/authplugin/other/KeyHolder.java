package com.valbedor.authplugin.other;

public class KeyHolder {
	private String name;
	private String value;
	final ParseContext owner;

	public KeyHolder(ParseContext parsecontext) {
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
