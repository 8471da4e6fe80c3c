/*
 * Answers HTTP requests for live CMAF media segments, segment parts and init segments by taking
 * them from a CMAF live packetizer, or by parking the request until a later playlist update makes
 * it answerable. getSegment handles a request right away: it loads the media playlist through the
 * manifest service, serves what the packetizer already holds, answers 404, 410 or 500 when it
 * cannot, and queues requests that match the playlist's preload hint. Pending requests are kept in
 * two static maps, one keyed by playlist and one by IoSession, changed only while holding a shared
 * lock. Manifest updates come in through a listener registered per playlist and go into an update
 * queue. A single daemon thread, started when the class loads, takes them in order and retries the
 * pending requests of that playlist, dropping each one it has answered.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.segment;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.PlaylistKey;
import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.CmafSegment;
import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.LiveStreamPacketizerCmaf;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoStreamingConstantsStrings;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrCupertinoTSPacketizerStrings;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer.RequestInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.manifest.builder.ManifestService;
import com.lanteza.wms.manifest.builder.ManifestUpdate;
import com.lanteza.wms.manifest.model.ManifestModel;
import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;
import com.lanteza.wms.manifest.model.m3u8.SegmentPartId;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreloadHintMap;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreloadHintPart;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.apache.mina.common.IoSession;

/**
 * Serves CMAF segments, segment parts and init segments from the live packetizer.
 * 
 * if the requested segment part or init segment is the one announced by the playlist preload hint,
 * the request is queued and served on a following playlist update
 * 
 * otherwise
 *   - error 404 if the segment is not available
 *   - error 410 if the requested segment is older than the playlist preload hint
 * 
 * if unknown segment format, error 500
 * 
 * queue by session (request queue)
 * queue by playlist (playlist updates are received from the manifest service)
 */
public class SegmentDelegate implements Runnable {
	
	private static final Class<SegmentDelegate> selfClass = SegmentDelegate.class;
	
	public static final String SESSION_USES_SEGMENT_DELEGATE_FLAG = "";
		
	/**
	 * Marks an absent segment or part index. It is also the default for the preload hint indexes
	 * when the playlist has no hint, so with no hint any non-negative requested index compares as
	 * not older than the hint.
	 */
	public static final long NULL_VALUE = -1L;
	
	/**
	 * Status codes that sendError writes: 404 when content is not available, 410 when the request
	 * is older than the preload hint, and 500 for unsupported requests or a missing init segment.
	 */
	public static final int ERROR_404_BAD_REQUEST = 404;
	public static final int ERROR_410_GONE = 410;
	public static final int ERROR_INTERNAL_SERVICE_ERROR = 500;
	
	
	/**
	 * Static and overwritten by every getSegment call from that request's info, so the latest
	 * request also decides whether the service thread logs.
	 */
	public static boolean  trace = false;
	
	/**
	 * Pending requests per playlist. A key is present only while its queue is non-empty, and its
	 * presence coincides with updateListener being registered for that playlist with
	 * ManifestService.
	 */
	private static final ConcurrentHashMap<PlaylistKey, BlockingQueue<RequestEntry>> queuesByPlaylist = new ConcurrentHashMap<>();
	/**
	 * Unbounded handoff from manifest listener callbacks to the service thread, so put does not
	 * wait for capacity.
	 */
	private static final LinkedBlockingQueue<PlaylistUpdateEntry> updateQueue = new LinkedBlockingQueue<>();
	/**
	 * The same pending entries indexed by connection. An entry here coincides with the session's
	 * keep-alive timeout being disabled, and lets destroyPendingSession drop a closed connection's
	 * requests.
	 */
	private static final ConcurrentHashMap<IoSession, BlockingQueue<RequestEntry>> sessionQueues = new ConcurrentHashMap<>();
	
	private static Thread serviceThread = null;
	/**
	 * Volatile because shutdown writes it from another thread while run reads it in its loop.
	 */
	private static volatile boolean stopped = false;
	/**
	 * A single listener instance is shared by all playlists, so the object passed to
	 * unRegisterManifestRequest matches the one passed to registerManifestRequest.
	 */
	private static final Consumer<ManifestUpdate> updateListener = update -> {
		onManifestUpdate(update);
	};
	/**
	 * Guards both request maps together, so enqueueRequest, processPlaylistUpdate and
	 * destroyPendingSession see an entry either in both maps or in neither.
	 */
	private static final Object lock = new Object();
	static {
		// Starts the update thread the first time the class is loaded, before any request can be
		// queued.
		startService();
	}

	
	/**
	 * One playlist snapshot received from the manifest service, waiting in updateQueue for the
	 * service thread.
	 */
	private static class PlaylistUpdateEntry {
		final PlaylistKey playlistKey;
		final MediaPlaylist playlist;

		public PlaylistUpdateEntry(PlaylistKey playlistKey, MediaPlaylist playlist) {
			this.playlistKey=playlistKey;
			this.playlist=playlist;
		}
	}

	/**
	 * Everything needed to answer a request later from the service thread, including the original
	 * HTTP request and response objects and the handler that writes the body.
	 */
	private static class RequestEntry {
		final PlaylistKey playlistKey;
		final ClientInfo client;
		final IHTTPStreamerSession session;
		final ILiveStreamPacketizer packetizer;
		final RequestInfo info;
		final RequestCriteria criteria;
		final ISegmentHandler handler;
		final long startTime;

