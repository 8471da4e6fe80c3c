/*
 * Runs a scripted client against SegmentDelegate over MINA's in-VM pipe. main fills the packetizer
 * and publishes a playlist, binds ServerHandler and connects ClientHandler, then sends URLs one at
 * a time through request(). ServerHandler answers each URL with SegmentDelegate.getSegment, writes
 * successes itself and queues every answer in answers. ClientHandler queues each message that
 * arrives in received, and request() waits on both queues so the steps stay in order. The static
 * fields are shared by both handlers and main, including sessionInfo, whose keep-alive flag is
 * printed after each step.
 */
package com.lanteza.wms.example;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.httpstreamer.PlaylistKey;
import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.CmafSegment;
import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.LiveStreamPacketizerCmaf;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoStreamingConstantsStrings;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoTemplateStringReplacer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoTemplateSubstitutes;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer.RequestInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.segment.ISegmentHandler;
import com.lanteza.wms.httpstreamer.cupertinostreaming.segment.SegmentDelegate;
import com.lanteza.wms.httpstreamer.cupertinostreaming.segment.SegmentDelegateResponse;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.manifest.builder.ManifestService;
import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;
import com.lanteza.wms.manifest.model.m3u8.Segment;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelMap;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPart;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreloadHintMap;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreloadHintPart;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.vmpipe.VmPipeAcceptor;
import org.apache.mina.transport.vmpipe.VmPipeAddress;
import org.apache.mina.transport.vmpipe.VmPipeConnector;

/**
 * Plays the media server around the module over MINA's in-VM transport: the acceptor's handler serves
 * each URL it receives through SegmentDelegate, the connector's handler prints what reaches the client.
 */
public class SegmentServerExample {
	/**
	 * Key that the playlist is published under and that every request is answered from; its parts
	 * match the path in base.
	 */
	private static final PlaylistKey playlistKey = new PlaylistKey("live", "_definst_", "myStream", "m3u8");
	/**
	 * Holds the bytes served, all under CMAF_VIDEO: the init segment, segment 1, parts 1_0 to 1_3,
	 * 2_0 and 2_1, and later 2_2.
	 */
	private static final LiveStreamPacketizerCmaf packetizer = new LiveStreamPacketizerCmaf();
	private static final HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
	/**
	 * One session object serves the whole run, so its byte count covers every request; main prints
	 * the total at the end.
	 */
	private static final HTTPStreamerSessionCupertino httpSession = new HTTPStreamerSessionCupertino();
	private static final RtmpSessionInfo sessionInfo = new RtmpSessionInfo();
	/**
	 * The delegate calls this with the segment it found; the cast holds because this packetizer
	 * stores only CmafSegment values.
	 */
	private static final ISegmentHandler segmentHandler = (info, session, req, segment, resp) -> {
		resp.setHeader("Content-Type", "video/mp4");
		resp.setBody(((CmafSegment) segment).getData());
	};
	/**
	 * One getSegment result per URL, added by ServerHandler and taken by request().
	 */
	private static final BlockingQueue<SegmentDelegateResponse> answers = new LinkedBlockingQueue<>();
	/**
	 * Every message the client receives, including the queued part that is written later, outside
	 * request().
	 */
	private static final BlockingQueue<RtmpResponseMessage> received = new LinkedBlockingQueue<>();
	/**
	 * Released once by sessionClosed, so main knows the server side has cleaned up before it
	 * prints.
	 */
	private static final CountDownLatch closed = new CountDownLatch(1);

	/**
	 * Server side of the pipe: it attaches the session info on connect, answers URLs and drops
	 * queued requests on close.
	 */
	private static class ServerHandler extends IoHandlerAdapter {
		@Override
		public void sessionCreated(IoSession session) {
			// Stores the one shared sessionInfo under the same attribute key that
			// SegmentDelegateTest stubs, so the keep-alive changes the delegate makes show up in
			// keepAlive().
			session.setAttribute(CupertinoStreamingConstantsStrings.replace("", 37 * 5), sessionInfo);
		}

