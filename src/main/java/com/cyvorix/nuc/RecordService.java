/*
 * Keeps a foreground status notification current while TrackRecorder reports recording. wake()
 * starts the service, and onStartCommand() promotes it to foreground with a first notification and
 * schedules the refresh Runnable on the main looper. Each tick rereads the recorder singleton and
 * reposts the notification under the same id, or calls stopSelf() once recording has ended.
 * sleep() stops the service directly, and onDestroy() cancels pending ticks. Tapping the
 * notification opens MainActivity in a new, cleared task.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Locale;

/**
 * Foreground service that shows a persistent status notification, refreshed
 * about once a second, while a track is being recorded by
 * {@link TrackRecorder}. It stops itself once the recorder stops.
 */
public class RecordService extends Service {

    private static final String CHANNEL_ID = "record_service_channel";
    /**
     * The same id is used by startForeground and every notify, so each update replaces the single
     * notification.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final long REFRESH_MS = 1000L;

    /**
     * Bound to the main looper, so every tick runs on the main thread.
     */
    private final Handler tick = new Handler(Looper.getMainLooper());
    /**
     * Set once in onCreate and passed to setWhen, so the notification timestamp stays at service
     * start instead of moving with each refresh.
     */
    private long sessionWhen;
    private NotificationManager nm;

    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            TrackRecorder rec = TrackRecorder.get(RecordService.this);
            if (!rec.isRecording()) { stopSelf(); return; }   // recorder ended the session
            if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification(rec));
            // Reschedules itself; the chain ends only through the stopSelf branch or
            // removeCallbacks.
            tick.postDelayed(this, REFRESH_MS);
        }
    };

    /** Starts the foreground record notification — call when recording begins. */
    static void wake(Context ctx) {
        if (ctx == null) return;
        try {
            Intent i = new Intent(ctx, RecordService.class);
            // From Android O, a start from the background goes through startForegroundService, and
            // the service must then call startForeground, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ctx.startForegroundService(i);
            else
                ctx.startService(i);
        } catch (Exception ignored) {
            // the system may refuse the start; ignored
        }
    }

    /** Stops the service — call when recording ends. */
    static void sleep(Context ctx) {
        if (ctx == null) return;
        try {
            ctx.stopService(new Intent(ctx, RecordService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        sessionWhen = System.currentTimeMillis();
        // Channels exist only from O; low importance with sound, vibration and badge turned off
        // keeps the once-a-second updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "轨迹记录", NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setShowBadge(false);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(NOTIFICATION_ID, buildNotification(TrackRecorder.get(this)));
        } catch (Exception ignored) {
            // if the notification could not be posted, stop
            stopSelf();
            return START_NOT_STICKY;
        }
        // Removing first prevents a second refresh chain when wake() reaches an already running
        // service.
        tick.removeCallbacks(refresh);
        tick.postDelayed(refresh, REFRESH_MS);
        // Not sticky: if the process is killed, the system does not recreate the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        tick.removeCallbacks(refresh);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(TrackRecorder rec) {
        boolean paused = rec.isPaused();
        String title = getString(R.string.rec_notif_title, getString(R.string.app_name), 1, 3,
                getString(paused ? R.string.rec_paused : R.string.rec_notif_recording));
        String text = getString(R.string.rec_notif_text, clock(rec.elapsedMs()),
                distance(rec.distanceM()), rec.points());

        // Recent Android releases require a mutability flag on PendingIntents; UPDATE_CURRENT
        // reuses the existing one for request code 0.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), piFlags);

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        // Ongoing and not auto-cancelled, so the notification stays until the service stops;
        // only-alert-once keeps repeated notify calls from alerting again.
        return b.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(paused ? R.drawable.lc_notification_pause : R.drawable.lc_notification_record)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setWhen(sessionWhen)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(pi)
                .setAutoCancel(false)
                .build();
    }

    private static String clock(long ms) {
        // Same hh:mm:ss layout as the record page: 61 000 ms gives "00:01:01".
        long s = ms / 1000L;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    private static String distance(double m) {
        // Example: 420.0 gives "420.0 m", and 2500 gives "2.50 km".
        return m < 1000 ? String.format(Locale.US, "%.1f m", m)
                        : String.format(Locale.US, "%.2f km", m / 1000.0);
    }
}
