/*
 * Checks a fixed server for a newer release and announces it. start runs fetch on one worker
 * thread at a time, guarded by the checking flag. fetch reads a small JSON descriptor, compares
 * its version code with the installed one, and checks the APK path format. A match is posted to
 * the main thread, where show notifies once per version code. When the owner is a visible
 * Activity, show also opens a dialog, once per code per instance.
 */
package tech.ixleren.voip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateCheck {
    /**
     * Base for both the descriptor URL and the download link built in show.
     */
    private static final String ORIGIN = System.getProperty("najat.release.origin", "https://203.0.113.14:1111");
    private static final String CHANNEL = "najat-release-alerts";
    private static final int NOTIFICATION_ID = 813;

    private final Activity activity;
    private final Context context;
    /**
     * Set by the owning Activity; show reads it on the main thread before opening a dialog.
     */
    private boolean activityVisible;
    /**
     * Version code of the last dialog shown; starts at 0, so any real release code differs.
     */
    private long displayedCode;
    /**
     * Guarded by this object's monitor and cleared in the worker's finally block, even when fetch
     * throws.
     */
    private boolean checking;

    UpdateCheck(Context context) {
        this.context = context;
        activity = context instanceof Activity ? (Activity) context : null;
    }

    void setActivityVisible(boolean visible) {
        activityVisible = visible;
        // Becoming visible triggers a check, which start skips if one is already running.
        if (visible) start();
    }

    synchronized void start() {
        if (checking) return;
        checking = true;
        new Thread(() -> {
            try {
                fetch();
            } finally {
                synchronized (UpdateCheck.this) {
                    checking = false;
                }
            }
        }, "najat-update-check").start();
    }

    /**
     * Runs on the worker thread. Redirects and caches are disabled, and any non-200 response ends
     * the check quietly.
     */
    void fetch() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                ORIGIN + "/voip/android-release.json").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

            byte[] buffer;
            try (InputStream response = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] block = new byte[512];
                int count;
                while ((count = response.read(block)) != -1) {
                    // The body is capped at 4096 bytes. Eight full 512-byte blocks (4096) pass,
                    // but any further byte aborts the check.
                    if (output.size() + count > 4096) return;
                    output.write(block, 0, count);
                }
                buffer = output.toByteArray();
            }

            JSONObject release = new JSONObject(
                new String(buffer, StandardCharsets.UTF_8));
            PackageInfo metadata = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older devices use the int versionCode.
            long currentCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? metadata.getLongVersionCode() : metadata.versionCode;
            String path = release.getString("path");
            long latestCode = release.getLong("code");
            // Requires a strictly higher code and a path that fully matches the fixed prefix,
            // digits or dots, then ".apk".
            if (latestCode <= currentCode
                || !path.matches("/Najat-VoIP-[0-9.]+\\.apk")) return;

            // Missing "path", "code" or "version" throws JSONException, which is caught below;
            // "notes" is optional.
            String version = release.getString("version");
            String notes = release.optString("notes", "").trim();
            // Posted to the main looper because show builds notifications and dialogs.
            new Handler(Looper.getMainLooper()).post(
                () -> show(latestCode, version, path, notes));
        } catch (Exception ignored) {
            // Update check failures are ignored.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void show(long code, String version, String path, String notes) {
        String summary = "إصدار Najat VoIP " + version + " جاهز للتنزيل.";
        String message = notes.isEmpty() ? summary : summary + "\n\n" + notes;
        Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + path));

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating an existing channel again leaves the user's settings for it unchanged.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
            "تحديثات Najat VoIP", NotificationManager.IMPORTANCE_HIGH));
        // Notifies only when notifications are enabled, the channel is not blocked, and this code
        // was not notified before ("notified_code" defaults to 0).
        boolean notify = manager.areNotificationsEnabled()
            && manager.getNotificationChannel(CHANNEL).getImportance()
                != NotificationManager.IMPORTANCE_NONE
            && context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE)
                .getLong("notified_code", 0) != code;
        if (notify) {
            PendingIntent open = PendingIntent.getActivity(context, 42, download,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("تحديث متوفر").setContentText(summary)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(open).setAutoCancel(true).build());
            // Recording the code stops the repeated 3-minute checks from posting the same release
            // again.
            context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE)
                .edit().putLong("notified_code", code).apply();
        }

        // The dialog needs an Activity owner that is visible, alive and has not already shown this
        // code.
        if (activity == null || !activityVisible || activity.isFinishing()
            || activity.isDestroyed() || displayedCode == code) return;
        displayedCode = code;
        new AlertDialog.Builder(activity)
            .setTitle("تحديث متوفر").setMessage(message)
            .setNegativeButton("لاحقًا", null)
            .setPositiveButton("تنزيل التحديث", (dialog, button) ->
                activity.startActivity(download))
            .show();
    }
}
