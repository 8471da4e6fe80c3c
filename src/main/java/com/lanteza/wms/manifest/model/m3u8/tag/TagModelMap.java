/*
 * Carries the URI of an init segment, for MediaPlaylist.addMapTag.
 */
package com.lanteza.wms.manifest.model.m3u8.tag;

/**
 * EXT-X-MAP
 */
public class TagModelMap extends TagModel {

	public TagModelMap(String uri) {
		super(uri);
	}
}
