package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class ILiveStreamPacketizerCupertino$ParseException extends RuntimeException
{
}
