/*
 * Mutable pair of public-key strings, both null until set, linked to the ParseContext given at
 * construction.
 */
package com.valbedor.authplugin.other;

public class KeyHolder {
	private String umsPinPubKey;
	private String frontPubKey;
	final ParseContext owner;

	public KeyHolder(ParseContext parsecontext) {
		super();
		owner = parsecontext;
	}

	public String getUmsPinPubKey() {
		return umsPinPubKey;
	}

	public void setUmsPinPubKey(String umsPinPubKey) {
		this.umsPinPubKey = umsPinPubKey;
	}

	public String getFrontPubKey() {
		return frontPubKey;
	}

	public void setFrontPubKey(String frontPubKey) {
		this.frontPubKey = frontPubKey;
	}
}
