/*
 * Contract a live packetizer offers to the Cupertino streamer. It covers playlist, codec and
 * resolution strings, chunk IDs and counts per bitrate, lookups of media and init segments, and a
 * lock object. The subtitle and caption-format methods have defaults, so implementations without
 * captions need not override them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;

public interface ILiveStreamPacketizerCupertino extends ILiveStreamPacketizer
{	
	String getPlaylistStr();
    String getCodecsStr(int bitrate);
    
    int getLastChunkId(int bitrate);
	int getPlaylistChunkCount();
	/**
	 * Unlike the other per-bitrate methods, this one takes the bitrate as a long.
	 */
	IMediaSegment getChunkById(int id, long bitrate);
	long getCalculatedBitratePeak();
	long getCalculatedAudioBitratePeak();
	boolean isEmptyPlaylist();
	
	int getFirstChunkId(int bitrate);
	int getChunkCount(int bitrate);
	int getMaxChunkCount();
	Object getLock();
	
	IMediaSegment getVideoInit(SegmentFormat segFmt);
	IMediaSegment getAudioInit(SegmentFormat segFmt);
		
	public boolean isCustomChunkId();
	public boolean isEmptyVideoPlaylist();
	public boolean isEmptyAudioPlaylist();
	
	String getRandomSessionStr();
	String getLiveStreamPacketizerName();
	String getPlaylistVideoStr();
	String getPlaylistAudioStr();
	String getCodecsVideoStr(int bitrate);
	String getCodecsAudioStr(int bitrate);
	String getResolutionStr();
	
	/**
	 * The default returns null, so callers must cope with null from any implementation that does
	 * not override this.
	 */
	default String getSubtitlelistStr(String lang, String appName, String instName)
	{
		return null;
	}
	
	default String getSubtitleChunk(String lang, String segNumStr, boolean vttInit)
	{
		return null;
	}
	
	/**
	 * Defaults to false when an implementation does not override it.
	 */
	default boolean isCaptionTargetWebVTT()
	{
		return false;
	}
	
	public ILiveTimedTextProvider getCaptionProvider();
	
	/**
	 * Member type of the interface, so implementing classes also see the simple name
	 * ParseException as this nested type.
	 */
	public static class ParseException extends RuntimeException
	{
	}
}
