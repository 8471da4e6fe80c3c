/*
 * Unchecked exception that SegmentDelegate's methods catch and turn into a null result.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.segment;

public class SegmentDelegateException extends RuntimeException {

}