		@Override
		public void messageReceived(IoSession session, Object url) {
			HTTPResponse response = new HTTPResponse();
			RequestInfo info = new RequestInfo((String) url, RequestInfo.Rendition.VIDEO, appContext);
			// On SUCCESS the handler's body is in response and the write is left to this caller;
			// for error answers the delegate writes its own status, and a pending request writes
			// nothing yet.
			SegmentDelegateResponse answer = SegmentDelegate.getSegment(playlistKey, session, null, response, httpSession, info, packetizer, segmentHandler);
			if (answer == SegmentDelegateResponse.SUCCESS) {
				session.write(response.getRTMPResponse());
			}
			// Added after the write, so when request() sees SUCCESS the message is already on its
			// way to the client.
			answers.add(answer);
		}

		@Override
		public void sessionClosed(IoSession session) {
			// Runs before countDown, so once main's await returns, the queued requests are gone
			// and keep-alive is back on.
			SegmentDelegate.destroyPendingSession(session);
			closed.countDown();
		}
	}

	/**
	 * Client side: prints each message and passes it to received so that request() and main can
	 * wait for it.
	 */
	private static class ClientHandler extends IoHandlerAdapter {
		@Override
		public void messageReceived(IoSession session, Object message) {
			RtmpResponseMessage response = (RtmpResponseMessage) message;
			// Bodies were built with getBytes() in the default charset, and new String reads them
			// back the same way.
			System.out.println("  client received: " + response.getStatus() + " " + response.getHeaders() + " \"" + new String(response.getBody()) + "\"");
			received.add(response);
		}
	}

	/**
	 * Segment 1 always gets parts 0 to 3 and segment 2 gets partsOfLastSegment parts, with the
	 * part hint naming the next one. playlist(2) lists media_2_0 and media_2_1 and hints
	 * media_2_2.m4s; playlist(3) adds media_2_2 and hints media_2_3.m4s.
	 */
	private static MediaPlaylist playlist(int partsOfLastSegment) {
		MediaPlaylist playlist = new MediaPlaylist();
		for (long segment = 1; segment <= 2; segment++) {
			Segment mediaSegment = new Segment();
			for (long part = 0; part < (segment == 2 ? partsOfLastSegment : 4); part++) {
				mediaSegment.getPartialSegments().add(new TagModelPart("media_" + segment + "_" + part + ".m4s"));
			}
			playlist.getSegments().put(segment, mediaSegment);
		}
		// The MAP at -1, -1 is the stream's init.mp4; the map hint is init_3_0.mp4 in every
		// playlist built here.
		playlist.addMapTag(-1, -1, new TagModelMap("init.mp4"));
		playlist.addTag(new TagModelPreloadHintPart("media_2_" + partsOfLastSegment + ".m4s"));
		playlist.addTag(new TagModelPreloadHintMap("init_3_0.mp4"));
		return playlist;
	}

	/**
	 * Sends one URL and blocks until the server has queued its answer; it waits for a client
	 * message only when one will come.
	 */
	private static void request(IoSession client, String url) throws InterruptedException {
		System.out.println("GET " + url);
		client.write(url);
		SegmentDelegateResponse answer = answers.take();
		// A pending request writes nothing yet, so taking from received here would block until a
		// later playlist releases it.
		if (answer != SegmentDelegateResponse.RESPONSE_PENDING_NEXT_PART) {
			received.take();
		}
		System.out.println("  " + answer + ", keep-alive " + keepAlive());
	}

	private static String keepAlive() {
		return sessionInfo.isTcpKeepAliveTimeoutEnabled() ? "on" : "off";
	}

