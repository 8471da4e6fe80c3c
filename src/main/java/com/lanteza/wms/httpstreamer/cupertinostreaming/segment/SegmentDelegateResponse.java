/*
 * Outcomes that getSegment returns, plus an unchecked ParseException type with no members.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.segment;

public enum SegmentDelegateResponse {
	SUCCESS, NO_SEGMENT, RESPONSE_PENDING_NEXT_PART, INTERNAL_ERROR;

	public static class ParseException extends RuntimeException {
	}
}
