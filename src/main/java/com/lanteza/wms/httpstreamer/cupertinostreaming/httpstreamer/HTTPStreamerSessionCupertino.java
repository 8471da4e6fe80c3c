/*
 * Counts the bytes of the segments and chunks logged against one streaming session; getBytesOut
 * reads the running total.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.CmafSegment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.concurrent.atomic.AtomicLong;

public class HTTPStreamerSessionCupertino implements IHTTPStreamerSession {
	/**
	 * Atomic, so logs from different threads add up without lost updates.
	 */
	private final AtomicLong bytesOut = new AtomicLong();

	public void logLiveSegment(CmafSegment segment) {
		bytesOut.addAndGet(segment.getData().length);
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk) {
		bytesOut.addAndGet(chunk.getData().length);
	}

	public long getBytesOut() {
		return bytesOut.get();
	}
}