		public RequestEntry(PlaylistKey playlistKey, ClientInfo client, IHTTPStreamerSession session, ILiveStreamPacketizer packetizer, RequestInfo info, RequestCriteria criteria, ISegmentHandler handler) {
			this.playlistKey=playlistKey;
			this.client=client;
			this.session=session;
			this.packetizer=packetizer;
			this.info=info;
			this.criteria=criteria;
			this.handler=handler;
			
			// Used only to report how long a request waited when its session is destroyed.
			this.startTime = System.currentTimeMillis();
		}
	}

	private static class ClientInfo {
		final IoSession ioSession;
		final IHTTPRequest request;
		final HTTPResponse response;

		public ClientInfo(IoSession ioSession, IHTTPRequest request, HTTPResponse response) {
			this.ioSession=ioSession;
			this.request=request;
			this.response=response;
		}
	}
	
	/**
	 * Requested segment and part indexes; the part index is NULL_VALUE for whole segments and for
	 * init segments without a part.
	 */
	private static class RequestCriteria {
		final long segmentIndex;
		final long segmentPartIndex;
		
		public RequestCriteria(long segmentIndex, long segmentPartIndex) {
			this.segmentIndex=segmentIndex;
			this.segmentPartIndex=segmentPartIndex;
		}
		
		@Override
		public String toString() {
			// The part index is appended only when it is set.
			String partIndexString = segmentPartIndex != NULL_VALUE ? DvrCupertinoTSPacketizerStrings.valueOf(57 * 51, "") +  segmentPartIndex : ""; 
			return DvrCupertinoTSPacketizerStrings.valueOf(91 + 123, "")+segmentIndex+partIndexString;
		}
	}
		
	
	/**
	 * return null if an error happens
	 */
	private static ManifestModel createManifestModel(PlaylistKey playlistKey, IHTTPStreamerSession httpSession, RequestInfo requestInfo) {
		// Returns null when a SegmentDelegateException is thrown, which getSegment then answers
		// with 404.
		try {
			// Describes the requested playlist to the manifest service, using the key's
			// application, instance, stream name and content type plus two fixed entries.
			Map<String, String> properties = new HashMap<>();
			properties.put(CupertinoStreamingConstantsStrings.replace("", -13 - -23), playlistKey.getAppName());
			properties.put(CupertinoStreamingConstantsStrings.replace("", 41 * 63),playlistKey.getAppInstanceName());
			properties.put(CupertinoStreamingConstantsStrings.replace("", 829 / 122),playlistKey.getStreamName());
			properties.put(CupertinoStreamingConstantsStrings.replace("", 7 + 42),CupertinoStreamingConstantsStrings.replace("", 21 - -25));
			properties.put(CupertinoStreamingConstantsStrings.replace("", -6 - 28),CupertinoStreamingConstantsStrings.replace("", 1468 / 244));
			properties.put(CupertinoStreamingConstantsStrings.replace("", 25 * 5), playlistKey.getContentType());
			
			// The model can be of any ManifestModel type; getSegment accepts only a MediaPlaylist
			// and answers 500 otherwise.
			return ManifestService.getManifestModel(properties, httpSession, requestInfo);
		} catch (SegmentDelegateException e1) {
		}
		return null;
	}
	
	
	/**
	 * Adds the entry to its playlist queue and to its session queue under the lock, so the service
	 * thread never sees it in only one map.
	 */
	private static void enqueueRequest(PlaylistKey playlistKey, IoSession ioSession, RequestEntry requestEntry) {
		if (trace) {
			WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).info(DvrCupertinoTSPacketizerStrings.valueOf(19 * 45, "") + playlistKey + DvrCupertinoTSPacketizerStrings.valueOf(53 - 3, "")+requestEntry.info.url);
		}

