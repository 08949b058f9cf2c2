/*
 * Runs a floating clock as an Android service. onCreate inflates a layout, adds it as a
 * non-focusable overlay window, and starts a handler loop that redraws the time on roughly 100 ms
 * boundaries. Options arrive as a HashMap under the "options" extra, through onStartCommand or a
 * local broadcast. applyOptions pushes them into the views and into the fields the tick reads. The
 * tick shows either the corrected wall-clock time or a countdown toward timeDownValue, and can
 * play sounds. Dragging moves the window, a double tap opens the application's jump intent, and
 * onDestroy stops the loop, removes the view and unregisters the receiver.
 */
package com.quavitra.floatview.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.Logger;
import app.util.OptionsReader;
import app.util.SoundPlayer;
import app.util.TimeSpanUtil;
import app.util.DateUtil;

import com.quavitra.floatview.R;

import app.AppRuntime;
import app.ClockState;
import core.ServiceCallback;

import java.util.HashMap;

public class FloatViewService extends Service implements ServiceCallback {

    /**
     * Two clicks whose uptime readings differ by less than this count as a double tap.
     */
    public static final long DOUBLE_CLICK_INTERVAL_MS = 500L;
    /**
     * Static, so it is shared by every instance of the service; it holds the uptime of the last
     * click that did not complete a double tap.
     */
    public static long lastClickTime;
    /**
     * 定义浮动窗口布局
     */
    public View floatView;
    /**
     * Built in addFloatView; DragListener changes its x and y on every move.
     */
    public WindowManager.LayoutParams layoutParams;
    /**
     * Assigned only inside addFloatView, and removeFloatView depends on it.
     */
    public WindowManager windowManager;
    public TextView timeView;
    public TextView msView;
    /**
     * Filled in onCreate before the views are inflated, because setFontName loads typefaces from
     * it.
     */
    public AssetManager assets = null;
    /**
     * Set to true only after addView has returned, and back to false in onDestroy.
     */
    public boolean viewAdded = false;

    /**
     * 是否开启倒计时
     */
    public int isTimeDown = 0;
    /**
     * 倒计时时间
     */
    public String timeDownValue = "00:00:00";
    /**
     * 毫秒
     */
    public int showMs = 1;
    /**
     * 是否打开语音提示
     */
    public int isVoice = 1;
    /**
     * 误差时间 单位：毫秒 可正可负
     */
    public int wuchaDuration = 0;

    /**
     * 时间偏差 单位:毫秒,可以正负
     */
    public long timeOffset = 0L;

    /**
     * Created in onCreate with the no-argument constructor, so it uses the creating thread's
     * looper and the tick can update views.
     */
    public Handler handler;

