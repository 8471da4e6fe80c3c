package com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer;

/**
 * A CMAF segment, segment part or init segment: its bytes.
 */
public class CmafSegment {
	private final byte[] data;

	/**
	 * Keeps the array as given, with no copy, so callers share it.
	 */
	public CmafSegment(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
