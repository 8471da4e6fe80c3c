/*
 * Carries one part URI, such as media_2_1.m4s, within a Segment.
 */
package com.lanteza.wms.manifest.model.m3u8.tag;

/**
 * EXT-X-PART
 */
public class TagModelPart extends TagModel {

	public TagModelPart(String uri) {
		super(uri);
	}
}