    /**
     * Each run adds both corrections to the current time and schedules the next run on the next
     * 100 ms boundary of that corrected clock. For example, corrected ms ending in 1234 gives 1234
     * % 100 = 34 and a delay of 66. A value exactly on a boundary gives 100, never 0.
     */
    public final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // For example, wuchaDuration 200 and timeOffset -1500 (ms) show a time 1300 ms earlier
            // than the device clock.
            long currentTimeMillis = now + wuchaDuration + timeOffset;
            // 对齐到下一个 100 毫秒
            long delay = 100L - (currentTimeMillis % 100L);
            String time = null;
            try {
                if (isTimeDown == 1) {// 开启了倒计时
                    // 倒计时结束时间
                    long timeDownVal = DateUtil.parse(timeDownValue, "HH:mm:ss").getTime();
                    // The countdown target is whatever DateUtil.parse returns for the HH:mm:ss
                    // value. TimeSpanUtil then formats the span from the corrected now to that
                    // moment and is told whether voice is on.
                    time = TimeSpanUtil.formatSpan(currentTimeMillis, timeDownVal, isVoice == 1);
                    // Assumes the span contains a "."; otherwise rows[1] throws, lastTick is
                    // skipped and the next tick is still posted.
                    String[] rows = time.split("\\.");
                    // With milliseconds shown, timeView gets the whole part plus the dot and
                    // msView gets the fraction; otherwise msView is emptied.
                    if (showMs == 1) {
                        timeView.setText(rows[0] + ".");
                        msView.setText(rows[1]);
                    } else {
                        timeView.setText(rows[0]);
                        msView.setText("");
                    }
                    // 是否开启语音
                    if (isVoice == 1 && time.startsWith("00:00:05.")) {
                        // Sound -1 is requested on every tick whose span text starts with
                        // 00:00:05. At 100 ms per tick, that can be several ticks in a row.
                        SoundPlayer.getInstance().playSound(getApplicationContext(), -1);
                    }

                } else {// 没有开启倒计时
                    if (showMs == 1) {// 显示毫秒
                        // The pattern ends in a dot because the tenths digit is drawn separately
                        // in msView.
                        time = DateUtil.formatMillis(currentTimeMillis, "HH:mm:ss.");

                        timeView.setText(time);
                        // Tenths of a second: 1234567 % 1000 = 567, and 567 / 100 = 5.
                        msView.setText((currentTimeMillis % 1000 / 100) + "");
                        if (isVoice == 1) {// 开启语音
                            // Matches minute 59, second 57 of any hour, three seconds before the
                            // hour. Every tick in that second requests sound 1 again.
                            if (time.endsWith("59:57.")) {
                                SoundPlayer.getInstance().playSound(getApplicationContext(), 1);
                            }
                        }
                    } else {// 不显示毫秒
                        time = DateUtil.formatMillis(currentTimeMillis, "HH:mm:ss");
                        timeView.setText(time);
                        msView.setText("");
                        if (isVoice == 1) {// 开启语音
                            // Same check as the millisecond branch, without the trailing dot.
                            if (time.endsWith("59:57")) {
                                SoundPlayer.getInstance().playSound(getApplicationContext(), 1);
                            }
                        }
                    }
                }
                // Records the raw, uncorrected time, and only when nothing above threw.
                ClockState.lastTick = now;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Reposting here keeps the loop alive after an exception; only removeCallbacks in
                // stopTicker ends it.
                handler.postDelayed(tickRunnable, delay);
            }
        }
    };

    /**
     * Each step has its own try, so a failure removing callbacks does not stop the view from being
     * removed.
     */
    public final void stopTicker() {
        try {
            if (this.handler != null) {
                this.handler.removeCallbacks(this.tickRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            removeFloatView();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(e.getMessage());
        }
    }


    /**
     * 初始化悬浮视图
     */
    public final void inflateViews() {
        // Inflated with no parent, so the view gets its only layout params from addFloatView. If
        // this fails, the views stay null and every setter's catch absorbs the resulting
        // exception.
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            floatView = inflater.inflate(R.layout.layout_floatview, null);
            timeView = floatView.findViewById(R.id.time);
            msView = floatView.findViewById(R.id.timems);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(e.getMessage());
        }
    }

    /**
     * removeViewImmediate detaches synchronously. This needs windowManager, which addFloatView
     * sets.
     */
    public void removeFloatView() {
        if (floatView != null) {
            windowManager.removeViewImmediate(floatView);
        }
    }

    /**
     * The third argument of each OptionsReader call is the fallback for that key. Note that the
     * key isShowMs feeds setShowMs. View setters apply at once, while the field setters take
     * effect on the next tick.
     */
    public final void applyOptions(HashMap<String, Object> o) {
        this.setFontSize(OptionsReader.getInt(o, "fontSize", 26));
        this.setBgColor(OptionsReader.getString(o, "bgColor", "#000000"));
        this.setFontName(OptionsReader.getString(o, "fontName", "字体3"));
        this.setFontColor(OptionsReader.getString(o, "fontColor", "#ffffff"));
        this.setMsColor(OptionsReader.getString(o, "msColor", "#ff0000"));
        this.setTimeDown(OptionsReader.getInt(o, "isTimeDown", 0));
        this.setTimeDownValue(OptionsReader.getString(o, "timeDownValue", "00:00:00"));
        this.setShowMs(OptionsReader.getInt(o, "isShowMs", 1));
        this.setVoice(OptionsReader.getInt(o, "isVoice", 1));
        this.setWuchaDuration(OptionsReader.getInt(o, "wuchaDuration", 0));
        // timeOffset arrives in seconds. For example, 1.25 becomes 1250 ms, and the cast truncates
        // toward zero, so 0.0015 becomes 1.
        this.setTimeOffset((long) (OptionsReader.getDouble(o, "timeOffset", 0D) * 1000));
    }

    /**
     * Must run after inflateViews, since it attaches listeners to floatView and adds it to the
     * window.
     */
    public final void addFloatView() {
        try {
            floatView.setOnTouchListener(new DragListener());
            windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            layoutParams = new WindowManager.LayoutParams();
            // From Android O onward, overlays must use TYPE_APPLICATION_OVERLAY; older releases
            // use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }

            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // Not focusable, so key input stays with the app behind. Not touch modal, so touches
            // outside the clock pass through to other windows.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            windowManager.addView(floatView, layoutParams);
            // Reapplies the same params to the root view right after adding it.
            windowManager.updateViewLayout(floatView.getRootView(), layoutParams);

            // A second click within 500 ms opens the jump intent and returns without updating
            // lastClickTime. A third click still within 500 ms of the first therefore opens it
            // again.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("双击悬浮框");
                    long now = SystemClock.uptimeMillis();
                    if (now - lastClickTime < DOUBLE_CLICK_INTERVAL_MS) {
                        AppRuntime app = (AppRuntime) getApplication();
                        startActivity(app.getJumpIntent());
                        return;
                    }
                    lastClickTime = now;
                }
            };
            floatView.setOnClickListener(onClickListener);
            viewAdded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows raw screen coordinates, so the window moving under the finger does not distort the
     * deltas.
     */
    public class DragListener implements View.OnTouchListener {
        public int lastX;
        public int lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int newX = (int) event.getRawX();
                    int newY = (int) event.getRawY();
                    // For example, a down event at (100, 200) followed by a move to (130, 190)
                    // shifts x by +30 and y by -10.
                    int dx = newX - lastX;
                    int dy = newY - lastY;

                    lastX = newX;
                    lastY = newY;

                    layoutParams.x += dx;
                    layoutParams.y += dy;
                    // Window offsets are relative to the top-centre gravity set in addFloatView.
                    windowManager.updateViewLayout(v, layoutParams);
                    break;
                default:
                    break;
            }
            // The event is left unconsumed, so the view's own touch handling still runs and can
            // deliver the click used for double tap detection.
            return false;
        }
    }


    @Override
    public void setFontSize(int fontSize) {
        try {
            // The int is passed to TextView.setTextSize, which treats it as scaled pixels, and
            // both views get the same size.
            timeView.setTextSize(fontSize);
            msView.setTextSize(fontSize);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(e.getMessage());
        }
    }

    @Override
    public void setBgColor(String bgColor) {
        try {
            StringBuffer sb = new StringBuffer(bgColor);
            // Inserting an alpha after '#' turns #000000 into #ee000000, which is 238/255 opaque.
            // This only gives a valid colour for six-digit input.
            sb.insert(1, "ee");
            int color = Color.parseColor(sb.toString());
            // Requires the layout background to be a GradientDrawable; any other type throws and
            // is caught below.
            GradientDrawable drawable = (GradientDrawable) floatView.getBackground();
            drawable.setColor(color);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(e.getMessage());
        }
    }

    @Override
    public void setFontColor(String fontColor) {
        try {
            int color = Color.parseColor(fontColor);
            // Only the main digits are coloured here; setMsColor handles the tenths.
            timeView.setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(e.getMessage());
        }
    }

    @Override
    public void setFontName(String fontName) {
        try {
            Typeface typeface = Typeface.DEFAULT;
            // 为空或系统默认时使用默认字体
            if (!TextUtils.isEmpty(fontName) && !fontName.equalsIgnoreCase("系统默认")) {
                try {
                    // Only these five names load an asset font. Any other name, or a failed load
                    // caught by the inner try, leaves Typeface.DEFAULT, which is still applied to
                    // both views.
                    switch (fontName) {
                        case "字体1":
                            typeface = Typeface.createFromAsset(this.assets, "fonts/font1.ttf");
                            break;
                        case "字体2":
                            typeface = Typeface.createFromAsset(this.assets, "fonts/font2.ttf");
                            break;
                        case "字体3":
                            typeface = Typeface.createFromAsset(this.assets, "fonts/font3.ttf");
                            break;
                        case "字体4":
                            typeface = Typeface.createFromAsset(this.assets, "fonts/font4.ttf");
                            break;
                        case "字体5":
                            typeface = Typeface.createFromAsset(this.assets, "fonts/font5.ttf");
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            timeView.setTypeface(typeface);
            msView.setTypeface(typeface);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(e.getMessage());
        }
    }

    @Override
    public void setMsColor(String msColor) {
        try {
            int color = Color.parseColor(msColor);
            msView.setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(e.getMessage());
        }
    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // On Android O and later the service goes foreground, but only if the application
            // supplies a notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppRuntime base = (AppRuntime) getApplication();
                Notification notification = base.builderNotification();
                if (notification != null) {
                    startForeground(20989, notification);
                }
            }

            this.assets = getAssets();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Views must exist before options arrive, because every setter writes to them.
        inflateViews();
        addFloatView();

        try {
            // 启动计时
            this.handler = new Handler();
            // The first tick runs 100 ms after creation and then keeps itself on the 100 ms grid.
            this.handler.postDelayed(this.tickRunnable, 100L);

            // Receives the same options map as onStartCommand, under this action.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.optionsReceiver, new IntentFilter("com.quavitra.floatview.ACTION_OPTIONS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.viewAdded = false;
        // Stops the tick before the view goes away and removes the view.
        this.stopTicker();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.optionsReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent or a missing extra throws here, is caught, and leaves the current
            // settings unchanged.
            HashMap<String, Object> options = (HashMap<String, Object>) intent.getSerializableExtra("options");
            applyOptions(options);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(e.getMessage());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts from LocalBroadcastManager are delivered on the main thread, the same thread the
     * tick uses for its view updates.
     */
    public BroadcastReceiver optionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                HashMap<String, Object> options = (HashMap<String, Object>) intent.getSerializableExtra("options");
                applyOptions(options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Takes effect on the next tick, which parses this value as HH:mm:ss. A value that fails to
     * parse makes that tick throw, and the ticks keep rescheduling.
     */
    @Override
    public void setTimeDownValue(String value) {
        this.timeDownValue = value;
    }

    @Override
    public void setVoice(int value) {
        this.isVoice = value;
    }

    /**
     * Milliseconds, positive or negative, added to the current time together with wuchaDuration.
     */
    @Override
    public void setTimeOffset(long value) {
        this.timeOffset = value;
    }

    @Override
    public void setWuchaDuration(int value) {
        this.wuchaDuration = value;
    }

    /**
     * Only the value 1 selects countdown mode in the tick; any other value shows wall-clock time.
     */
    @Override
    public void setTimeDown(int value) {
        this.isTimeDown = value;
    }

    @Override
    public void setShowMs(int value) {
        this.showMs = value;
    }
}
