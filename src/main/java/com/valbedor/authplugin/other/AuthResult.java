/*
 * Holds the response code and description from one server reply. Both stay null until the parser
 * sets them. The instance keeps the ParseContext it was created for.
 */
package com.valbedor.authplugin.other;

/**
 * 服务器应答结果：应答码及应答描述
 */
public class AuthResult {
	private String respCode;
	private String respDesc;
	final ParseContext owner;

	public AuthResult(ParseContext parsecontext) {
		owner = parsecontext;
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
}
