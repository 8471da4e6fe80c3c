package com.lanteza.wms.httpstreamer.cupertinostreaming;

/**
 * Stand-in for the module's hidden strings: it decodes nothing and holds no text.
 * Each number gives its own marker, such as {16}.
 */
public class CupertinoStreamingConstantsStrings {

	/**
	 * Returns {index} and ignores the string, e.g. 185 gives {185}.
	 */
	public static String replace(String unused, int index) {
		return "{" + index + "}";
	}
}
