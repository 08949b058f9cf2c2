/*
 * Drives FloatViewModule through HostExample. Each test resets the static timers, starts a fresh
 * host, sends JS call lines, and checks several things: the JSON answers collected from callbacks,
 * the overlay views held by the window manager, the started activities and the clips played. An
 * answer's code is 200 on success and 401 on refusal or failure. Every host.call also runs pending
 * service starts and stops and lets a second pass, so state read right after a call already shows
 * at least one tick.
 */
package com.quavitra.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.CalendarContract;
import android.view.WindowManager;

import app.ClockState;
import app.util.DateUtil;
import app.util.PreferenceUtil;
import app.util.SoundPlayer;

import com.alibaba.fastjson.JSONObject;
import com.kwai.adclient.kscommerciallogger.CommercialLogger;
import com.kwai.adclient.kscommerciallogger.model.LogEvent;
import com.quavitra.floatview.services.FloatViewService;

import ntp.NtpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

/** The JS methods, called as the host example calls them. */
@RunWith(RobolectricTestRunner.class)
public class FloatViewModuleTest {
    /**
     * JUnit makes a new test instance per method, so answers, sounds and activities start empty in
     * each test.
     */
    private final HostExample host = new HostExample();

    @Before
    public void setUp() {
        // These statics outlive a test; without the reset, a clip played by an earlier test would
        // keep the 20-second voice gap closed.
        ClockState.lastTick = 0;
        SoundPlayer.lastPlayTime = 0;
        host.start();
    }

    /**
     * This throws when no call has answered yet, since the index would be -1.
     */
    private JSONObject lastAnswer() {
        return (JSONObject) host.answers.get(host.answers.size() - 1);
    }

