/*
 * Checks that the logger drops events until init and then passes each event to the sink as tag and
 * text.
 */
package com.kwai.adclient.kscommerciallogger;

import static org.junit.Assert.assertEquals;

import com.kwai.adclient.kscommerciallogger.delegate.LogContext;
import com.kwai.adclient.kscommerciallogger.model.LogEvent;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CommercialLoggerTest {

    @Test
    public void dropsEventsBeforeInitAndHandsThemToTheSinkAfter() throws Exception {
        List<String> received = new ArrayList<>();
        LogEvent event = new LogEvent("ad", LogEvent.Category.SYSTEM, LogEvent.Level.ERROR, "e7",
                new JSONObject().put("k", "v"), null);
        // getInstance() state lasts for the whole JVM, so this step holds only when no earlier
        // test in it called init.
        CommercialLogger.getInstance().log(event);
        assertEquals(0, received.size());
        CommercialLogger.getInstance().init(new LogContext() {
        }, (tag, msg) -> received.add(tag + " " + msg), null, false, true);
        CommercialLogger.getInstance().log(event);
        // The text expected here is the tag, a space, and LogEvent.toString().
        assertEquals(List.of("ad category=system, level=error, eventId=e7, message={\"k\":\"v\"}, extraParam=null"), received);
    }
}
