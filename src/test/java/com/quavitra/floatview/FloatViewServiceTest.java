/*
 * Each test resets the statics, grants the overlay, shows the clock through HostExample, then
 * reads the service's views and layout params directly. Time moves in real sleeps paired with
 * main-looper idling, because the displayed time follows the real clock while the ticks wait on
 * the looper.
 */
package com.quavitra.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import app.AppRuntime;
import app.ClockState;
import app.util.DateUtil;
import app.util.SoundPlayer;

import com.quavitra.floatview.services.FloatViewService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** The overlay that showFloatView starts: countdown, voice cue, dragging, double tap, notification. */
@RunWith(RobolectricTestRunner.class)
public class FloatViewServiceTest {
    private final HostExample host = new HostExample();
    private FloatViewService service;

    @Before
    public void setUp() throws Exception {
        ClockState.lastTick = 0;
        SoundPlayer.lastPlayTime = 0;
        // The static click time is reset so that a click from an earlier test cannot pair into a
        // double tap.
        FloatViewService.lastClickTime = 0;
        host.start();
        host.call("grantOverlay");
    }

    /**
     * host.service is set by the call's runService step; this throws if the service never started.
     */
    private void show(String options) throws Exception {
        host.call("showFloatView " + options);
        service = host.service.get();
    }

    @Test
    public void countdownShowsTheTimeLeftAndCuesAtFiveSeconds() throws Exception {
        // The end time is ten seconds ahead, in the same HH:mm:ss form the countdown takes.
        String end = DateUtil.formatMillis(System.currentTimeMillis() + 10_000, "HH:mm:ss");
        show("{\"isTimeDown\":1,\"timeDownValue\":\"" + end + "\",\"isVoice\":1}");
        // The call itself lets about a second pass, so 6 to 9 seconds are left.
        assertTrue(service.timeView.getText().toString().matches("00:00:0[6-9]\\."));
        // Up to 60 steps of 100 ms, about six seconds, stopping as soon as five seconds are left.
        for (int step = 0; step < 60 && !service.timeView.getText().toString().startsWith("00:00:05."); step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("00:00:05.", service.timeView.getText().toString());
        SoundPlayer.getInstance().playTask.get();
        // At five seconds left with isVoice, the s54321 clip plays once.
        assertEquals(List.of("s54321"), host.sounds);
    }

    @Test
    public void draggingMovesTheWindow() throws Exception {
        show("{}");
        // A press at (100,100) followed by a move to (130,150) moves the window by the finger's
        // offset.
        service.floatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        service.floatView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 150, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.floatView.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(50, params.y);
    }

    @Test
    public void doubleTapOpensTheApp() throws Exception {
        show("{}");
        // One click opens nothing; isFloatView is called only because host.call collects the
        // started activities.
        service.floatView.performClick();
        host.call("isFloatView");
        assertTrue(host.startedActivities.isEmpty());
        // That call let a second pass, so the first click is too old to pair; these two quick
        // clicks form the double tap.
        service.floatView.performClick();
        service.floatView.performClick();
        host.call("isFloatView");
        Intent intent = host.startedActivities.get(0);
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        // The launch intent comes from AppRuntime.getJumpIntent, which adds the new-task flag.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void runsInTheForegroundWithItsNotification() throws Exception {
        show("{}");
        // The service runs in the foreground with its notification id and the channel from
        // AppRuntime.
        assertEquals(20989, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(AppRuntime.CHANNEL_ID, shadowOf(service).getLastForegroundNotification().getChannelId());
    }
}
