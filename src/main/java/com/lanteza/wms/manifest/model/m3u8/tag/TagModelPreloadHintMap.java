/*
 * Carries the URI of the init segment that a playlist hints comes next.
 */
package com.lanteza.wms.manifest.model.m3u8.tag;

/**
 * EXT-X-PRELOAD-HINT of TYPE=MAP
 */
public class TagModelPreloadHintMap extends TagModel {

	public TagModelPreloadHintMap(String uri) {
		super(uri);
	}
}
