/*
 * Runs as a foreground service while guidance is on: wake stores the target name in a static field
 * and starts the service, and every resulting onStartCommand calls startForeground with a
 * notification built from that name. Calling wake again with a new name therefore refreshes the
 * notification text. sleep clears the name and stops the service, and the static active flag
 * follows the foreground state between onStartCommand and onDestroy.
 */
package com.cyvorix.nuc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * 引导期间的前台服务：开始引导时拉起、结束时停掉，常驻通知里显示目标名。
 */
public class GuideService extends Service {

    private static final String CHANNEL_ID = "guide_service_channel";
    /**
     * startForeground needs a non-zero id.
     */
    private static final int NOTIFICATION_ID = 3;

    /**
     * volatile so active() sees the latest value written by onStartCommand or onDestroy.
     */
    private static volatile boolean active; // onStartCommand 成功进前台后置 true，onDestroy 清零
    private static String targetName = "";

    public static boolean active() { return active; }

    /** 确保前台服务在跑，并把目标名喂进通知。 */
    static void wake(Context ctx, String name) {
        if (ctx == null) return;
        // A null name is stored as an empty string, so the notification text never receives null.
        targetName = name != null ? name : "";
        try {
            Intent i = new Intent(ctx, GuideService.class);
            // From Android O a service started this way must call startForeground soon after,
            // which onStartCommand does; any exception while starting is swallowed and the service
            // simply does not run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignored) {}
    }

    /** 撤掉前台服务、目标名清零。stopService 是幂等的。 */
    static void sleep(Context ctx) {
        if (ctx == null) return;
        targetName = "";
        try { ctx.stopService(new Intent(ctx, GuideService.class)); } catch (Exception ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O; the id here must match the one given to
        // the builder in buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "引导", NotificationManager.IMPORTANCE_LOW);
            // No sound, vibration or badge, so refreshing the ongoing notification stays silent.
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setShowBadge(false);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Runs on each start command, not just the first, so the notification is rebuilt with
            // the current targetName every time wake is called.
            startForeground(NOTIFICATION_ID, buildNotification());
            active = true;
            return START_NOT_STICKY; // 被系统杀掉后不自动重启
        } catch (Exception e) {
            // stopSelf leads to onDestroy, which clears active.
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override public void onDestroy() { active = false; super.onDestroy(); }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    /** 常驻通知：显示正在引导的目标名，点击回到 MainActivity。 */
    private Notification buildNotification() {
        // CLEAR_TASK with NEW_TASK opens MainActivity as the root of a fresh task; FLAG_IMMUTABLE
        // is required for pending intents on recent Android versions.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel constructor exists only from O; older versions use the plain builder.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        // The title formats the app name into a string resource and the text formats targetName,
        // so the name set by wake before the start shows here.
        return b.setContentTitle(getString(R.string.guide_notif_title, getString(R.string.app_name)))
                .setContentText(getString(R.string.guide_notif_text, targetName))
                .setSmallIcon(R.drawable.lc_guide)
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(pi)
                .setAutoCancel(false)
                .build();
    }
}
