/*
 * Hands out SLF4J loggers named after the given class, through LoggerFactory.
 */
package com.lanteza.wms.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMSLoggerFactory {

	public static Logger getLogger(Class<?> loggerClass) {
		return LoggerFactory.getLogger(loggerClass);
	}
}
