package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

public class CupertinoTemplateSubstitutes$ParseException extends RuntimeException
{
}
