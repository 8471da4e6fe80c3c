/*
 * Carries the URI of the part that a playlist hints comes next.
 */
package com.lanteza.wms.manifest.model.m3u8.tag;

/**
 * EXT-X-PRELOAD-HINT of TYPE=PART
 */
public class TagModelPreloadHintPart extends TagModel {

	public TagModelPreloadHintPart(String uri) {
		super(uri);
	}
}
