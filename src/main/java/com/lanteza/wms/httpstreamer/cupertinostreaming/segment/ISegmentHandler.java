/*
 * Callback that writes one segment into an HTTP response, given request info from
 * HTTPStreamerAdapterCupertinoStreamer and the streaming session. The segment arrives typed as
 * Object, so an implementation must cast it to whatever type it expects.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.segment;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface ISegmentHandler 
{
	void writeSegment(HTTPStreamerAdapterCupertinoStreamer.RequestInfo reqInfo, IHTTPStreamerSession sessionObj, IHTTPRequest req, Object segmentObj, IHTTPResponse resp);
	
	/**
	 * Because member types are inherited, the simple name Exception in this interface and in its
	 * implementing classes means this nested type, not java.lang.Exception.
	 */
	public static class Exception extends RuntimeException
	{
	}
}
