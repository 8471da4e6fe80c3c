/*
 * Collects a status, headers and body as a handler fills them in, then turns them into the message
 * written to the connection.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse {
	private int responseCode = 200;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private byte[] body = new byte[0];

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	@Override
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	@Override
	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * the message that carries this response down the connection
	 */
	public RtmpResponseMessage getRTMPResponse() {
		// Headers are copied, so later setHeader calls don't change a message already built; the
		// body array is passed as is.
		return new RtmpResponseMessage(responseCode, new LinkedHashMap<>(headers), body);
	}
}
