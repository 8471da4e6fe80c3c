package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

public class CupertinoTemplateStringReplacer$NullPointerException extends RuntimeException
{
}
