/*
 * Response side a handler writes into: one header at a time, plus the body.
 */
package com.lanteza.wms.http;

public interface IHTTPResponse {
	void setHeader(String name, String value);
	void setBody(byte[] body);
}
