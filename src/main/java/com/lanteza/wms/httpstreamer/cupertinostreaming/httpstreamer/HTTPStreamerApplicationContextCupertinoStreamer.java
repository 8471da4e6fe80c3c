package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

public class HTTPStreamerApplicationContextCupertinoStreamer {
	/**
	 * Starts null. The example and the test set it before their requests so that 4xx answers carry
	 * it.
	 */
	private String cacheControlStatus4xx = null;

	/**
	 * the Cache-Control value sent with 4xx answers, null for none
	 */
	public String getCacheControlStatus4xx() {
		return cacheControlStatus4xx;
	}

	public void setCacheControlStatus4xx(String cacheControlStatus4xx) {
		this.cacheControlStatus4xx = cacheControlStatus4xx;
	}
}
