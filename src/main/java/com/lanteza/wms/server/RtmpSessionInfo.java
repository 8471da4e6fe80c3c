/*
 * Keep-alive flag of one connection, on by default; volatile so that readers polling it see a
 * change made on another thread.
 */
package com.lanteza.wms.server;

public class RtmpSessionInfo {
	private volatile boolean tcpKeepAliveTimeoutEnabled = true;

	public boolean isTcpKeepAliveTimeoutEnabled() {
		return tcpKeepAliveTimeoutEnabled;
	}

	public void setTcpKeepAliveTimeoutEnabled(boolean tcpKeepAliveTimeoutEnabled) {
		this.tcpKeepAliveTimeoutEnabled = tcpKeepAliveTimeoutEnabled;
	}
}