	/**
	 * Everything is filled and published before the pipe is bound, so the first request already
	 * finds it.
	 */
	public static void main(String[] args) throws Exception {
		// 4xx answers then carry Cache-Control no-cache.
		appContext.setCacheControlStatus4xx("no-cache");
		packetizer.addInit(SegmentFormat.CMAF_VIDEO, new CmafSegment("init segment".getBytes()));
		packetizer.addSegment(SegmentFormat.CMAF_VIDEO, 1, new CmafSegment("segment 1".getBytes()));
		for (long part = 0; part < 4; part++) {
			packetizer.addChunk(SegmentFormat.CMAF_VIDEO, 1, part, new CmafSegment(("part 1_" + part).getBytes()));
		}
		packetizer.addChunk(SegmentFormat.CMAF_VIDEO, 2, 0, new CmafSegment("part 2_0".getBytes()));
		packetizer.addChunk(SegmentFormat.CMAF_VIDEO, 2, 1, new CmafSegment("part 2_1".getBytes()));
		ManifestService.publishManifest(playlistKey, playlist(2));

		// An in-VM address: 1935 is only the pipe's port number, and no socket is opened.
		VmPipeAddress address = new VmPipeAddress(1935);
		VmPipeAcceptor acceptor = new VmPipeAcceptor();
		// MANUAL keeps MINA from adding its own executor, so handler events run on the pipe's
		// threads.
		acceptor.getDefaultConfig().setThreadModel(ThreadModel.MANUAL);
		acceptor.bind(address, new ServerHandler());
		VmPipeConnector connector = new VmPipeConnector();
		connector.getDefaultConfig().setThreadModel(ThreadModel.MANUAL);
		ConnectFuture connected = connector.connect(address, new ClientHandler());
		// Waits for the connection so that getSession returns a connected session.
		connected.join();
		IoSession client = connected.getSession();

		String base = "http://localhost:1935/live/_definst_/myStream/";
		// Expected answers, matching the like cases in SegmentDelegateTest: media_1 and media_2_1
		// succeed, and media_7 gets an error status. media_2_2 matches the part hint and stays
		// pending with keep-alive off. init.mp4 succeeds and playlist.m3u8 is refused with 500.
		for (String name : new String[] { "media_1.m4s", "media_7.m4s", "media_2_1.m4s", "media_2_2.m4s", "media_0_3.m4s", "init.mp4", "playlist.m3u8" }) {
			request(client, base + name);
		}

		System.out.println("the packetizer adds part 2_2 and the next playlist is published");
		// The part goes into the packetizer before the playlist is published, as in
		// SegmentDelegateTest, so the queued media_2_2 request finds it once playlist(3) arrives.
		packetizer.addChunk(SegmentFormat.CMAF_VIDEO, 2, 2, new CmafSegment("part 2_2".getBytes()));
		ManifestService.publishManifest(playlistKey, playlist(3));
		// Waits for part 2_2, written for the request still queued from the loop.
		received.take();
		// the service thread releases the connection once it has written the part
		for (int i = 0; i < 20 && !sessionInfo.isTcpKeepAliveTimeoutEnabled(); i++) {
			// Polls for at most 20 × 50 ms = 1 s; if the flag is still off after that, the next
			// line prints off instead of failing.
			Thread.sleep(50);
		}
		System.out.println("  keep-alive " + keepAlive());

		// playlist(3) still hints init_3_0.mp4 and no MAP names it, so this request is queued and
		// request() returns without waiting for a message.
		request(client, base + "init_3_0.mp4");
		client.close().join();
		// sessionClosed calls destroyPendingSession, which drops the queued init request and, as
		// SegmentDelegateTest expects, turns keep-alive back on.
		closed.await();
		System.out.println("connection closed, keep-alive " + keepAlive() + ", the session sent " + httpSession.getBytesOut() + " bytes");
		acceptor.unbindAll();

		CupertinoTemplateSubstitutes subs = new CupertinoTemplateSubstitutes();
		subs.host = "localhost:1935";
		subs.appName = "live";
		subs.streamName = "myStream";
		subs.sessionId = "42";
		String template = "http://{16}/{5}/{1107}/playlist.m3u8?session={4}";
		// The flag true asks for every substitution; in CupertinoTemplateStringReplacerTest, false
		// filled in only {16} and {4}.
		System.out.println(template + " -> " + new CupertinoTemplateStringReplacer().makePlaylistSubstitutions(template, subs, true));
	}
}
