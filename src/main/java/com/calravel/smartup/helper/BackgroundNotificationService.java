package com.calravel.smartup.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Shows one download-style notification with id 0 and steps its progress bar from 1 to 100 percent
 * once the service is created, one step a second, until it is destroyed.
 */
public class BackgroundNotificationService  extends Service {

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /** Steps the progress, off the main thread; stopped when the service is destroyed. */
    private Thread progressThread;

    @Override
    public void onCreate() {
        Toast.makeText(this, "Service created!", Toast.LENGTH_LONG).show();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel;
            // Channel id "id" must match the id passed to the builder below. From API 26, a
            // notification posted to a channel that was never created is not shown. Low importance
            // with no sound or vibration keeps the repeated updates silent.
            mChannel = new NotificationChannel("id", "an", NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription("no sound");
            mChannel.setSound(null, null);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        notificationBuilder = new NotificationCompat.Builder(this, "id");
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Download")
                .setContentText("Downloading Image")
                .setDefaults(0)
                .setAutoCancel(true)
                .build();
        // Every update and the cancel in onDestroy use id 0, so they all replace or remove this
        // one entry.
        notificationManager.notify(0, notificationBuilder.build());

        // Must run after notificationManager and notificationBuilder are set, since each step
        // calls updateNotification. It sleeps between steps, so it runs on its own thread.
        progressThread = new Thread(this::advanceProgress);
        progressThread.start();
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "Service stopped", Toast.LENGTH_LONG).show();
        progressThread.interrupt();
        notificationManager.cancel(0);
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Toast.makeText(this, "Service started by user.", Toast.LENGTH_LONG).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, which runs
        // onCreate and the whole progress loop again.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

    // Advances the notification's progress by one percent every second
    private void advanceProgress(){
        for (int i = 1; i < 101; i++) {
            try {
                Thread.sleep(1000);
                updateNotification(i);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Interrupted by onDestroy: no more steps.
                return;
            }
        }
    }

    private void updateNotification(int currentProgress) {
        // With max 100 and a determinate bar, currentProgress 37 fills the bar to 37% and shows
        // "Downloaded: 37%".
        notificationBuilder.setProgress(100, currentProgress, false);
        notificationBuilder.setContentText("Downloaded: " + currentProgress + "%");
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void sendProgressUpdate(boolean isDownloadComplete) {
        Intent intent = new Intent("progress_update");
        intent.putExtra("downloadComplete", isDownloadComplete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onDownloadComplete(boolean isDownloadComplete) {
        sendProgressUpdate(isDownloadComplete);

        notificationManager.cancel(0);
        // A max and progress of 0 remove the progress bar from the notification.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText("Image Download Complete");
        notificationManager.notify(0, notificationBuilder.build());
    }
}
