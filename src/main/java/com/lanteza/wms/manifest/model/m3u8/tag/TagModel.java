package com.lanteza.wms.manifest.model.m3u8.tag;

/**
 * A tag of a media playlist that names a URI.
 */
public abstract class TagModel {
	private final String uri;

	/**
	 * The URI as written in the playlist, e.g. media_2_0.m4s.
	 */
	protected TagModel(String uri) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	}
}
