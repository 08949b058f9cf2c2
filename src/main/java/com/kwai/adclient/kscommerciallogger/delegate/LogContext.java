package com.kwai.adclient.kscommerciallogger.delegate;

/**
 * The configuration that CommercialLogger.init() is given; its presence marks the logger as set up.
 */
public interface LogContext {
}
