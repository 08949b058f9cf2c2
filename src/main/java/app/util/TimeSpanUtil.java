/*
 * Formats the gap between the time-of-day parts of two timestamps, taken in the default time zone,
 * as HH:mm:ss.t.
 */
package app.util;

public class TimeSpanUtil {
    public static final long DAY_MILLIS = 86400_000L;

    /**
     * Shared across calls: set when a warning-enabled span is 6 s or shorter, and cleared by a
     * longer one.
     */
    public static boolean warnedShort = false;

    public static String formatSpan(long start_time, long end_time, boolean allow_duration_5s_warn) {
        long[] results = new long[4];
        long mstart = toMillisOfDay(start_time);
        long mend = toMillisOfDay(end_time);
        // An end at exactly midnight counts as the end of the day, so 23:00 to 00:00 gives one
        // hour.
        if (mend==0) mend = DAY_MILLIS;
        if (mend <= mstart) return "00:00:00.0";

        // Example: 10:00:00.000 to 11:02:03.456 gives 3,723,456 ms, which splits into 1 h, 2 min,
        // 3 s and 4 tenths and is shown as 01:02:03.4.
        long mdiff = mend - mstart;

        //时
        results[0] = mdiff / 3600_000;
        results[1] = mdiff % 3600_000 / 60_000;
        results[2] = mdiff % 3600_000 % 60_000 / 1000;
        results[3] = mdiff % 3600_000 % 60_000 % 1000 / 100;

        if (results[0] > 99) results[0] = 99;

        String text = (results[0] < 10 ? "0" : "") + results[0]
                + ":" + (results[1] < 10 ? "0" : "") + results[1]
                + ":" + (results[2] < 10 ? "0" : "") + results[2]
                + "." + results[3];

        if (allow_duration_5s_warn) {
            if (mdiff > 6_000) {
                warnedShort = false;
            } else {
                if (!warnedShort) {
                    //警告时间太短
                    warnedShort = true;
                }
            }
        }

        return text;
    }

    public static long toMillisOfDay(long timeStamp) {
        String date_str = DateUtil.formatMillis(timeStamp, "HH:mm:ss:SSS");
        String[] sa = date_str.split(":");
        // Rebuilds milliseconds since local midnight from the formatted fields; the largest
        // result, under 86,400,000, fits in int arithmetic.
        return Integer.parseInt(sa[0]) * 3600 * 1000
                + Integer.parseInt(sa[1]) * 60 * 1000
                + Integer.parseInt(sa[2]) * 1000
                + Integer.parseInt(sa[3]);
    }
}
