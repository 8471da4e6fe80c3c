/*
 * Marker type for a live packetizer; LiveStreamPacketizerCmaf implements it.
 */
package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizer {
}
