/*
 * Marker type for an HTTP request; it declares no methods.
 */
package com.lanteza.wms.http;

public interface IHTTPRequest {
}
