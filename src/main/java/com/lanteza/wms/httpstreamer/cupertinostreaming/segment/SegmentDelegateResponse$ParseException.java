package com.lanteza.wms.httpstreamer.cupertinostreaming.segment;

public class SegmentDelegateResponse$ParseException extends RuntimeException
{
}
