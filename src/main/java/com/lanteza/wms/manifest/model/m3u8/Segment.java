package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPart;

import java.util.ArrayList;
import java.util.List;

/**
 * A media segment of a playlist; its parts (EXT-X-PART) by part index.
 */
public class Segment {
	/**
	 * List position is the part index, so get(0) is part 0.
	 */
	private final List<TagModelPart> partialSegments = new ArrayList<>();

	public List<TagModelPart> getPartialSegments() {
		return partialSegments;
	}
}
