/*
 * Marker type for a media segment; it declares no methods.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IMediaSegment {
}
