/*
 * Runs as a foreground service that downloads each requested file through Fetch into a .video
 * folder and mirrors the progress in one notification with id 2. Each start attaches this service
 * as the request's observer before enqueueing it, so onChanged gets that download's events from
 * the first one. onChanged passes them to setProgressView, which redraws the shared builder and,
 * on completion, posts a separate notice, marks the database row finished and broadcasts the
 * download id. A count of unfinished downloads lets the last completion stop the service.
 */
package com.calravel.smartup.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.calravel.smartup.R;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.EnqueueAction;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.FetchObserver;
import com.tonyodev.fetch2core.Reason;

/**
 * Foreground service that downloads each file it is started for through Fetch and reflects their
 * progress in the notification with id 2, acting as the Fetch observer for those downloads.
 */
public class DownloadService extends Service implements FetchObserver<Download> {

    /**
     * Static and set in onCreate, so every request built in onStartCommand uses the same base
     * folder.
     */
    static String dirPath;
    Fetch fetch;
    /**
     * Replaced on each start and again by the enqueue callback, so it holds only the latest
     * request.
     */
    Request request;
    NotificationCompat.Builder notification;
    NotificationManager notificationManager;
    /** Downloads started and not yet completed; the service stops itself when none is left. */
    private int downloads;
    private static final String download_channel_id = "Download Channel";

    @Override
    public void onCreate() {
        super.onCreate();

        // At most three downloads run at once; further ones wait in the queue.
        FetchConfiguration configuration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(3)
                .build();

        fetch = Fetch.Impl.getInstance(configuration);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        dirPath = getRootDirPath(this);
        notificationManager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(download_channel_id, download_channel_id, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Download Apk");
            notificationManager.createNotificationChannel(channel);


        }
        notification = new NotificationCompat.Builder(getApplicationContext(), download_channel_id)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle("Downloading")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(100, 0, true);
        // Entering the foreground here with an indeterminate bar gives the service its
        // notification before any download reports; each later update reuses id 2.
        startForeground(2, notification.build());
    }

    @Override
    public void onChanged(@NonNull Download download, @NonNull Reason reason) {
        // Fetch reports only the downloads this service attached to, each with its own id and file.
        setProgressView(reason, download.getProgress(), download);
        if (download.getError() != com.tonyodev.fetch2.Error.NONE) {
            Toast.makeText(this, "Error " + download.getError(), Toast.LENGTH_SHORT).show();
        }
    }

    private void setProgressView(Reason reason, int progress, Download download) {
        Log.e("TAG", "" + reason);
        switch (reason) {

            // Builds a fresh builder for each newly attached download, which drops content text
            // left by an earlier one.
            case OBSERVER_ATTACHED: {
                notification = new NotificationCompat.Builder(getApplicationContext(), download_channel_id)
                        .setSmallIcon(R.mipmap.ic_launcher_foreground)
                        .setContentTitle("Downloading")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setProgress(100, 0, true);
                startForeground(2, notification.build());


            }
            break;
            case DOWNLOAD_PROGRESS_CHANGED: {
                // Progress -1 is skipped, since it would not fit the 0 to 100 bar.
                if (progress != -1) {
                    notification.setProgress(100, progress, false);
                    notification.setContentText(getResources().getString(R.string.percent_progress, progress));
                    startForeground(2, notification.build());
                }

            }
            break;
            case DOWNLOAD_RESUMED:
                // Started and resumed both show the current percent on a bar with max 100.
                case DOWNLOAD_STARTED: {
                String actionBodyText = getResources().getString(R.string.percent_progress, progress);
                String actionTitle = "Pause";
                updateNotification(actionTitle, 100, progress, actionBodyText);
            }
            break;
            case DOWNLOAD_PAUSED: {
                String actionBodyText = "Download Paused";
                String actionTitle = "Resume";
                // Max and progress of 0 take the bar away while the text reads paused.
                updateNotification(actionTitle, 0, 0, actionBodyText);
            }
            break;
            case DOWNLOAD_COMPLETED: {
                String actionBodyText = "Download Completed";


                notification.setContentText(actionBodyText)
                        .setProgress(0, 0, false)
                        .setAutoCancel(true)
                        .setOngoing(false);
                // Id 3 keeps this completion notice, which the user can dismiss, apart from the
                // progress entry with id 2.
                notificationManager.notify(3, notification.build());
                // The row now shows in DownloadsActivity, and VideoActivity's receiver swaps in the
                // delete button.
                new DatabaseHelper(this).updateDownloadStatus(Uri.parse(download.getFile()).getLastPathSegment(), 1);
                Intent intent = new Intent("com.calravel.smartup.integer");
                intent.putExtra("download_id", download.getId());
                sendBroadcast(intent);
                // The last one done takes the progress entry away and ends the service.
                if (--downloads == 0) {
                    stopForeground(true);
                    stopSelf();
                }

            }
            break;
        }

    }

    private void updateNotification(String actionTitle, int maxProgress, int progress, String actionBodyText) {

        // Clearing mActions leaves the notification without buttons, since none are added back
        // here.
        notification.mActions.clear();

        notification.setProgress(maxProgress, progress, false);
        notification.setContentText(actionBodyText);
        startForeground(2, notification.build());

    }

    /**
     * Uses the first external files folder while external storage is mounted, otherwise the
     * internal files folder.
     */
    public String getRootDirPath(Context context) {
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
            return ContextCompat.getExternalFilesDirs(this, null)[0].getAbsolutePath();
        } else {
            return getFilesDir().getAbsolutePath();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Downloads the intent's "url" to the ".video" folder under the intent's "file" name, where
     * VideoActivity looks for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetch derives the request id from its url and file path, so the id is known before
        // enqueue and the observer can be attached first.
        request = new Request(intent.getStringExtra("url"), dirPath + "/.video/" + intent.getStringExtra("file"));
        // An existing download or file at the same path is replaced rather than kept.
        request.setEnqueueAction(EnqueueAction.REPLACE_EXISTING);
        // Counts this start: after two starts the count is 2, the first completion brings it to 1
        // and the second to 0, which stops the service.
        downloads++;

        fetch
                .attachFetchObserversForDownload(request.getId(), this)
                .enqueue(request, request -> {
                    this.request = request;
                    Log.d("TAG",""+this.request);
                }, error -> Toast.makeText(getApplicationContext(), "Error" + error, Toast.LENGTH_SHORT).show());
        // When the system recreates the service, the intent is delivered again and the same
        // request is enqueued once more.
        return START_REDELIVER_INTENT;
    }

}
