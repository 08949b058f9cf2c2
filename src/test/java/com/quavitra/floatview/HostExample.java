/*
 * Plays both the host app and Android around FloatViewModule for tests and for a command-line run.
 * call() takes one JS line, invokes the named method by reflection with the parsed JSON values and
 * a recording callback, and starts or stops the service as requested. It then lets a second pass
 * and reports overlay text, new dialogs and started activities. Results go to standard output and
 * to the public lists that tests read; start() must run before any call.
 */
package com.quavitra.floatview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import app.util.DateUtil;
import app.util.NtpTimeSync;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.quavitra.floatview.services.FloatViewService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * The start: does the uni-app host's part for FloatViewModule, with Robolectric as Android.
 * Reads JS calls from the file that -Dcalls names, one a line: the method's name, then its JSON
 * arguments. The line "grantOverlay" stands for the user allowing the overlay in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * This is the page's activity; its application receives the service and activity starts.
     */
    public Activity activity;
    /**
     * The module under test, bound to the activity in start().
     */
    public FloatViewModule module;
    /**
     * Null while no service runs; runService creates and clears it.
     */
    public ServiceController<FloatViewService> service;
    /**
     * Callback data, in order of arrival; these lists are written from callbacks that need not run
     * on the test thread.
     */
    public final List<Object> answers = new CopyOnWriteArrayList<>();
    public final List<String> sounds = new CopyOnWriteArrayList<>();
    /**
     * Filled only by report(), on the calling thread.
     */
    public final List<Intent> startedActivities = new ArrayList<>();
    /**
     * The last dialog printed, so each dialog is printed once.
     */
    private Dialog shownDialog;
    /**
     * Grows with every start, giving each startCommand a new id, as Android does.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // Requires the -Dcalls path; blank lines are skipped.
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) call(line.trim());
        }
    }

    /** Opens the page's activity, as the host app's launch activity, and binds the module to it. */
    public void start() {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialogs are AppCompat ones, which need an AppCompat theme to build.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // Registered as the launcher activity so that getLaunchIntentForPackage finds it for the
        // double-tap intent.
        ComponentName launcher = new ComponentName(activity, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // the device's player: knows the two clips and tells which one plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The player's source is compared with each clip's android.resource URI, and a match
            // records the clip's entry name.
            for (int id : new int[]{R.raw.s54321, R.raw.s575859}) {
                if (source.equals(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + id))) {
                    sounds.add(activity.getResources().getResourceEntryName(id));
                    System.out.println("  sound: " + activity.getResources().getResourceEntryName(id));
                }
            }
            // Every source plays for 300 ms with no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        module = new FloatViewModule();
        // Gives the module an instance around the activity, as the host would.
        module.mUniSDKInstance = new UniModule.UniSDKInstance(activity);
    }

    public void call(String line) throws Exception {
        System.out.println("> " + line);
        // The name is the first token, and the rest of the line, leading space included, goes to
        // the JSON parser.
        String name = line.split("\\s+")[0];
        // grantOverlay is no module method; it only changes the overlay permission.
        if (name.equals("grantOverlay")) {
            ShadowSettings.setCanDrawOverlays(true);
        } else {
            invoke(name, line.substring(name.length()));
        }
        // Services run first so that a newly started service exists before time passes and before
        // the report.
        runService();
        passSecond();
        report();
    }

    /** Calls the @UniJSMethod of that name with the JSON values, and a callback where it takes one. */
    private void invoke(final String name, String json) throws Exception {
        DefaultJSONParser parser = new DefaultJSONParser(json);
        // Reads successive JSON values until the end: three quoted strings give three values, {}
        // gives one, and an empty rest gives none.
        List<Object> values = new ArrayList<>();
        while (parser.lexer.token() != JSONToken.EOF) values.add(parser.parse());
        for (Method method : FloatViewModule.class.getMethods()) {
            // Only public methods carrying @UniJSMethod match, and the first match is the one
            // called.
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // Callback parameters get the recorder; the others take the JSON values in order, stay
            // null when values run out, and leftover values are ignored.
            for (int i = 0, next = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    args[i] = (UniJSCallback) data -> {
                        answers.add(data);
                        System.out.println("  " + name + " answered " + data);
                    };
                } else if (next < values.size()) {
                    args[i] = values.get(next++);
                }
            }
            // A failure inside the method surfaces as InvocationTargetException and ends the call.
            method.invoke(module, args);
            return;
        }
        // An unknown name is only printed, and the run goes on.
        System.out.println("  no such method: " + name);
    }

    /** Android's part: runs the service that the module started or stopped. */
    public void runService() {
        ShadowApplication app = shadowOf(activity.getApplication());
        Intent intent;
        // Drains every start request: the first creates the service with its intent, and later
        // ones reuse it and deliver only startCommand.
        while ((intent = app.getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(FloatViewService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // A stop destroys the service and clears it, so the next start creates a fresh one.
        while (app.getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
    }

    /** Lets a second pass on both clocks, and as long as a time sync is still running. */
    public void passSecond() throws Exception {
        // An empty task queued on the sync executor; the loop waits until it is done, behind any
        // sync queued earlier.
        Future<?> sync = NtpTimeSync.getInstance().executor.submit(() -> { });
        // At least ten steps, one second, and longer while the sync task is pending; each step
        // sleeps real time and idles the main looper by the same 100 ms, so both clocks move
        // together.
        for (int step = 0; step < 10 || !sync.isDone(); step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void report() {
        // viewAdded guards reading the views before the overlay is attached.
        if (service != null && service.get().viewAdded) {
            System.out.println("  overlay: " + service.get().timeView.getText() + " | " + service.get().msView.getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is new and showing is printed.
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            // The title sits under the AppCompat alertTitle id, and the message under android's
            // message id.
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("  dialog: " + title.getText() + " | " + message.getText());
        }
        Intent started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            startedActivities.add(started);
            System.out.println("  activity: " + started.getAction() + " " + started.getData());
            Bundle extras = started.getExtras();
            // An intent without extras gives an empty loop.
            for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
                Object value = extras.get(key);
                // Long extras are also shown as a date to the minute, e.g. the calendar's begin
                // and end times.
                System.out.println("    " + key + " = " + value
                        + (value instanceof Long ? " (" + DateUtil.formatMillis((Long) value, DateUtil.DATE_MINUTE_FORMAT) + ")" : ""));
            }
        }
    }
}
