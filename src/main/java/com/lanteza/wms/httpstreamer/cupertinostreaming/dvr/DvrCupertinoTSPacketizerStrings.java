package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

/**
 * Stand-in for the module's hidden strings: it decodes nothing and holds no text.
 * Each number gives its own marker, such as {16}.
 */
public class DvrCupertinoTSPacketizerStrings {

	/**
	 * Returns {index} and ignores the string, e.g. 4 gives {4}.
	 */
	public static String valueOf(int index, String unused) {
		return "{" + index + "}";
	}
}
