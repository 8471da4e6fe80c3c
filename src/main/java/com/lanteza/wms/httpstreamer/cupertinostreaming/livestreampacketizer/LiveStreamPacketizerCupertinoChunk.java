package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A TS chunk of the Cupertino live packetizer: its bytes.
 */
public class LiveStreamPacketizerCupertinoChunk {
	private final byte[] data;

	/**
	 * Keeps the array as given, with no copy.
	 */
	public LiveStreamPacketizerCupertinoChunk(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
