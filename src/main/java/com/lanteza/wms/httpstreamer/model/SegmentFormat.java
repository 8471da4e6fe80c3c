/*
 * Format keys under which the CMAF packetizer stores audio and video pieces.
 */
package com.lanteza.wms.httpstreamer.model;

public enum SegmentFormat {
	CMAF_AUDIO, CMAF_VIDEO
}
