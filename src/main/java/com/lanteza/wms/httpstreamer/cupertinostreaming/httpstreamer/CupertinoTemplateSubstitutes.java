/*
 * Mutable holder of the values that CupertinoTemplateStringReplacer writes into a URL template.
 * The caller sets the public fields before making the call. Each field starts as an empty string,
 * so any field left unset removes its token instead of inserting text. Only host, sessionId and
 * encUrl are read when full replacement is off.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

public class CupertinoTemplateSubstitutes
{
	public String queryString = "";
	public String secureToken = "";
	
	// closed caption related tokens
	public String language = "";
	public String captionFileName = "";
	public String title = "";
	
	public String ngrp = "";
	public String segFormat = "";
	
	public String host = "";
	public String sessionId = "";
	public String encUrl = "";
	
	public String domainName = "";
	public String appName = "";
	public String appInstName = "";
	public String streamName = "";
	public String bitrate = "";
	
	public String playStart = "";
	public String playDuration = "";
	public String playSeek = "";
	
	public String dvr = "";
	public String rendition = "";
	
	/**
	 * Unchecked exception that declares no members, so it can only be built with the no-argument
	 * constructor and carries no message.
	 */
	public static class ParseException extends RuntimeException
	{
	}
}
