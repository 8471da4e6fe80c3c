package com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the live CMAF packetizer, whose cutting of a live stream into fragmented MP4 is the
 * media engine's work: it holds the segments, segment parts and init segments added to it, per format.
 */
public class LiveStreamPacketizerCmaf implements ILiveStreamPacketizer {
	/**
	 * The key length tells the kinds apart: [format] is an init segment, [format, segment] a whole
	 * segment, and [format, segment, part] a part. Numbers box to Long, so a lookup must use
	 * longs, e.g. List.of(CMAF_VIDEO, 2L, 1L).
	 */
	private final Map<List<Object>, CmafSegment> store = new ConcurrentHashMap<>();

	public void addSegment(SegmentFormat segFmt, long segment, CmafSegment cmafSegment) {
		store.put(List.of(segFmt, segment), cmafSegment);
	}

	public void addChunk(SegmentFormat segFmt, long segment, long part, CmafSegment chunk) {
		store.put(List.of(segFmt, segment, part), chunk);
	}

	public void addInit(SegmentFormat segFmt, CmafSegment init) {
		store.put(List.of(segFmt), init);
	}

	public CmafSegment getAudioSegment(SegmentFormat segFmt, long segment) {
		return store.get(List.of(segFmt, segment));
	}

	/**
	 * The audio and video getters read the same keys; only the format passed separates them.
	 */
	public CmafSegment getVideoSegment(SegmentFormat segFmt, long segment) {
		return store.get(List.of(segFmt, segment));
	}

	public CmafSegment getAudioChunk(SegmentFormat segFmt, long segment, long part) {
		return store.get(List.of(segFmt, segment, part));
	}

	public CmafSegment getVideoChunk(SegmentFormat segFmt, long segment, long part) {
		return store.get(List.of(segFmt, segment, part));
	}

	public CmafSegment getAudioInit(SegmentFormat segFmt) {
		return store.get(List.of(segFmt));
	}

	public CmafSegment getVideoInit(SegmentFormat segFmt) {
		return store.get(List.of(segFmt));
	}
}
