/*
 * Carries the per-request data passed to SegmentDelegate: the URL, the rendition asked for and the
 * application context.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

public class HTTPStreamerAdapterCupertinoStreamer {

	public static class RequestInfo {

		public enum Rendition {
			AUDIO(1), VIDEO(2);

			private final int rendition;

			Rendition(int rendition) {
				this.rendition = rendition;
			}

			public int getRendition() {
				return rendition;
			}
		}

		public String url;
		public boolean segmentDelegateTrace = false;
		private final Rendition rendition;
		private final HTTPStreamerApplicationContextCupertinoStreamer appContext;

		public RequestInfo(String url, Rendition rendition, HTTPStreamerApplicationContextCupertinoStreamer appContext) {
			this.url = url;
			this.rendition = rendition;
			this.appContext = appContext;
		}

		/**
		 * Parses again on every call, always as CMAF, so media names must end in .m4s to match,
		 * and a changed url field is picked up.
		 */
		public CupertinoStreamingURL getUrlDecoded() {
			return new CupertinoStreamingURL(url, true);
		}

		public Rendition getRendition() {
			return rendition;
		}

		public HTTPStreamerApplicationContextCupertinoStreamer getAppContext() {
			return appContext;
		}
	}
}
