package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.wms.manifest.model.ManifestModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelMap;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A media playlist: its segments by media sequence number, the EXT-X-MAP tags by the segment and part
 * they stand before (-1, -1 for none), and the playlist's other tags, such as the preload hints.
 */
public class MediaPlaylist implements ManifestModel {
	/**
	 * TreeMap keeps segments in sequence order, so lastKey is the newest.
	 */
	private final TreeMap<Long, Segment> segments = new TreeMap<>();
	private final Map<List<Long>, TagModelMap> mapTags = new HashMap<>();
	private final List<TagModel> tags = new ArrayList<>();

	public TreeMap<Long, Segment> getSegments() {
		return segments;
	}

	public void addMapTag(long segment, long part, TagModelMap mapTag) {
		// The list key boxes to Long, so getMapTag finds it with the same two numbers.
		mapTags.put(List.of(segment, part), mapTag);
	}

	public void addTag(TagModel tag) {
		tags.add(tag);
	}

	public TagModelMap getMapTag(long segment, long part) {
		return mapTags.get(List.of(segment, part));
	}

	public TagModelPart getPartTag(long segment, long part) {
		Segment mediaSegment = segments.get(segment);
		// An unknown segment or an out-of-range part gives null instead of throwing. For example,
		// part 2 of a two-part segment is null.
		if (mediaSegment == null || part < 0 || part >= mediaSegment.getPartialSegments().size()) {
			return null;
		}
		return mediaSegment.getPartialSegments().get((int) part);
	}

	public SegmentPartId getLastSegmentPart() {
		// lastKey throws NoSuchElementException when the playlist has no segments.
		return new SegmentPartId(segments.lastKey());
	}

	public TagModel findTag(Class<? extends TagModel> tagClass) {
		// Returns the first matching tag in insertion order, or null; isInstance also matches
		// subclasses.
		return tags.stream().filter(tagClass::isInstance).findFirst().orElse(null);
	}
}
