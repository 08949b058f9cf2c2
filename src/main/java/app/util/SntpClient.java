/*
 * Asks one server per call through Apache Commons Net and keeps the last answer in two fields,
 * which the getters read after requestTime returns true.
 */
package app.util;

import android.os.SystemClock;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * SNTP over UDP port 123. After a successful requestTime, getNtpTime() is the server's time at the
 * moment the answer arrived, corrected for the round trip, and getNtpTimeReference() is
 * SystemClock.elapsedRealtime() at that moment.
 */
public class SntpClient {
    private long ntpTime;
    private long ntpTimeReference;

    /**
     * A failure (unknown host, no answer within the timeout) throws; NtpTimeSync.averageOffset
     * logs it and skips the host.
     */
    public boolean requestTime(String host, int timeout) throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        // This is set before open(), because the timeout applies to the socket that open()
        // creates.
        client.setDefaultTimeout(timeout);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(host));
            // Taken straight after the reply, so it pairs with getReturnTime(), the local arrival
            // time.
            ntpTimeReference = SystemClock.elapsedRealtime();
            info.computeDetails();
            if (info.getOffset() == null) return false;
            // The offset is server time minus local time: a reply at local 1,000,000 with offset
            // +1500 stores 1,001,500.
            ntpTime = info.getReturnTime() + info.getOffset();
            return true;
        } finally {
            // The client is closed even when the lookup or the wait throws.
            client.close();
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpTimeReference() {
        return ntpTimeReference;
    }
}
