/*
 * Value key for a playlist. equals and hashCode cover all four parts and treat nulls safely, which
 * ManifestService relies on to find manifests and listeners by key.
 */
package com.lanteza.wms.httpstreamer;

import java.util.Objects;

/**
 * Names the playlist of a stream: application, application instance, stream and content type.
 */
public class PlaylistKey {
	private final String appName;
	private final String appInstanceName;
	private final String streamName;
	private final String contentType;

	public PlaylistKey(String appName, String appInstanceName, String streamName, String contentType) {
		this.appName = appName;
		this.appInstanceName = appInstanceName;
		this.streamName = streamName;
		this.contentType = contentType;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public String getStreamName() {
		return streamName;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(other instanceof PlaylistKey)) {
			return false;
		}
		PlaylistKey key = (PlaylistKey) other;
		return Objects.equals(appName, key.appName) && Objects.equals(appInstanceName, key.appInstanceName)
				&& Objects.equals(streamName, key.streamName) && Objects.equals(contentType, key.contentType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(appName, appInstanceName, streamName, contentType);
	}

	@Override
	public String toString() {
		// For the example key this gives live/_definst_/myStream/m3u8; a null part prints as null.
		return appName + "/" + appInstanceName + "/" + streamName + "/" + contentType;
	}
}
