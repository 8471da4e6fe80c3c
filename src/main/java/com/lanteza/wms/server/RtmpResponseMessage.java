/*
 * Status, headers and body written to the client; each field is set once and keeps the given map
 * and array without copying.
 */
package com.lanteza.wms.server;

import java.util.Map;

public class RtmpResponseMessage {
	private final int status;
	private final Map<String, String> headers;
	private final byte[] body;

	public RtmpResponseMessage(int status, Map<String, String> headers, byte[] body) {
		this.status = status;
		this.headers = headers;
		this.body = body;
	}

	public int getStatus() {
		return status;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}
}
