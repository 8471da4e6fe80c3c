/*
 * Checks which tokens makePlaylistSubstitutions fills in with its flag off and on, and how an
 * empty encUrl and a query string change the result.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CupertinoTemplateStringReplacerTest {

	// tokens are the markers of the hidden strings stand-in: {1425} empty encUrl, {4} encUrl (else sessionId),
	// {16} host, {156} domainName, {1107} streamName, {52} secureToken, {9} query start, {817} queryString
	private static final String TEMPLATE = "http://{16}/{156}/{1107}/{1425}{4}?{9}{817}&{52}";

	@Test
	void replacesTokensInTheCodesOrder() {
		CupertinoTemplateSubstitutes subs = new CupertinoTemplateSubstitutes();
		subs.host = "host";
		subs.sessionId = "session";
		subs.encUrl = "enc";
		subs.domainName = "domain";
		subs.streamName = "stream";
		subs.secureToken = "token";
		CupertinoTemplateStringReplacer replacer = new CupertinoTemplateStringReplacer();

		// With the flag false, only {16} and {4} are filled in.
		assertEquals("http://host/{156}/{1107}/{1425}enc?{9}{817}&{52}", replacer.makePlaylistSubstitutions(TEMPLATE, subs, false));
		// Without a query string, {9} becomes empty while {817} stays.
		assertEquals("http://host/domain/stream/{1425}enc?{817}&token", replacer.makePlaylistSubstitutions(TEMPLATE, subs, true));

		subs.encUrl = "";
		subs.queryString = "q=1";
		// An empty encUrl blanks {1425} and lets {4} take sessionId; with a query string set, {9}
		// stays and {817} takes its value.
		assertEquals("http://host/domain/stream/session?{9}q=1&token", replacer.makePlaylistSubstitutions(TEMPLATE, subs, true));
	}
}
