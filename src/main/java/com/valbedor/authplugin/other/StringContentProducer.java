/*
 * Supplies an HTTP entity body by writing the content string's bytes to the stream. contentType,
 * encoding and owner are held but not read here.
 */
package com.valbedor.authplugin.other;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

/**
 * 服务请求消息内容
 */
class StringContentProducer implements ContentProducer {

	public String contentType;
	public String content;
	public String encoding;
	final ServerResponse owner;

	/**
	 * @param owner
	 *            所属请求
	 */
	StringContentProducer(ServerResponse owner) {
		this.owner = owner;
	}

	/**
	 * @param outputstream
	 *            写入流
	 */
	@Override
	public void writeTo(OutputStream outputstream) throws IOException {
		DataOutputStream output = new DataOutputStream(outputstream);
		// getBytes uses the platform default charset, not the encoding field.
		output.write(content.getBytes());
		output.flush();
	}
}
