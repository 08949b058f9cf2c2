/*
 * It has one method only, so a lambda can serve as the sink.
 */
package com.kwai.adclient.kscommerciallogger.delegate;

/**
 * Receives each logged event as its tag and text.
 */
public interface LogSink {
    void log(String tag, String msg);
}
