/*
 * Converts between Date values, epoch milliseconds and date-time strings, building a new
 * SimpleDateFormat per call from one of the pattern constants or a caller's pattern; only
 * formatMinuteString reuses the shared defaultFormat. No method throws to its caller on bad input.
 * parse and the string-to-string converters return null on failure, while format2 and formatMillis
 * return an empty string.
 */
package app.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
@SuppressLint("SimpleDateFormat")
public class DateUtil {
    public static String TAG  = "DateUtil";
    public static final String MM_DD_FORMAT	   	  = "MM-dd";
    public static final String YEAR_MONTH_FORMAT  = "yyyy-MM";
    public static final String DATE_FORMAT 	      = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT   = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
    /**
     * Shared second-precision formatter, used here only as the output side of formatMinuteString.
     */
    public static SimpleDateFormat defaultFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
    /**
     * 日期解析器格式类
     *
     * @param strDate #String
     * @param formatType #String
     */
    public static Date parse(String strDate, String formatType) {
        SimpleDateFormat formatter = new SimpleDateFormat(formatType);
        // Any failure gives null: a ParseException for text that does not match, and other
        // exceptions for a null string or an invalid pattern.
        try {
            return formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 日期-字符串
     *
     * @param date #Date
     * @param formatType #String
     */
    public static String format2(Date date, String formatType) {
        String strDate = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(formatType);
            // A null date or an invalid pattern lands in the catch, so the caller gets the empty
            // string instead of an exception.
            strDate = formatter.format(date);
        } catch (Exception e) {
            System.out.println("Exception:" + e);
        }

        return strDate;
    }
    /**
     * 返回日期格式
     */
    public static Date now() {
        Date date = new Date();
        // Round-tripping through the seconds pattern drops the milliseconds, so a clock at
        // 08:30:15.789 gives a Date at 08:30:15.000.
        SimpleDateFormat simpleDate = new SimpleDateFormat(DATE_TIME_FORMAT);
        String datetime = simpleDate.format(date);
        return simpleDate.parse(datetime, new ParsePosition(0));
    }


    /**
     * 把yyyy-MM-dd HH:mm格式的字符串转换成yyyy-MM-dd HH:mm:ss格式，即加上秒数(:00)
     */
    public static String formatMinuteString(String strDate) {
        SimpleDateFormat simpleDate1 = new SimpleDateFormat(DATE_MINUTE_FORMAT);
        String datetime = null;
        try {
            // Parsing at minute precision leaves seconds at zero, so reformatting always appends
            // :00; if parsing fails, datetime stays null and that null is logged and returned.
            datetime = defaultFormat.format(simpleDate1.parse(strDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "===" + datetime);
        return datetime;
    }

    /**
     * Keeps only the yyyy-MM-dd part of a minute-precision string; returns null when the start of
     * the input cannot be parsed as yyyy-MM-dd HH:mm.
     */
    public static String toDateOnly(String timestr) {
        SimpleDateFormat simpleDate1 = new SimpleDateFormat(DATE_MINUTE_FORMAT);
        SimpleDateFormat simpleDate2 = new SimpleDateFormat(DATE_FORMAT);
        String datetime = null;
        try {
            datetime = simpleDate2.format(simpleDate1.parse(timestr));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datetime;
    }

    /**
     * Re-punctuates a 14-digit yyyyMMddHHmmss string as yyyy-MM-dd HH:mm:ss, returning null when
     * parsing fails.
     */
    public static String compactToDateTime(String strDate) {
        SimpleDateFormat simpleDate1 = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat simpleDate2 = new SimpleDateFormat(DATE_TIME_FORMAT);
        String datetime = null;
        try {
            datetime = simpleDate2.format(simpleDate1.parse(strDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datetime;
    }

    /**
     * Renders epoch milliseconds in the default time zone; an invalid pattern is caught and gives
     * the empty string.
     */
    public static String formatMillis(long millis, String formatType) {
        String strDate = "";
        try {
            Date date = new Date(millis);
            SimpleDateFormat formatter = new SimpleDateFormat(formatType);
            strDate = formatter.format(date);
        } catch (Exception e) {
            System.out.println("Exception:" + e);
        }

        return strDate;
    }
}
