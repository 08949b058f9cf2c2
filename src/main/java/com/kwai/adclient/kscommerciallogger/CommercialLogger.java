/*
 * Process-wide logger that keeps a sink, context, extras and two flags set by init, and forwards
 * each LogEvent's tag and toString text to the sink. Before init supplies a sink, log still runs
 * prepareEvent but sends nothing; getInstance creates the single instance lazily.
 */
package com.kwai.adclient.kscommerciallogger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kwai.adclient.kscommerciallogger.delegate.LogContext;
import com.kwai.adclient.kscommerciallogger.delegate.LogSink;
import com.kwai.adclient.kscommerciallogger.model.LogEvent;

import org.json.JSONObject;

public final class CommercialLogger {
    @Nullable
    private JSONObject extras;
    @Nullable
    private LogSink sink;
    private LogContext config;
    private boolean reportEnabled;
    private boolean isDebug;


    private CommercialLogger() {
        this.isDebug = false;
        this.reportEnabled = false;
    }

    /**
     * Skips all checks until init has stored a config; afterwards the message and extra param go
     * through LogUtils.check before sending.
     */
    private void prepareEvent(@NonNull LogEvent logEvent) {
        if (config == null) {
            return;
        }

        if (logEvent.getCategory() != null) {
            String value = logEvent.getCategory().value;
        }

        if (logEvent.getLevel() != null) {
            logEvent.getLevel().getValue();
        }

        logEvent.getEventId();

        LogUtils.check(logEvent.getMessage());
        LogUtils.check(logEvent.getExtraParam());
    }

    /**
     * Each call overwrites every field, so a later init replaces the sink and flags.
     */
    public final void init(@NonNull LogContext config, @NonNull LogSink sink, @Nullable JSONObject extras, boolean isDebug, boolean reportEnabled) {
        this.config = config;
        this.sink = sink;
        this.extras = extras;
        this.isDebug = isDebug;
        this.reportEnabled = reportEnabled;
    }

    public final void log(LogEvent event) {
        // A null event is dropped before prepareEvent.
        if (event == null) return;
        prepareEvent(event);
        // The field is read once into a local so the null check and the call use the same
        // reference.
        LogSink sink = this.sink;
        if (sink != null) {
            sink.log(event.getTag(), event.toString());
        }
    }

    public final boolean isReportEnabled() {
        return reportEnabled;
    }

    public final boolean isDebug() {
        return isDebug;
    }

    @Nullable
    public final JSONObject getExtras() {
        return extras;
    }

    public static CommercialLogger getInstance() {
        return SingletonHolder.getInstance();
    }

    public static final class SingletonHolder {
        private static CommercialLogger instance;

        public static CommercialLogger getInstance() {
            // Created on the first call; later calls return the same object.
            if (instance == null) {
                instance = new CommercialLogger();
            }
            return instance;
        }
    }
}
