/*
 * Drives SegmentDelegate.getSegment directly, with a real packetizer, a playlist published for
 * each test and a mocked IoSession whose writes land in a queue. Each test checks the answer and
 * the status the delegate writes itself. Some tests instead check writes that arrive later, from
 * another thread, after a new playlist is published, along with the keep-alive flag the delegate
 * switches through sessionInfo. ManifestService is static, so every test instance gets its own
 * stream name.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.segment;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.segment.SegmentDelegateResponse.INTERNAL_ERROR;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.segment.SegmentDelegateResponse.NO_SEGMENT;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.segment.SegmentDelegateResponse.RESPONSE_PENDING_NEXT_PART;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.segment.SegmentDelegateResponse.SUCCESS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.httpstreamer.PlaylistKey;
import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.CmafSegment;
import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.LiveStreamPacketizerCmaf;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoStreamingConstantsStrings;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrCupertinoTSPacketizerStrings;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer.RequestInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer.RequestInfo.Rendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.manifest.builder.ManifestService;
import com.lanteza.wms.manifest.model.ManifestModel;
import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;
import com.lanteza.wms.manifest.model.m3u8.Segment;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelMap;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPart;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreloadHintMap;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreloadHintPart;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SegmentDelegateTest {
	/**
	 * Static, so each test instance draws a new number and gets a key with no manifest or
	 * listeners left by earlier tests.
	 */
	private static final AtomicInteger streams = new AtomicInteger();

	/**
	 * Not final, because unknownPlaylistsAndUrlsAreRefused points it at a stream that was never
	 * published.
	 */
	private PlaylistKey key = new PlaylistKey("live", "_definst_", "stream" + streams.incrementAndGet(), "m3u8");
	private final LiveStreamPacketizerCmaf packetizer = new LiveStreamPacketizerCmaf();
	private final HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
	private final HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
	private final RtmpSessionInfo sessionInfo = new RtmpSessionInfo();
	private final IoSession ioSession = mock(IoSession.class);
	private final BlockingQueue<RtmpResponseMessage> written = new LinkedBlockingQueue<>();
	/**
	 * Puts the found segment's bytes in the body; getSegment then returns SUCCESS and leaves the
	 * writing to the caller.
	 */
	private final ISegmentHandler handler = (info, httpSession, req, segment, resp) -> resp.setBody(((CmafSegment) segment).getData());

	@BeforeEach
	void setUp() {
		// The delegate reads the connection's session info through this attribute, so its
		// keep-alive changes show in sessionInfo.
		when(ioSession.getAttribute(CupertinoStreamingConstantsStrings.replace("", 37 * 5))).thenReturn(sessionInfo);
		// Collects every write, from the test thread or a later one, for poll to check; no test
		// uses the returned future, so null is returned.
		when(ioSession.write(any())).thenAnswer(call -> {
			written.add(call.getArgument(0));
			return null;
		});
		// The packetizer holds the video init, segment 1 in video and audio, and only part 2_1 of
		// segment 2. The playlist also lists part 2_0 and hints media_2_2.m4s and init_3_0.mp4.
		packetizer.addInit(SegmentFormat.CMAF_VIDEO, cmaf("init"));
		packetizer.addSegment(SegmentFormat.CMAF_VIDEO, 1, cmaf("segment 1"));
		packetizer.addSegment(SegmentFormat.CMAF_AUDIO, 1, cmaf("audio 1"));
		packetizer.addChunk(SegmentFormat.CMAF_VIDEO, 2, 1, cmaf("part 2_1"));
		ManifestService.publishManifest(key, playlist("media_2_2.m4s", "init_3_0.mp4"));
	}

	/** segments 1 and 2 of two parts each, the MAP of the stream and one before segment 1, and the hints given */
	private static MediaPlaylist playlist(String preloadHintPart, String preloadHintMap) {
		MediaPlaylist playlist = new MediaPlaylist();
		for (long segment = 1; segment <= 2; segment++) {
			Segment mediaSegment = new Segment();
			mediaSegment.getPartialSegments().add(new TagModelPart("media_" + segment + "_0.m4s"));
			mediaSegment.getPartialSegments().add(new TagModelPart("media_" + segment + "_1.m4s"));
			playlist.getSegments().put(segment, mediaSegment);
		}
		playlist.addMapTag(-1, -1, new TagModelMap("init.mp4"));
		// A MAP before segment 1, part 0; even so, init_1_0.mp4 answers 404 in
		// initSegmentsAnswerByTheirMap.
		playlist.addMapTag(1, 0, new TagModelMap("init_1_0.mp4"));
		// A null hint leaves that tag out, which later tests use to drop a hint.
		if (preloadHintPart != null)
			playlist.addTag(new TagModelPreloadHintPart(preloadHintPart));
		if (preloadHintMap != null)
			playlist.addTag(new TagModelPreloadHintMap(preloadHintMap));
		return playlist;
	}

	private static CmafSegment cmaf(String text) {
		return new CmafSegment(text.getBytes());
	}

	private SegmentDelegateResponse get(String url, Rendition rendition, HTTPResponse response) {
		// Only the file name is parsed, so the query string that one test adds is ignored.
		RequestInfo info = new RequestInfo("http://localhost/live/_definst_/stream/" + url, rendition, appContext);
		info.segmentDelegateTrace = true;
		return SegmentDelegate.getSegment(key, ioSession, null, response, session, info, packetizer, handler);
	}

	/** the answer, and the status written down the connection (null for none) */
	private void assertAnswer(SegmentDelegateResponse expected, Integer status, String url, Rendition rendition) {
		assertEquals(expected, get(url, rendition, new HTTPResponse()), url);
		// poll returns null at once when the delegate wrote nothing, and a null expected status
		// checks exactly that.
		RtmpResponseMessage message = written.poll();
		assertEquals(status, message == null ? null : message.getStatus(), url);
	}

	private void assertAnswer(SegmentDelegateResponse expected, Integer status, String url) {
		assertAnswer(expected, status, url, Rendition.VIDEO);
	}

	private void awaitKeepAliveEnabled() throws InterruptedException {
		// Polls for up to 100 × 50 ms = 5 s, since the flag comes back on another thread after the
		// queued write.
		for (int i = 0; i < 100 && !sessionInfo.isTcpKeepAliveTimeoutEnabled(); i++) {
			Thread.sleep(50);
		}
		assertTrue(sessionInfo.isTcpKeepAliveTimeoutEnabled());
	}

	@Test
	void servesSegmentsPartsAndInitSegmentsFromThePacketizer() {
		HTTPResponse video = new HTTPResponse();
		HTTPResponse audio = new HTTPResponse();
		HTTPResponse part = new HTTPResponse();
		HTTPResponse init = new HTTPResponse();

		assertEquals(SUCCESS, get("media_1.m4s", Rendition.VIDEO, video));
		// Same URL with the AUDIO rendition, served from the CMAF_AUDIO entry.
		assertEquals(SUCCESS, get("media_1.m4s", Rendition.AUDIO, audio));
		// The query string is ignored, giving segment 2, part 1.
		assertEquals(SUCCESS, get("media_2_1.m4s?session=1", Rendition.VIDEO, part));
		assertEquals(SUCCESS, get("init.mp4", Rendition.VIDEO, init));

		assertArrayEquals("segment 1".getBytes(), video.getRTMPResponse().getBody());
		assertArrayEquals("audio 1".getBytes(), audio.getRTMPResponse().getBody());
		assertArrayEquals("part 2_1".getBytes(), part.getRTMPResponse().getBody());
		assertArrayEquals("init".getBytes(), init.getRTMPResponse().getBody());
		// 9 + 7 + 8 + 4 = 28 bytes, one log for each success.
		assertEquals("segment 1audio 1part 2_1init".length(), session.getBytesOut());
		assertNull(written.poll(), "the caller writes a success itself");
	}

	@Test
	void missingSegmentsAndPartsAnswer404Or410OrWait() {
		// Makes 4xx answers carry the Cache-Control value checked below.
		appContext.setCacheControlStatus4xx("no-cache");
		assertEquals(NO_SEGMENT, get("media_9.m4s", Rendition.VIDEO, new HTTPResponse()));
		RtmpResponseMessage message = written.poll();
		assertEquals(404, message.getStatus());
		// 824 / 174 is integer division giving 4, so the header is read under the {4} key.
		assertEquals("no-cache", message.getHeaders().get(DvrCupertinoTSPacketizerStrings.valueOf(824 / 174, "")));

		// Part 5, beyond segment 1's two parts, gets 410, while the same part past segment 2, the
		// last segment, gets 404.
		assertAnswer(NO_SEGMENT, 410, "media_1_5.m4s");
		assertAnswer(NO_SEGMENT, 404, "media_2_5.m4s");
		// media_2_2.m4s is the part hint, so nothing is written and the connection's keep-alive
		// turns off.
		assertAnswer(RESPONSE_PENDING_NEXT_PART, null, "media_2_2.m4s");
		assertFalse(sessionInfo.isTcpKeepAliveTimeoutEnabled());
	}

	@Test
	void initSegmentsAnswerByTheirMap() {
		// init_1_0.mp4, named by a MAP, and init_4_0.mp4, named nowhere, both get 404.
		assertAnswer(NO_SEGMENT, 404, "init_1_0.mp4");
		assertAnswer(NO_SEGMENT, 404, "init_4_0.mp4");
		// No audio init was added to the packetizer, and that is answered with 500, not 404.
		assertAnswer(INTERNAL_ERROR, 500, "init.mp4", Rendition.AUDIO);
		// init_3_0.mp4 is the map hint, so the request waits.
		assertAnswer(RESPONSE_PENDING_NEXT_PART, null, "init_3_0.mp4");

		// Republished without the map hint, the same name gets 404.
		ManifestService.publishManifest(key, playlist("media_2_2.m4s", null));
		assertAnswer(NO_SEGMENT, 404, "init_3_0.mp4");
	}

	@Test
	void unknownPlaylistsAndUrlsAreRefused() {
		// playlist.m3u8 is not a segment URL and gets 500.
		assertAnswer(INTERNAL_ERROR, 500, "playlist.m3u8");

		// A manifest that is not a MediaPlaylist also gets 500.
		ManifestService.publishManifest(key, new ManifestModel() {
		});
		assertAnswer(INTERNAL_ERROR, 500, "media_1.m4s");

		// A key that nothing was published for gets 404.
		key = new PlaylistKey("live", "_definst_", "unknown", "m3u8");
		assertAnswer(NO_SEGMENT, 404, "media_1.m4s");
	}

	@Test
	void queuedPartIsWrittenOnTheNextPlaylist() throws InterruptedException {
		assertAnswer(RESPONSE_PENDING_NEXT_PART, null, "media_2_2.m4s");
		assertFalse(sessionInfo.isTcpKeepAliveTimeoutEnabled());

		// The part goes in first, then the playlist that lists it, so the queued request finds the
		// bytes.
		packetizer.addChunk(SegmentFormat.CMAF_VIDEO, 2, 2, cmaf("part 2_2"));
		ManifestService.publishManifest(key, playlist("media_2_3.m4s", "init_3_0.mp4"));

		// The write comes from another thread, so poll waits up to 5 s.
		RtmpResponseMessage message = written.poll(5, SECONDS);
		assertEquals(200, message.getStatus());
		assertArrayEquals("part 2_2".getBytes(), message.getBody());
		awaitKeepAliveEnabled();
	}

	@Test
	void nextPlaylistAnswersExpiredPartWith410AndInitWhenItsMapAppears() throws InterruptedException {
		assertAnswer(RESPONSE_PENDING_NEXT_PART, null, "media_2_2.m4s");
		assertAnswer(RESPONSE_PENDING_NEXT_PART, null, "init_3_0.mp4");

		// The new playlist hints media_3_1.m4s, past the queued part, and adds the MAP that names
		// init_3_0.mp4.
		MediaPlaylist next = playlist("media_3_1.m4s", "init_4_0.mp4");
		next.addMapTag(3, 0, new TagModelMap("init_3_0.mp4"));
		ManifestService.publishManifest(key, next);

		// The queued part is answered with 410 first, then the init request gets 200 with the
		// stream's init bytes.
		assertEquals(410, written.poll(5, SECONDS).getStatus());
		RtmpResponseMessage init = written.poll(5, SECONDS);
		assertEquals(200, init.getStatus());
		assertArrayEquals("init".getBytes(), init.getBody());
		awaitKeepAliveEnabled();
	}

	@Test
	void playlistWithoutPartHintKeepsThePartQueuedAndServesTheNextRequests() throws InterruptedException {
		assertAnswer(RESPONSE_PENDING_NEXT_PART, null, "media_2_2.m4s");
		assertAnswer(RESPONSE_PENDING_NEXT_PART, null, "init_3_0.mp4");

		// No part hint this time: the init request is served, while the part request stays queued
		// and keep-alive stays off.
		MediaPlaylist next = playlist(null, "init_4_0.mp4");
		next.addMapTag(3, 0, new TagModelMap("init_3_0.mp4"));
		ManifestService.publishManifest(key, next);

		RtmpResponseMessage init = written.poll(5, SECONDS);
		assertEquals(200, init == null ? null : init.getStatus());
		assertFalse(sessionInfo.isTcpKeepAliveTimeoutEnabled(), "the part is still queued");
	}

	@Test
	void destroyPendingSessionDropsQueuedRequests() throws InterruptedException {
		assertAnswer(RESPONSE_PENDING_NEXT_PART, null, "media_2_2.m4s");

		// Dropping the session's queued requests turns keep-alive on at once, with no wait.
		SegmentDelegate.destroyPendingSession(ioSession);
		assertTrue(sessionInfo.isTcpKeepAliveTimeoutEnabled());

		packetizer.addChunk(SegmentFormat.CMAF_VIDEO, 2, 2, cmaf("part 2_2"));
		ManifestService.publishManifest(key, playlist("media_2_3.m4s", "init_3_0.mp4"));
		// The later part and playlist write nothing, since no request is left queued.
		assertNull(written.poll(500, MILLISECONDS));
	}
}