    /**
     * Robolectric's window manager records every view that was added; the overlay checks read that
     * list.
     */
    private List<android.view.View> overlays() {
        WindowManager windowManager = (WindowManager) host.activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * The overlay is granted first, because without it showFloatView answers 401 and shows a
     * dialog instead. host.service is null if the service never started.
     */
    private FloatViewService showClock(String options) throws Exception {
        host.call("grantOverlay");
        host.call("showFloatView " + options);
        return host.service.get();
    }

    @Test
    public void agreePrivacyStoresConsentAndStartsTheLogger() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Standard output is captured because the logger's sink prints there.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            LogEvent event = new LogEvent("ad", LogEvent.Category.BUSINESS, LogEvent.Level.INFO, "e1", null, null);
            CommercialLogger.getInstance().log(event);
            // Before consent, an event logged with tag ad produces no "ad: " line.
            assertFalse(captured.toString("UTF-8").contains("ad: "));
            host.call("agreePrivacy");
            CommercialLogger.getInstance().log(event);
        } finally {
            // Restored in finally, so a failing step does not leave later tests printing into the
            // buffer.
            System.setOut(out);
        }
        assertTrue(PreferenceUtil.getBoolean2(host.activity, "key_is_agree", false));
        // After agreePrivacy, the same event comes out as the tag, a colon, and its toString text.
        assertTrue(captured.toString("UTF-8").contains("ad: category=business, level=info, eventId=e1"));
    }

    @Test
    public void showFloatViewWithoutPermissionAsksForIt() throws Exception {
        host.call("showFloatView {}");
        // A refusal answers 401 and opens a dialog asking for the permission.
        assertEquals(401, lastAnswer().getIntValue("code"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No service was ever started.
        assertNull(host.service);
    }

    @Test
    public void showFloatViewStartsTheTickingOverlay() throws Exception {
        // isShowMs 1 splits the time: the main view ends in a dot and msView holds a single digit.
        FloatViewService service = showClock("{\"isShowMs\":1}");
        assertEquals(200, lastAnswer().getIntValue("code"));
        assertTrue(overlays().contains(service.floatView));
        assertTrue(service.timeView.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d\\."));
        assertTrue(service.msView.getText().toString().matches("\\d"));
        String before = service.timeView.getText().toString();
        // After one more second on both clocks, the text must differ.
        host.passSecond();
        assertNotEquals(before, service.timeView.getText().toString());
    }

    @Test
    public void hideFloatViewRemovesTheOverlayAndIsFloatViewFollows() throws Exception {
        FloatViewService service = showClock("{}");
        // isFloatView answers 200 while the overlay is up and 401 after it is hidden.
        host.call("isFloatView");
        assertEquals(200, lastAnswer().getIntValue("code"));
        host.call("hideFloatView");
        assertEquals(200, lastAnswer().getIntValue("code"));
        // A stop request makes runService destroy the service and clear host.service.
        assertNull(host.service);
        assertFalse(overlays().contains(service.floatView));
        host.call("isFloatView");
        assertEquals(401, lastAnswer().getIntValue("code"));
    }

    @Test
    public void setFloatViewReachesTheRunningOverlay() throws Exception {
        FloatViewService service = showClock("{}");
        // before and after bracket the call: timeOffset 3600 is in seconds, i.e. 3,600,000 ms. The
        // hour shown must match one of the two bounds, which covers an hour boundary crossed
        // during the call.
        long before = System.currentTimeMillis() + 3_600_000;
        host.call("setFloatView {\"fontSize\":\"40\",\"isShowMs\":0,\"fontColor\":\"#00ff00\",\"fontName\":\"字体1\",\"timeOffset\":3600}");
        long after = System.currentTimeMillis() + 3_600_000;
        assertEquals(200, lastAnswer().getIntValue("code"));
        // The size arrives as the string "40" and is still applied as 40.
        assertEquals(40f, service.timeView.getTextSize(), 0.01f);
        // "#00ff00" has no alpha digits, so it parses as opaque 0xff00ff00.
        assertEquals(0xff00ff00, service.timeView.getCurrentTextColor());
        // The named font gives a typeface other than the default.
        assertNotEquals(Typeface.DEFAULT, service.timeView.getTypeface());
        String shown = service.timeView.getText().toString();
        assertTrue(shown.matches("\\d\\d:\\d\\d:\\d\\d"));
        // isShowMs 0 empties msView and drops the trailing dot.
        assertEquals("", service.msView.getText().toString());
        String hour = shown.substring(0, 2);
        assertTrue(hour.equals(DateUtil.formatMillis(before, "HH")) || hour.equals(DateUtil.formatMillis(after, "HH")));
    }

    @Test
    public void playVoicePlaysTheClipOncePerTwentySeconds() throws Exception {
        // isVoice together with isTimeDown selects the s54321 clip.
        host.call("playVoice {\"isVoice\":1,\"isTimeDown\":1}");
        // Playback runs as a task, so the test waits for it before reading sounds.
        SoundPlayer.getInstance().playTask.get();
        assertEquals(200, lastAnswer().getIntValue("code"));
        assertEquals(List.of("s54321"), host.sounds);
        // Within 20 seconds of the last clip, neither call plays anything, and only one of these
        // two calls adds an answer, which leaves two in total.
        host.call("playVoice {\"isVoice\":1}");
        host.call("playVoice {\"isVoice\":0}");
        SoundPlayer.getInstance().playTask.get();
        assertEquals(List.of("s54321"), host.sounds);
        assertEquals(2, host.answers.size());
        // Clearing lastPlayTime opens the gap again; without isTimeDown, the other clip, s575859,
        // plays.
        SoundPlayer.lastPlayTime = 0;
        host.call("playVoice {\"isVoice\":1}");
        SoundPlayer.getInstance().playTask.get();
        assertEquals(List.of("s54321", "s575859"), host.sounds);
    }

    @Test
    public void setAlarmOpensTheCalendarTwoMinutesBefore() throws Exception {
        // The three JSON strings are passed as the method's arguments in order.
        host.call("setAlarm \"2026-12-24 20:00\" \"Sale\" \"Phone sale\"");
        Intent intent = host.startedActivities.get(0);
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
        long end = DateUtil.parse("2026-12-24 20:00", DateUtil.DATE_MINUTE_FORMAT).getTime();
        // The event is inserted to begin 120,000 ms, two minutes, before the given minute and to
        // end on it.
        assertEquals(end - 120_000, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(end, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Sale", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Phone sale", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
    }

    @Test
    public void switchTimeSourcePushesTheServersOffsetToTheClock() throws Exception {
        FloatViewService service = showClock("{}");
        // The server closes after the call; host.call has already waited for the sync to finish,
        // so its answer is in place.
        try (NtpServer server = new NtpServer(1500)) {
            host.call("switchTimeSource {\"timeSource\":\"北京时间\"}");
        }
        JSONObject answer = lastAnswer();
        assertEquals(200, answer.getIntValue("code"));
        assertEquals("时间同步成功", answer.getString("msg"));
        // The measured offset must land within 300 of the server's 1500.
        assertEquals(1500, answer.getLongValue("wuchaDuration"), 300);
        // The same value is pushed to the running service.
        assertEquals(answer.getIntValue("wuchaDuration"), service.wuchaDuration);
    }

    @Test
    public void switchTimeSourceLocalAndUnanswered() throws Exception {
        host.call("switchTimeSource {\"timeSource\":\"本机时间\"}");
        // The local source answers at once, with a single answer and an offset of 0.
        assertEquals(1, host.answers.size());
        JSONObject local = (JSONObject) host.answers.get(0);
        assertEquals(200, local.getIntValue("code"));
        assertEquals(0, local.getLongValue("wuchaDuration"));
        // Cleared so that lastAnswer refers to the next call.
        host.answers.clear();
        // A source name the module cannot sync with answers 401 with a message.
        host.call("switchTimeSource {\"timeSource\":\"苹果公司\"}");
        assertEquals(401, lastAnswer().getIntValue("code"));
        assertNotNull(lastAnswer().getString("msg"));
    }
}
