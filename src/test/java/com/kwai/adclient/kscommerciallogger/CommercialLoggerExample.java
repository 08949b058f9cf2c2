/*
 * Shows from the command line how the logger behaves before and after init, with one event per
 * argument.
 */
package com.kwai.adclient.kscommerciallogger;

import com.kwai.adclient.kscommerciallogger.delegate.LogContext;
import com.kwai.adclient.kscommerciallogger.delegate.LogSink;
import com.kwai.adclient.kscommerciallogger.model.LogEvent;

import org.json.JSONObject;

/**
 * Logs one event per argument: the first before init (dropped), the rest after init, each
 * reaching a sink that prints it.
 */
public class CommercialLoggerExample {
    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            // Init runs just before the second event, so args[0] is dropped; with a single
            // argument, init never runs.
            if (i == 1) {
                CommercialLogger.getInstance().init(new LogContext() {
                }, new LogSink() {
                    @Override
                    public void log(String tag, String msg) {
                        System.out.println("sink <- " + tag + ": " + msg);
                    }
                }, null, true, true);
                System.out.println("init done");
            }
            System.out.println("log " + args[i]);
            // Each event takes its index as eventId and the argument as message {"text":
            // argument}; the sink prints the tag and the toString text.
            CommercialLogger.getInstance().log(new LogEvent("example", LogEvent.Category.BUSINESS,
                    LogEvent.Level.INFO, "event" + i, new JSONObject().put("text", args[i]), null));
        }
    }
}
