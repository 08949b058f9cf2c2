/*
 * uni-app module whose JS-callable methods control a floating clock window plus sound, calendar
 * and time-sync actions. showFloatView starts FloatViewService with the JS options copied into a
 * HashMap extra; setFloatView and switchTimeSource later push option maps to the window as local
 * broadcasts of "com.quavitra.floatview.ACTION_OPTIONS". Whether the window counts as showing
 * comes from isShowing, which checks how recent ClockState.lastTick is, so updates are broadcast
 * only while ticks are fresh. Callbacks get a code and msg, 200 for success and 401 for failure;
 * exceptions are printed and swallowed, and then no callback fires.
 */
package com.quavitra.floatview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.DateUtil;
import app.util.NtpTimeSync;
import app.util.PreferenceUtil;
import app.util.SoundPlayer;

import com.alibaba.fastjson.JSONObject;
import com.quavitra.floatview.services.FloatViewService;

import app.AppRuntime;
import app.ClockState;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class FloatViewModule extends UniModule {

    /**
     * 同意协议
     */
    @UniJSMethod(uiThread = true)
    public void agreePrivacy() {
        try {
            // The agreement flag is stored before AppRuntime.init runs; a context that is not an
            // Activity throws a ClassCastException, caught below.
            Context mContext = mUniSDKInstance.getContext();
            PreferenceUtil.putBoolean2(mContext, "key_is_agree", true);
            ((AppRuntime) ((Activity) mUniSDKInstance.getContext()).getApplication()).init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭悬浮框
     */
    @UniJSMethod(uiThread = true)
    public void hideFloatView(UniJSCallback callback) {
        try {
            Activity mActivity = (Activity) mUniSDKInstance.getContext();
            // The success reply is sent after the stop request whether or not the service was
            // running.
            mActivity.stopService(new Intent(mActivity, FloatViewService.class));
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", 200);
                ret.put("msg", "success");
                callback.invoke(ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否存在悬浮框
     */
    @UniJSMethod(uiThread = true)
    public void isFloatView(UniJSCallback callback) {
        try {
            // 200 when a tick was seen within the last second, else 401.
            boolean isNowShowing = isShowing();
            JSONObject ret = new JSONObject();
            ret.put("code", isNowShowing ? 200 : 401);
            ret.put("msg", isNowShowing ? "success" : "fail");
            callback.invoke(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void playVoice(JSONObject options, UniJSCallback callback) {
        try {
            // fastjson's getIntValue gives 0 for a missing key, so without isVoice no sound plays
            // and no callback is invoked.
            int isVoice = options.getIntValue("isVoice");
            if (isVoice == 1) { //开启声音时播放提示音
                int isTimeDown = options.getIntValue("isTimeDown");

                Activity mActivity = (Activity) mUniSDKInstance.getContext();
                // isTimeDown equal to 1 passes -1 to SoundPlayer, any other value passes 1.
                SoundPlayer.getInstance().playSound(mActivity.getApplicationContext(), isTimeDown == 1 ? -1 : 1);
                if (callback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", 200);
                    ret.put("msg", "success");
                    callback.invoke(ret);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加日历提醒
     *
     * @param time        时间，格式 yyyy-MM-dd HH:mm
     * @param title       标题
     * @param description 描述
     */
    @UniJSMethod(uiThread = true)
    public void setAlarm(String time, String title, String description) {
        try {
            Activity mActivity = (Activity) mUniSDKInstance.getContext();
            // If parsing throws or yields null, the exception is caught and no calendar screen
            // opens.
            Date date = DateUtil.parse(time, DateUtil.DATE_MINUTE_FORMAT);
            Calendar beginTime = Calendar.getInstance();
            // The event starts 120000 ms (2 minutes) before the given time and ends at it, so
            // "2024-01-01 08:00" becomes 07:58 to 08:00.
            beginTime.setTime(new Date(date.getTime() - 1000 * 60 * 2)); //提醒时间为2分钟前
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(new Date(date.getTime()));
            // Opens the calendar app's insert screen prefilled; the event is saved only if the
            // user confirms there.
            mActivity.startActivity(new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.Events.DESCRIPTION, description)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新悬浮窗参数
     */
    @UniJSMethod(uiThread = true)
    public void setFloatView(JSONObject options, UniJSCallback callback) {
        try {
            // Options are broadcast only while the window is showing, but the callback still
            // reports 200 when it is not.
            if (isShowing()) {
                Activity mActivity = (Activity) mUniSDKInstance.getContext();

                Intent intent = new Intent("com.quavitra.floatview.ACTION_OPTIONS");
                HashMap<String, Object> map = new HashMap<>();
                // Entries are copied into a HashMap, which is Serializable, so putExtra stores it
                // as a Serializable extra.
                for (String key : options.keySet()) {
                    map.put(key, options.get(key));
                }
                intent.putExtra("options", map);
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
            }
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", 200);
                ret.put("msg", "success");
                callback.invoke(ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示悬浮窗
     */
    @UniJSMethod(uiThread = true)
    public void showFloatView(JSONObject options, final UniJSCallback callback) {
        try {
            final Activity mActivity = (Activity) mUniSDKInstance.getContext();

            // Without overlay permission a dialog offers the system settings page for this
            // package, and 401 is reported at once; the caller has to call again once permission
            // is granted.
            if (!Settings.canDrawOverlays(mActivity)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("悬浮框权限申请");
                builder.setMessage("开启悬浮功能需要您的授权！\n方法：点击前往授权-》找到示例应用-》允许");
                builder.setPositiveButton("前往授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mActivity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mActivity.getPackageName())), 0);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();

                JSONObject ret = new JSONObject();
                ret.put("code", 401);
                ret.put("msg", "fail");
                callback.invoke(ret);
            } else {
                Intent intent = new Intent(mActivity, FloatViewService.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                HashMap<String, Object> map = new HashMap<>();
                for (String key : options.keySet()) {
                    map.put(key, options.get(key));
                }

                intent.putExtra("options", map);

                // From API 26 a background start needs startForegroundService, and the service
                // must then call startForeground within the system time limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mActivity.startForegroundService(intent);
                } else {
                    mActivity.startService(intent);
                }

                JSONObject ret = new JSONObject();
                ret.put("code", 200);
                ret.put("msg", "success");
                callback.invoke(ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换时间源，同步成功且悬浮窗显示时把误差推送给悬浮窗
     */
    @UniJSMethod(uiThread = true)
    public void switchTimeSource(final JSONObject params, final UniJSCallback callback) {
        try {
            final Activity context = (Activity) mUniSDKInstance.getContext();
            // Sync runs with the "timeSource" string from params; the broadcast is posted through
            // runOnUiThread rather than sent directly from the callback.
            NtpTimeSync.getInstance().syncTime(params.getString("timeSource"), new NtpTimeSync.SyncCallback() {
                @Override
                public void onResult(int code, String msg, long wuchaDuration) {
                    try {
                        if (code == 200) {
                            if (isShowing()) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The offset is narrowed to int and added to params, so
                                        // the window receives every original param plus
                                        // wuchaDuration; the JS callback gets the long value.
                                        params.put("wuchaDuration", (int) wuchaDuration);
                                        Intent intent = new Intent("com.quavitra.floatview.ACTION_OPTIONS");
                                        HashMap<String, Object> map = new HashMap<>();
                                        for (String key : params.keySet()) {
                                            map.put(key, params.get(key));
                                        }
                                        intent.putExtra("options", map);
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block makes the JS callback fire for every sync result,
                        // including failures and errors in the broadcast setup.
                        JSONObject ret = new JSONObject();
                        ret.put("code", code);
                        ret.put("msg", msg);
                        ret.put("wuchaDuration", wuchaDuration);
                        callback.invoke(ret);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isShowing() {
        // The absolute difference counts ticks on either side of now: a lastTick 999 ms away gives
        // true, 1500 ms away gives false.
        return Math.abs(System.currentTimeMillis() - ClockState.lastTick) < 1000;
    }
}