		synchronized (lock) {

			// Store the request in a queue linked with playlistKey
			try {
				BlockingQueue<RequestEntry> queue = queuesByPlaylist.get(playlistKey);
				// The first pending request for a playlist creates its queue and registers the
				// update listener; later requests reuse the queue, so the listener is registered
				// once while the queue exists.
				if (queue == null) {
					queue = new LinkedBlockingDeque<>();
					queuesByPlaylist.put(playlistKey, queue);
					ManifestService.registerManifestRequest(playlistKey, updateListener);
				}
				// The deque is unbounded, so put does not wait; if interrupted anyway the failure
				// is logged and the entry is left out of this map.
				queue.put(requestEntry);
			} catch (InterruptedException e) {
				WMSLoggerFactory.getLogger(selfClass).error(DvrCupertinoTSPacketizerStrings.valueOf(405 / 66, "") + playlistKey + DvrCupertinoTSPacketizerStrings.valueOf(105 + 79, "") + e);
			}

			// Store the request by an associated io session
			try {
				BlockingQueue<RequestEntry> queue = sessionQueues.get(ioSession);

				// The first pending request on a connection creates its queue, which also disables
				// the session's keep-alive timeout.
				if (queue == null) {
					queue = createSessionQueue(ioSession);
				}
				queue.put(requestEntry);

			} catch (InterruptedException e) {
				WMSLoggerFactory.getLogger(selfClass).error(DvrCupertinoTSPacketizerStrings.valueOf(536 / 99, "") + playlistKey + DvrCupertinoTSPacketizerStrings.valueOf(5 - 11, "") + e);
			}
		}
	}
	
	/*
	 * From a http request, and a current http streamer session. Try to serve a segment if it is available directly from the packetizer.
	 * If it is not available but announced by the playlist preload hint, it is stored in a queue and waits for a playlist update.
	 * LiveStreamPacketizer is used to extract the segment.
	 */
	public static SegmentDelegateResponse getSegment(PlaylistKey playlistKey, IoSession ioSession, IHTTPRequest req, HTTPResponse resp, IHTTPStreamerSession session, RequestInfo requestInfo, ILiveStreamPacketizer packetizer, ISegmentHandler segmentHandler) {
		// Returns null only when a SegmentDelegateException escapes; otherwise it returns the
		// outcome. Errors are written to the IoSession at once, and queued requests get no
		// response yet.
		try {
			CmafSegment segment = null;
			// This overwrites the shared static flag, which affects logging for every later caller
			// and for the service thread.
			trace=requestInfo.segmentDelegateTrace;
			
			// if model not found, a 404 is sent

			long segmentIndex = requestInfo.getUrlDecoded().getSegmentIndex();
			long segmentPartIndex = requestInfo.getUrlDecoded().getSegmentPartIndex();
			// Built before branching so that the send, error and enqueue paths all work on the
			// same entry.
			RequestEntry requestEntry = new RequestEntry(playlistKey, new ClientInfo(ioSession, req, resp), session, packetizer, requestInfo, new RequestCriteria(segmentIndex,segmentPartIndex),segmentHandler);
			
			ManifestModel manifestModel = createManifestModel(playlistKey, session, requestInfo);
			SegmentDelegateResponse delegateResponse;
			if (manifestModel != null) {
				if (manifestModel instanceof MediaPlaylist) {
					MediaPlaylist playlist = (MediaPlaylist) manifestModel;

					if (requestInfo.getUrlDecoded().isMediaSegment()) {

						// Rendition 1 selects audio and 2 selects video. Any other value is logged
						// and leaves segment null, which is then answered with 404.
						switch (requestInfo.getRendition().getRendition()) {
						case 1:
							segment = ((LiveStreamPacketizerCmaf) packetizer).getAudioSegment(SegmentFormat.CMAF_AUDIO, requestInfo.getUrlDecoded().getSegmentIndex());
							break;
						case 2:
							segment = ((LiveStreamPacketizerCmaf) packetizer).getVideoSegment(SegmentFormat.CMAF_VIDEO, requestInfo.getUrlDecoded().getSegmentIndex());
							break;
						default:
							WMSLoggerFactory.getLogger(selfClass).warn(CupertinoStreamingConstantsStrings.replace("", 11 * 43) + playlistKey + CupertinoStreamingConstantsStrings.replace("", -62 - 46) + requestInfo.url + CupertinoStreamingConstantsStrings.replace("", 29 - -27)+requestInfo.getRendition().toString());
						}

						if (segment == null) {
							delegateResponse = SegmentDelegateResponse.NO_SEGMENT;
							sendError(requestEntry, SegmentDelegate.ERROR_404_BAD_REQUEST);
							
							if(trace) {
								WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).warn(CupertinoStreamingConstantsStrings.replace("", 712 / 162) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 15 * 15) + requestInfo.url);					
							}
						}else {
							delegateResponse = SegmentDelegateResponse.SUCCESS;
							// With chunked set to false, sendSegment only has the handler fill the
							// response; it does not write to the IoSession here.
							sendSegment(requestEntry, false, segment);

							if (trace) {
								WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).info(CupertinoStreamingConstantsStrings.replace("", 61 * 23) + playlistKey + CupertinoStreamingConstantsStrings.replace("", -44 - 16) + requestInfo.url);
							}
						}

					} else if (requestInfo.getUrlDecoded().isMediaSegmentPart()) {
						
						
						// Null when the part is not in the packetizer yet, when the rendition is
						// neither 1 nor 2, or when a SegmentDelegateException is thrown.
						CmafSegment chunk = getChunk((LiveStreamPacketizerCmaf)packetizer, requestInfo.getRendition().getRendition(), segmentIndex, segmentPartIndex, playlistKey, requestInfo);
						
						if(chunk == null) {
							// The preload hint URI is decoded the same way as request URLs, so its
							// segment and part indexes can be compared with the requested ones.
							TagModelPreloadHintPart preloadHintSegment = (TagModelPreloadHintPart) playlist.findTag(TagModelPreloadHintPart.class);

							long lastPreloadHintIndex = NULL_VALUE;
							long lastPreloadHintPartIndex = NULL_VALUE;
							if (preloadHintSegment != null) {
								CupertinoStreamingURL lastPreloadHintSegmentUrlDecoded = new CupertinoStreamingURL(preloadHintSegment.getURI(), true);
								lastPreloadHintIndex = lastPreloadHintSegmentUrlDecoded.getSegmentIndex();
								lastPreloadHintPartIndex = lastPreloadHintSegmentUrlDecoded.getSegmentPartIndex();
							}
							
							// If request is on the last preload hint, it is independant of an media playlist part tag (#EXT-X-PART)
							if (segmentIndex == lastPreloadHintIndex && segmentPartIndex == lastPreloadHintPartIndex) {
								delegateResponse = SegmentDelegateResponse.RESPONSE_PENDING_NEXT_PART;
								
								// Answered later by the service thread once a playlist update
								// arrives and the packetizer holds the part.
								enqueueRequest(playlistKey, ioSession, requestEntry);

								if (trace) {
									WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).info(CupertinoStreamingConstantsStrings.replace("", 21 * 3) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 609 / 90) + requestInfo.url);
								}
							} else {
								// The chunk is neither available, nor announced by the preload hint
								delegateResponse = SegmentDelegateResponse.NO_SEGMENT;

								// if request index are older than the preload hint, the chunk is expired
								if (segmentIndex < lastPreloadHintIndex || (segmentIndex == lastPreloadHintIndex && segmentPartIndex < lastPreloadHintPartIndex)) {
									// Example: with the hint at segment 12 part 3, a request for
									// 12/1 or 11/5 gets 410, while 12/4 or 13/0 gets 404 because
									// it is newer than anything announced.
									sendError(requestEntry, SegmentDelegate.ERROR_410_GONE);
								}
								else {
									sendError(requestEntry, SegmentDelegate.ERROR_404_BAD_REQUEST);
								}

								if (trace) {
									// Trace logging tells apart a part that the playlist lists but
									// the packetizer no longer holds from one the playlist does
									// not list.
									if(playlist.getPartTag(segmentIndex, segmentPartIndex) != null) {
										WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).warn(CupertinoStreamingConstantsStrings.replace("", -41 - -12) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 1650 / 250) + requestInfo.url);
										
									}else {
										String errorString = segmentIndex < lastPreloadHintIndex || (segmentIndex == lastPreloadHintIndex && segmentPartIndex < lastPreloadHintPartIndex) ? CupertinoStreamingConstantsStrings.replace("", 19 + 122) : CupertinoStreamingConstantsStrings.replace("", -52 - 52); 
										WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).warn(CupertinoStreamingConstantsStrings.replace("", -35 - 35) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 455 / 66) + errorString + CupertinoStreamingConstantsStrings.replace("", 85 + 95) + requestInfo.url + CupertinoStreamingConstantsStrings.replace("", 1590 / 251) + lastPreloadHintIndex +"" + lastPreloadHintPartIndex);
										
									}
								}
							}
						}else {
							delegateResponse = SegmentDelegateResponse.SUCCESS;
							sendSegment(requestEntry, false, chunk);
							
							if (trace) {
								WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).info(CupertinoStreamingConstantsStrings.replace("", 106 - 103) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 79 - 19) + requestInfo.url);
							}
						}
						
							
					} else if (requestInfo.getUrlDecoded().isInitSegment()) {

						// check if the requested segment and part match a map tag of the playlist
						if (playlist.getMapTag(segmentIndex, segmentPartIndex) != null) {
							// The init segment is served only when the request names no segment
							// index or names the playlist's last segment; any other index gets
							// 404.
							SegmentPartId lastSegmentPart = playlist.getLastSegmentPart();

							// the init segment is only served for the last segment
							if (segmentIndex != NULL_VALUE && segmentIndex != lastSegmentPart.getMediaSegmentNumber()) {
								delegateResponse = SegmentDelegateResponse.NO_SEGMENT;
								sendError(requestEntry, SegmentDelegate.ERROR_404_BAD_REQUEST);
								
								if (trace) {
									WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).warn(CupertinoStreamingConstantsStrings.replace("", 328 / 84) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 298 / 48) + requestInfo.url);
								}
							} else {

								switch (requestInfo.getRendition().getRendition()) {
								case 1:
									segment = ((LiveStreamPacketizerCmaf) packetizer).getAudioInit(SegmentFormat.CMAF_AUDIO);
									break;
								case 2:
									segment = ((LiveStreamPacketizerCmaf) packetizer).getVideoInit(SegmentFormat.CMAF_VIDEO);
									break;
								default:
									WMSLoggerFactory.getLogger(selfClass).warn(CupertinoStreamingConstantsStrings.replace("", 64 + 100) + playlistKey + CupertinoStreamingConstantsStrings.replace("", -35 + 74) + requestInfo.url + CupertinoStreamingConstantsStrings.replace("", 128 / 31)+requestInfo.getRendition().toString());
								}

								// A missing init is answered with 500 rather than 404, because the
								// playlist's map tag says it should exist.
								if (segment == null) {
									delegateResponse = SegmentDelegateResponse.INTERNAL_ERROR;
									sendError(requestEntry, SegmentDelegate.ERROR_INTERNAL_SERVICE_ERROR);
									WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).error(CupertinoStreamingConstantsStrings.replace("", 19 * 19) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 260 / 65) + requestInfo.url);
								}else {
									delegateResponse = SegmentDelegateResponse.SUCCESS;
									sendSegment(requestEntry, false, segment);
									if (trace) {
										WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).info(CupertinoStreamingConstantsStrings.replace("", 59 - 6) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 31 * 47) + requestInfo.url);
									}
								}

							}

						} else {
							// The request matches no map tag, so it is compared with the map
							// preload hint, the init the playlist announces next.
							TagModelPreloadHintMap preloadHint = (TagModelPreloadHintMap) playlist.findTag(TagModelPreloadHintMap.class);
							long lastPreloadHintIndex = NULL_VALUE;
							long lastPreloadHintPartIndex = NULL_VALUE;
							if (preloadHint != null) {
								CupertinoStreamingURL initSegmentUrlDecoded = new CupertinoStreamingURL(preloadHint.getURI(), true);
								lastPreloadHintIndex = initSegmentUrlDecoded.getSegmentIndex();
								lastPreloadHintPartIndex = initSegmentUrlDecoded.getSegmentPartIndex();
							}
							
							// A request with no segment index is always queued. A request with an
							// index is queued only when it equals the hint exactly: with the hint
							// at 20/0, 20/0 is queued and 19/2 gets 404. With no hint, every
							// indexed request gets 404.
							if (segmentIndex != NULL_VALUE && (segmentIndex != lastPreloadHintIndex || segmentPartIndex != lastPreloadHintPartIndex)) {
								delegateResponse = SegmentDelegateResponse.NO_SEGMENT;
								sendError(requestEntry, SegmentDelegate.ERROR_404_BAD_REQUEST);
								if (trace) {
									WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).warn(CupertinoStreamingConstantsStrings.replace("", 30 - 9) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 57 * 51) + requestInfo.url);
								}
							} else {
								delegateResponse = SegmentDelegateResponse.RESPONSE_PENDING_NEXT_PART;

								enqueueRequest(playlistKey, ioSession, requestEntry);
								if (trace) {
									WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).info(CupertinoStreamingConstantsStrings.replace("", 681 / 211) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 37 + 47) + requestInfo.url);
								}
							}

						}
					} else {
						// Not supported
						delegateResponse = SegmentDelegateResponse.INTERNAL_ERROR;
						// The URL is neither a segment, a part nor an init segment.
						sendError(requestEntry, SegmentDelegate.ERROR_INTERNAL_SERVICE_ERROR);
						WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).error(CupertinoStreamingConstantsStrings.replace("", 59 * 31) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 43 * 47) + requestInfo.url);

					}

				} else {
					// Not supported
					delegateResponse = SegmentDelegateResponse.INTERNAL_ERROR;
					// Only media playlists carry the part and map tags this class relies on.
					sendError(requestEntry, SegmentDelegate.ERROR_INTERNAL_SERVICE_ERROR);
					WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).error(CupertinoStreamingConstantsStrings.replace("", -14 - 55) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 55 * 21)+MediaPlaylist.class.getName()+ CupertinoStreamingConstantsStrings.replace("", 31 * 43) +manifestModel.getClass().getName());
				}
			} else {
				// the manifest is not found.
				delegateResponse = SegmentDelegateResponse.NO_SEGMENT;
				sendError(requestEntry, SegmentDelegate.ERROR_404_BAD_REQUEST);
				if(trace) {
					WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).warn(CupertinoStreamingConstantsStrings.replace("", 51 * 57) + playlistKey + CupertinoStreamingConstantsStrings.replace("", 900 / 254) + requestInfo.url);					
				}
			}

			return delegateResponse;

		} catch (SegmentDelegateException e) {
		}
		// Reached only when a SegmentDelegateException was thrown above.
		return null;
	}
	
	/**
	 * Drops every pending request of a closing connection from both maps. When removeRequest
	 * empties the session queue it also releases the session and re-enables its keep-alive
	 * timeout.
	 */
	public static void destroyPendingSession(IoSession ioSession) {
		synchronized (lock) {
		  	BlockingQueue<RequestEntry> queue = sessionQueues.get(ioSession);
		  	if(queue != null) {
			      // Iterating a LinkedBlockingDeque is weakly consistent, so removing entries
			      // inside forEach does not throw ConcurrentModificationException.
			      queue.forEach(requestEntry -> {
			    	  removeRequest(requestEntry);
			    	  
				     	if(trace) {
							WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).info(DvrCupertinoTSPacketizerStrings.valueOf(306 / 62, "")+requestEntry.playlistKey+ DvrCupertinoTSPacketizerStrings.valueOf(51 * 5, "")+(System.currentTimeMillis() - requestEntry.startTime)+DvrCupertinoTSPacketizerStrings.valueOf(124 + 55, "")+requestEntry.criteria);
						}
			        });
		  	}

		    // After the loop, removeRequest has normally already removed the queue once it
		    // emptied, so this remove finds an entry only if the map still holds one, which is
		    // logged at error level.
		    if (sessionQueues.remove(ioSession) != null) {
		        WMSLoggerFactory.getLogger(selfClass).error(CupertinoStreamingConstantsStrings.replace("", 64 - 42));
		    }
		}
	}
	
	/**
	 * Runs on the caller's thread and only queues the snapshot, leaving the matching of requests
	 * to the service thread. The manifest is cast to MediaPlaylist.
	 */
	private static void onManifestUpdate(ManifestUpdate update) {
		try {
			updateQueue.put(new PlaylistUpdateEntry(update.getPlaylistKey(), (MediaPlaylist) update.getManifest()));
		} catch (InterruptedException e) {
			WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).error(CupertinoStreamingConstantsStrings.replace("", 20 + 107) + e.toString());
		}
	}
	
	/**
	 * Synchronized on the class and has no effect while a thread exists; after shutdown clears the
	 * field, a new call starts a fresh thread. The thread is a daemon, so it does not keep the JVM
	 * alive.
	 */
	public synchronized static void startService() {
		if (serviceThread == null) {
			stopped = false;
			serviceThread = new Thread(new SegmentDelegate());
			serviceThread.setName(DvrCupertinoTSPacketizerStrings.valueOf(57 * 29, ""));
			serviceThread.setDaemon(true);
			serviceThread.start();
		}
	}

	/**
	 * The flag is set before the interrupt, so a take that is woken by the interrupt ends in a
	 * loop check that sees stopped and exits.
	 */
	public synchronized static void shutdown() {
		WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).info(CupertinoStreamingConstantsStrings.replace("", -43 - -6));

		stopped = true;
		if (serviceThread != null) {
			serviceThread.interrupt();
			serviceThread = null;
		}
	}
	
	@Override
	public void run() {

		// An interrupt only returns to the stopped check. Any other exception is logged and the
		// loop goes on, so one bad update does not end the thread.
		while (!stopped) {
			try {
				PlaylistUpdateEntry entry = updateQueue.take();
				processPlaylistUpdate(entry);
			} catch (InterruptedException e) {
				continue;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(selfClass).error(DvrCupertinoTSPacketizerStrings.valueOf(-52 - -44, ""), e);
			}
		}
	}
	
	
	/**
	 * Callers hold the lock; the playlist queue of the entry is expected to exist. Removing a
	 * playlist's last request unregisters the listener, so that playlist gets no more updates
	 * until enqueueRequest registers it again.
	 */
	private static void removeRequest(RequestEntry requestEntry) {
		BlockingQueue<RequestEntry> playlistQueue = queuesByPlaylist.get(requestEntry.playlistKey);
		playlistQueue.remove(requestEntry);
		if(playlistQueue.isEmpty()) {
			ManifestService.unRegisterManifestRequest(requestEntry.playlistKey, updateListener);
			queuesByPlaylist.remove(requestEntry.playlistKey);
		}
		
		BlockingQueue<RequestEntry> sessionQueue = sessionQueues.get(requestEntry.client.ioSession);
		if(sessionQueue != null) {
			sessionQueue.remove(requestEntry);

			if(sessionQueue.isEmpty()) {
				// Releasing the session drops its map entry and re-enables the keep-alive timeout
				// that createSessionQueue disabled.
				releaseSession(requestEntry.client.ioSession);
			}
		}
		
	}
	
	/**
	 * Looks up the session info stored as an IoSession attribute; a SegmentDelegateException is
	 * swallowed after the map entry is already gone.
	 */
	private static void releaseSession(IoSession ioSession) {
		try {
			sessionQueues.remove(ioSession);

			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(CupertinoStreamingConstantsStrings.replace("", 37 * 5));
			// Enable the keep alive timeout of the session again
			sessionInfo.setTcpKeepAliveTimeoutEnabled(true);
		} catch (SegmentDelegateException e) {
		}
	}
	
	/**
	 * The queue is stored in the map before the keep-alive is disabled, so if the attribute lookup
	 * throws a SegmentDelegateException the caller gets null while the map still holds the queue.
	 */
	private static BlockingQueue<RequestEntry> createSessionQueue(IoSession ioSession) {
		try {
			// create the queue and store it
			BlockingQueue<RequestEntry> queue = new LinkedBlockingDeque<>();
			sessionQueues.put(ioSession, queue);
			
			// Disable the keep alive timeout of the session while requests are pending
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(CupertinoStreamingConstantsStrings.replace("", 37 * 5));
			sessionInfo.setTcpKeepAliveTimeoutEnabled(false);
			
			// expected to never return null
			return queue;
		} catch (SegmentDelegateException e) {
		}
		return null;
	}
	
	/**
	 * Holding the lock keeps enqueueRequest and destroyPendingSession from changing the queues
	 * while an update is applied. Entries that are not ready stay in place for the next update.
	 */
	private static void processPlaylistUpdate(PlaylistUpdateEntry updateEntry) {

		synchronized (lock) {
			// process the request
			BlockingQueue<RequestEntry> queue = queuesByPlaylist.get(updateEntry.playlistKey);

			if (queue != null) {
				queue.forEach((RequestEntry requestEntry) -> {
					// remove the request once it has been answered
					if (serveIfReady(requestEntry, updateEntry.playlist)) {
						removeRequest(requestEntry);
					}
				});
			}
		}
		
	}
	
	/**
	 * Returns true once a response, either content or an error, has been written, so the caller
	 * drops the entry; false keeps it waiting. Unlike getSegment, a part newer than the hint keeps
	 * waiting instead of getting 404.
	 */
	private static boolean serveIfReady(RequestEntry requestEntry, MediaPlaylist playlist) {

		boolean served = false;
		
		PlaylistKey playlistKey=requestEntry.playlistKey;
		long segmentIndex = requestEntry.criteria.segmentIndex;
		long segmentPartIndex = requestEntry.criteria.segmentPartIndex;
		RequestInfo requestInfo = requestEntry.info;
		ILiveStreamPacketizer packetizer = requestEntry.packetizer;

		if (requestInfo.getUrlDecoded().isMediaSegmentPart()) {
			CmafSegment chunk = getChunk((LiveStreamPacketizerCmaf)packetizer, requestInfo.getRendition().getRendition(), segmentIndex, segmentPartIndex, playlistKey, requestInfo);
			if(chunk != null) {
				// chunked true makes sendSegment write the response to the IoSession itself, since
				// the thread that took the request has already returned.
				sendSegment(requestEntry, true, chunk);
				served=true;
				
				if (trace) {
					WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).info(DvrCupertinoTSPacketizerStrings.valueOf(117 - 99, "") + playlistKey + DvrCupertinoTSPacketizerStrings.valueOf(94 + 66, "") + requestInfo.url);
				}

			}else {
				TagModelPreloadHintPart preloadHintSegment = (TagModelPreloadHintPart) playlist.findTag(TagModelPreloadHintPart.class);
				long lastPreloadHintIndex = NULL_VALUE;
				long lastPreloadHintPartIndex = NULL_VALUE;
				if (preloadHintSegment != null) {
					CupertinoStreamingURL lastPreloadHintSegmentUrlDecoded = new CupertinoStreamingURL(preloadHintSegment.getURI(), true);
					lastPreloadHintIndex = lastPreloadHintSegmentUrlDecoded.getSegmentIndex();
					lastPreloadHintPartIndex = lastPreloadHintSegmentUrlDecoded.getSegmentPartIndex();
				}
				

				// Example: when the hint has moved to 12/4, a pending 12/3 that the packetizer
				// does not hold gets 410, while a pending 12/5 keeps waiting.
				if(segmentIndex < lastPreloadHintIndex ||  (segmentIndex == lastPreloadHintIndex && segmentPartIndex < lastPreloadHintPartIndex)) {
					// 410 GONE
					sendError(requestEntry, SegmentDelegate.ERROR_410_GONE);
					served=true;
					
					if (trace) {
						WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).warn(DvrCupertinoTSPacketizerStrings.valueOf(-8 - -56, "") + requestEntry.playlistKey + DvrCupertinoTSPacketizerStrings.valueOf(1091 / 162, "") + SegmentDelegate.ERROR_410_GONE+ DvrCupertinoTSPacketizerStrings.valueOf(-58 - -59, "") + segmentIndex +""+ segmentPartIndex);
					}
				}else {
					// still pending

				}
			}
			
		} else if (requestInfo.getUrlDecoded().isInitSegment()) {
			// Used only in log messages.
			String segmentCriteria = segmentIndex == NULL_VALUE ? "" :  segmentIndex +""+ segmentPartIndex;
			
			// serve the init segment if the requested segment and part match a map tag of the playlist
			if (playlist.getMapTag(segmentIndex, segmentPartIndex) != null) {
				
					CmafSegment segment = null;
					switch (requestInfo.getRendition().getRendition()) {
					case 1:
						segment = ((LiveStreamPacketizerCmaf) packetizer).getAudioInit(SegmentFormat.CMAF_AUDIO);
						break;
					case 2:
						segment = ((LiveStreamPacketizerCmaf) packetizer).getVideoInit(SegmentFormat.CMAF_VIDEO);
						break;
					default:
						WMSLoggerFactory.getLogger(selfClass).warn(DvrCupertinoTSPacketizerStrings.valueOf(22 + 98, "") + playlistKey + DvrCupertinoTSPacketizerStrings.valueOf(124 - 34, "") + requestInfo.url + DvrCupertinoTSPacketizerStrings.valueOf(-39 - 18, "")+requestInfo.getRendition().toString());
					}

					if (segment == null) {
						sendError(requestEntry, SegmentDelegate.ERROR_INTERNAL_SERVICE_ERROR);
						served=true;
						WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).error(DvrCupertinoTSPacketizerStrings.valueOf(89 - 47, "") + requestEntry.playlistKey + DvrCupertinoTSPacketizerStrings.valueOf(487 / 83, "") + SegmentDelegate.ERROR_INTERNAL_SERVICE_ERROR+ DvrCupertinoTSPacketizerStrings.valueOf(-64 - 14, "") +segmentCriteria);
					}else {
						served=true;
						
						sendSegment(requestEntry, true, segment);
							
						if (trace) {
							WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).info(DvrCupertinoTSPacketizerStrings.valueOf(13 * 19, "") + playlistKey + DvrCupertinoTSPacketizerStrings.valueOf(-23 - -20, "") + requestInfo.url);
						}
					}

			} else {
				TagModelPreloadHintMap preloadHint = (TagModelPreloadHintMap) playlist.findTag(TagModelPreloadHintMap.class);
				long lastPreloadHintIndex = NULL_VALUE;
				long lastPreloadHintPartIndex = NULL_VALUE;
				if (preloadHint != null) {
					CupertinoStreamingURL initSegmentUrlDecoded = new CupertinoStreamingURL(preloadHint.getURI(), true);
					lastPreloadHintIndex = initSegmentUrlDecoded.getSegmentIndex();
					lastPreloadHintPartIndex = initSegmentUrlDecoded.getSegmentPartIndex();
				}

				// Example: an init request with no segment index that matches no map tag gets 410.
				// With the hint at 20/0, a request for 19/x gets 410, while 20/0 or a newer one
				// keeps waiting.
				if (segmentIndex == NULL_VALUE || segmentIndex < lastPreloadHintIndex ||  (segmentIndex == lastPreloadHintIndex && segmentPartIndex < lastPreloadHintPartIndex)) {
					// error 410 GONE
					
					sendError(requestEntry, SegmentDelegate.ERROR_410_GONE);
					served=true;
					WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).error(DvrCupertinoTSPacketizerStrings.valueOf(33 * 43, "") + requestEntry.playlistKey + DvrCupertinoTSPacketizerStrings.valueOf(27 * 41, "") + SegmentDelegate.ERROR_410_GONE+ DvrCupertinoTSPacketizerStrings.valueOf(54 - -63, "") + segmentCriteria);
				} else {
					/// still pending
				}

			}

		} else {
			// Other request types are answered with 500 and dropped.
			sendError(requestEntry, SegmentDelegate.ERROR_INTERNAL_SERVICE_ERROR);
			served=true;
			WMSLoggerFactory.getLogger(SegmentDelegate.selfClass).error(DvrCupertinoTSPacketizerStrings.valueOf(-61 - 44, "") + requestEntry.playlistKey + DvrCupertinoTSPacketizerStrings.valueOf(7 * 47, "") + SegmentDelegate.ERROR_INTERNAL_SERVICE_ERROR+ DvrCupertinoTSPacketizerStrings.valueOf(37 * 33, "") + requestInfo.url);
		}

		return served;
	}
	
	/**
	 * Records the segment in the session's statistics, treating anything that is not a CmafSegment
	 * as a LiveStreamPacketizerCupertinoChunk, then has the handler write the body into the
	 * response. Only chunked sends are written to the IoSession here, and a write failure is
	 * logged, not rethrown.
	 */
	private static void sendSegment(RequestEntry requestEntry, boolean chunked, Object segment) {
		
		if(segment instanceof CmafSegment) {
			((HTTPStreamerSessionCupertino) requestEntry.session).logLiveSegment((CmafSegment)segment);
		}else {
			((HTTPStreamerSessionCupertino) requestEntry.session).logLiveChunk((LiveStreamPacketizerCupertinoChunk)segment);
		}
		
		requestEntry.handler.writeSegment(requestEntry.info, requestEntry.session, requestEntry.client.request, segment, requestEntry.client.response);

		try {

			if (chunked) {
				RtmpResponseMessage response = requestEntry.client.response.getRTMPResponse();
				requestEntry.client.ioSession.write(response);
			}
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(CupertinoStreamingConstantsStrings.replace("", -69 + 114) + requestEntry.playlistKey + CupertinoStreamingConstantsStrings.replace("", 15 + 3) + requestEntry.criteria + CupertinoStreamingConstantsStrings.replace("", 33 * 49) + e.toString());
		}
		
	}
	
	/**
	 * Sets the status code and, when the application context defines a 4xx cache-control value, a
	 * header with it, then writes the response to the IoSession. A null response writes nothing,
	 * and failures are only logged.
	 */
	private static void sendError(RequestEntry requestEntry, int errorId) {
		try {
			
			HTTPResponse response = requestEntry.client.response;
			HTTPStreamerApplicationContextCupertinoStreamer appContext = requestEntry.info.getAppContext();
			if (response != null) {
				response.setResponseCode(errorId);
	
				// A null context leaves the value null, so no header is added.
				String cacheControlStatus4xx = appContext == null ? null : appContext.getCacheControlStatus4xx();
				if (cacheControlStatus4xx != null)
					response.setHeader(DvrCupertinoTSPacketizerStrings.valueOf(824 / 174, ""), cacheControlStatus4xx);
	
				RtmpResponseMessage rtmpResponse = response.getRTMPResponse();
				requestEntry.client.ioSession.write(rtmpResponse);
			}
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(DvrCupertinoTSPacketizerStrings.valueOf(109 - 16, "") + requestEntry.playlistKey + DvrCupertinoTSPacketizerStrings.valueOf(67 + 99, "") + requestEntry.criteria + DvrCupertinoTSPacketizerStrings.valueOf(11 * 17, "") + e.toString());
		}
	}
	
	/**
	 * Rendition 1 reads the audio chunk and 2 the video chunk. Any other value is logged and gives
	 * null, as does a SegmentDelegateException.
	 */
	private static CmafSegment getChunk(LiveStreamPacketizerCmaf packetizer, int rendition,  long segmentIndex, long segmentPartIndex, PlaylistKey playlistKey, RequestInfo requestInfo) {
		
		try {
			CmafSegment chunk = null;

			switch (rendition) {
			case 1:
				chunk = packetizer.getAudioChunk(SegmentFormat.CMAF_AUDIO, segmentIndex, segmentPartIndex);
				break;
			case 2:
				chunk = packetizer.getVideoChunk(SegmentFormat.CMAF_VIDEO, segmentIndex, segmentPartIndex);
				break;
			default:
				// report error
				WMSLoggerFactory.getLogger(selfClass).warn(DvrCupertinoTSPacketizerStrings.valueOf(30 + 2, "") + playlistKey + DvrCupertinoTSPacketizerStrings.valueOf(15 * 23, "") + requestInfo.url + DvrCupertinoTSPacketizerStrings.valueOf(85 - 10, "")+requestInfo.getRendition().toString());
			}
			return chunk;
		} catch (SegmentDelegateException e) {
		}
		return null;
	}
}
