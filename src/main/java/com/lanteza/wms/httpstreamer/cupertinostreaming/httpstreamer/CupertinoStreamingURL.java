/*
 * Parses once in the constructor and keeps only the results: the segment and part index, each -1
 * when absent, and which of the three kinds matched. The media pattern is tried first, then init.
 * A name that matches neither, such as playlist.m3u8, leaves every flag false.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the file name at the end of a segment URL: media_[segment].m4s, media_[segment]_[part].m4s,
 * init.mp4 or init_[segment]_[part].mp4 (media names end in .ts when not CMAF).
 */
public class CupertinoStreamingURL {
	private static final Pattern MEDIA_CMAF = Pattern.compile("media_(\\d+)(?:_(\\d+))?\\.m4s");
	private static final Pattern MEDIA_TS = Pattern.compile("media_(\\d+)(?:_(\\d+))?\\.ts");
	private static final Pattern INIT = Pattern.compile("init(?:_(\\d+)_(\\d+))?\\.mp4");

	private long segmentIndex = -1;
	private long segmentPartIndex = -1;
	private boolean mediaSegment = false;
	private boolean mediaSegmentPart = false;
	private boolean initSegment = false;

	public CupertinoStreamingURL(String url, boolean isCmaf) {
		// Only the text before the first ? counts, so media_2_1.m4s?session=1 gives segment 2,
		// part 1.
		String path = url.split("\\?", 2)[0];
		String fileName = path.substring(path.lastIndexOf('/') + 1);

		Matcher media = (isCmaf ? MEDIA_CMAF : MEDIA_TS).matcher(fileName);
		Matcher init = INIT.matcher(fileName);
		Matcher matched = null;
		if (media.matches()) {
			matched = media;
			// A second number makes it a part: media_1.m4s is a segment and media_1_3.m4s is a
			// part.
			mediaSegmentPart = media.group(2) != null;
			mediaSegment = !mediaSegmentPart;
		} else if (init.matches()) {
			matched = init;
			initSegment = true;
		}
		// init.mp4 has no numbers, so its indices stay -1; init_3_0.mp4 gives 3 and 0.
		if (matched != null && matched.group(1) != null) {
			// A number too large for a long makes parseLong throw NumberFormatException from the
			// constructor.
			segmentIndex = Long.parseLong(matched.group(1));
		}
		if (matched != null && matched.group(2) != null) {
			segmentPartIndex = Long.parseLong(matched.group(2));
		}
	}

	public long getSegmentIndex() {
		return segmentIndex;
	}

	public long getSegmentPartIndex() {
		return segmentPartIndex;
	}

	public boolean isMediaSegment() {
		return mediaSegment;
	}

	public boolean isMediaSegmentPart() {
		return mediaSegmentPart;
	}

	public boolean isInitSegment() {
		return initSegment;
	}
}
