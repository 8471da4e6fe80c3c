package com.lanteza.wms.httpstreamer.cupertinostreaming.segment;

public class ISegmentHandler$Exception extends RuntimeException
{
}
