/*
 * Application that starts the commercial logger at launch only when consent was stored on an
 * earlier run. It also gives the float view service the intent that reopens the app and the
 * notification it runs under. On the first consent, onCreate has already passed; the module tests
 * show agreePrivacy starting the logger.
 */
package app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import app.util.Logger;
import app.util.PreferenceUtil;

import com.kwai.adclient.kscommerciallogger.CommercialLogger;
import com.kwai.adclient.kscommerciallogger.delegate.LogContext;
import com.kwai.adclient.kscommerciallogger.delegate.LogSink;

/**
 * The app's Application: the start-up that waits for the user's consent, and what the float view
 * service asks of the app.
 */
public class AppRuntime extends Application {
    /**
     * Channel id of the foreground notification; FloatViewServiceTest checks that the service's
     * notification carries it.
     */
    public static final String CHANNEL_ID = "floatview";

    @Override
    public void onCreate() {
        super.onCreate();
        // Consent given on an earlier start still holds.
        if (PreferenceUtil.getBoolean2(this, "key_is_agree", false)) {
            // Without stored consent, nothing starts here and the logger stays off.
            init();
        }
    }

    /**
     * Starts what may only run once the user has agreed to the privacy terms.
     */
    public void init() {
        // LogContext has no methods, so an empty instance is enough; every event then goes to the
        // sink below.
        CommercialLogger.getInstance().init(new LogContext() {
        }, new LogSink() {
            @Override
            public void log(String tag, String msg) {
                Logger.printDebug(tag, msg);
            }
        }, null, false, true);
    }

    /**
     * 打开应用的意图，服务中启动所以需要新任务
     */
    public Intent getJumpIntent() {
        // This is null when the package has no launcher activity, and that null is returned
        // unchanged.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * 前台服务通知
     */
    public Notification builderNotification() {
        Notification.Builder builder;
        // Notification channels exist from API 26 on; older builders take no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists with the same values does nothing, so each
            // build may repeat this call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "悬浮时钟", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // The notification is ongoing, so the user cannot swipe it away while the service runs.
        return builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("悬浮时钟")
                .setContentText("悬浮时钟正在运行")
                .setOngoing(true)
                .build();
    }
}
