/*
 * Mutable holder for a test and a production auth value, both null until set, tied to the
 * ParseContext it was created with.
 */
package com.valbedor.authplugin.other;

public class AuthValueHolder {
	private String testAuthValue;
	private String proAuthValue;
	final ParseContext owner;

	public AuthValueHolder(ParseContext parsecontext) {
		super();
		owner = parsecontext;
	}

	public String getTestAuthValue() {
		return testAuthValue;
	}

	public void setTestAuthValue(String testAuthValue) {
		this.testAuthValue = testAuthValue;
	}

	public String getProAuthValue() {
		return proAuthValue;
	}

	public void setProAuthValue(String proAuthValue) {
		this.proAuthValue = proAuthValue;
	}
}
