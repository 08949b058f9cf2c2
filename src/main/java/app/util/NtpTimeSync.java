/*
 * Estimates how far network time servers are from the device clock and reports the result
 * asynchronously. syncTime maps a time-zone label to a list of hosts. On the single background
 * thread it then queries each host through averageOffset and passes a status code, a message and
 * the averaged offset to the callback. Because one thread serves every call, overlapping syncs run
 * one after another.
 */
package app.util;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NtpTimeSync
{

    public interface SyncCallback {
        /**
         * code is 200 on success or when no sync is needed, 401 when no host answered, and 500 on
         * an exception; offset is 0 except after a successful query.
         */
        void onResult(int code, String msg, long offset);
    }

    public ExecutorService executor;
    public static NtpTimeSync instance;


    public static NtpTimeSync getInstance() {
        if (instance == null) instance = new NtpTimeSync();
        return instance;
    }

    public NtpTimeSync() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Queries each host in turn with one reused client and skips hosts that fail or throw. Returns
     * the integer mean of the collected offsets, truncated toward zero (offsets 10 and 15 give
     * 12), or Long.MAX_VALUE when no host succeeded.
     */
    public long averageOffset(int timeout, String... hosts) {
        List<Long> diffs = new ArrayList<Long>();
        SntpClient ntpClient = new SntpClient();
        for(String ntpHost : hosts) {
            try {
                if (ntpClient.requestTime(ntpHost, timeout)) {
                    // 服务器时间相对本机时钟的偏差
                    long offset = ntpClient.getNtpTime() + SystemClock.elapsedRealtime() - ntpClient.getNtpTimeReference() - System.currentTimeMillis();
                    // Worked example: server time 1000 captured at elapsed 500, with elapsed now
                    // 700 and the wall clock at 1150, gives 1000+700-500-1150 = 50, so a positive
                    // offset means the server is ahead.
                    diffs.add(offset);
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
        if(diffs.size()<=0) return Long.MAX_VALUE;
        long sum = 0;
        for(long diff : diffs) sum += diff;
        return sum/diffs.size();
    }

    public void syncTime(final String timeZone, final SyncCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String msg = "unknown";
                int code = 400;
                long offset = 0;
                try {
                    List<String> hosts = new ArrayList<String>();
                    String zone = timeZone;
                    // An empty label, like any label not listed, falls through to the default
                    // branch.
                    if(TextUtils.isEmpty(zone)) zone = "本地时间";
                    switch (zone) {
                        case "北京时间":
                        case "抖音时间":
                        case "快手时间":
                        case "哔哩哔哩":
                            hosts.add("ntp.aliyun.com");
                            hosts.add("ntp.tencent.com");
                            break;
                        case "天猫时间":
                        case "淘宝时间":
                        case "苏宁时间":
                            hosts.add("ntp.aliyun.com");
                            hosts.add("ntp1.aliyun.com");
                            break;
                        case "京东时间":
                        case "腾讯时间":
                        case "拼多多":
                            hosts.add("ntp.tencent.com");
                            hosts.add("ntp1.tencent.com");
                            break;
                        case "苹果公司":
                            hosts.add("time.asia.apple.com");
                            break;
                        case "本机时间":
                        default:
                            // 使用本机时间，无需同步；由finally回调
                            code = 200;
                            msg = "同步成功";
                            // Returning here still runs the finally block, so the callback fires
                            // once with code 200 and offset 0.
                            return;
                    }
                    String[] strArray = new String[hosts.size()];
                    for(int i=0; i<strArray.length; ++i) {
                        strArray[i] = hosts.get(i);
                    }
                    // The timeout is passed to every host's request separately, and the hosts are
                    // tried one after another.
                    long result = averageOffset(7_500, strArray);
                    Logger.error("result = " + result);
                    if(result != Long.MAX_VALUE) {
                        code = 200;
                        msg = "时间同步成功";
                        offset = result;
                    } else {
                        code = 401;
                        msg = "时间获取失败，请检查网络或稍后重试！";
                    }
                } catch(Exception e) {
                    Logger.error(e.getMessage());
                    code = 500;
                    msg = "时间获取异常，请检查网络或稍后重试！";
                } finally {
                    // The callback runs on the executor thread, not the caller's thread, once per
                    // syncTime call.
                    if(callback!=null) callback.onResult(code, msg, offset);
                }
            }
        });
    }
}
