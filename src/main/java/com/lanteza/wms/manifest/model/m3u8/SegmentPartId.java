/*
 * Holds a media sequence number; MediaPlaylist.getLastSegmentPart builds one from its highest key.
 */
package com.lanteza.wms.manifest.model.m3u8;

public class SegmentPartId {
	private final long mediaSegmentNumber;

	public SegmentPartId(long mediaSegmentNumber) {
		this.mediaSegmentNumber = mediaSegmentNumber;
	}

	public long getMediaSegmentNumber() {
		return mediaSegmentNumber;
	}
}
