// Stand-in for com.tonyodev.fetch2.Fetch of the Fetch download library: plain HTTP downloads with
// observers, without its database, pause, resume or retry.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.FetchObserver;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2core.Reason;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads requests over HTTP into their files on a pool of at most the configured number of
 * threads. Observers and enqueue callbacks are called on the main thread.
 */
public class Fetch {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor;
    private final Map<Integer, List<FetchObserver<Download>>> observers = new HashMap<>();
    private final Map<Integer, Download> downloads = new HashMap<>();
    // The current run of each download id. A replaced run stops at its next chunk and reports nothing.
    private final Map<Integer, Object> runs = new HashMap<>();

    private Fetch(FetchConfiguration configuration) {
        int limit = configuration.downloadConcurrentLimit;
        executor = new ThreadPoolExecutor(limit, limit, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "Fetch");
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
    }

    public static class Impl {

        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(configuration);
        }
    }

    /**
     * Adds observers for a download id. If the download exists once the main thread gets to it,
     * they are told its state with OBSERVER_ATTACHED.
     */
    @SafeVarargs
    public final Fetch attachFetchObserversForDownload(int id, FetchObserver<Download>... fetchObservers) {
        synchronized (this) {
            List<FetchObserver<Download>> list = observers.get(id);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(id, list);
            }
            for (FetchObserver<Download> observer : fetchObservers) {
                list.add(observer);
            }
        }
        mainHandler.post(() -> {
            Download download;
            synchronized (this) {
                download = downloads.get(id);
            }
            if (download != null) {
                for (FetchObserver<Download> observer : fetchObservers) {
                    observer.onChanged(download, Reason.OBSERVER_ATTACHED);
                }
            }
        });
        return this;
    }

    /** Queues the request; func gets the request once queued, func2 the error if it was not. */
    public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
        int id = request.getId();
        File parent = new File(request.file).getAbsoluteFile().getParentFile();
        Object run = new Object();
        Error error = Error.NONE;
        synchronized (this) {
            if (downloads.containsKey(id) && request.enqueueAction != EnqueueAction.REPLACE_EXISTING) {
                error = Error.REQUEST_WITH_ID_ALREADY_EXIST;
            } else if (!parent.isDirectory() && !parent.mkdirs()) {
                error = Error.FILE_NOT_CREATED;
            } else {
                runs.put(id, run);
                // Unlike Fetch, which tells attached observers with DOWNLOAD_QUEUED, this stub
                // only stores the queued state, so observers see it only through
                // OBSERVER_ATTACHED.
                downloads.put(id, new Download(request, Status.QUEUED, 0, Error.NONE, -1));
            }
        }
        if (error != Error.NONE) {
            Error failure = error;
            mainHandler.post(() -> func2.call(failure));
            return this;
        }
        executor.execute(() -> download(request, run));
        mainHandler.post(() -> func.call(request));
        return this;
    }

    private void download(Request request, Object run) {
        int id = request.getId();
        long total = -1;
        long done = 0;
        HttpURLConnection connection = null;
        try {
            if (!isCurrent(id, run)) {
                return;
            }
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                report(run, new Download(request, Status.FAILED, 0, Error.REQUEST_NOT_SUCCESSFUL, -1), Reason.DOWNLOAD_ERROR);
                return;
            }
            total = connection.getContentLengthLong();
            int lastProgress = progress(0, total);
            report(run, new Download(request, Status.DOWNLOADING, lastProgress, Error.NONE, -1), Reason.DOWNLOAD_STARTED);
            long start = System.nanoTime();
            long lastReport = start;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(request.file, false)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    if (!isCurrent(id, run)) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.nanoTime();
                    int progress = progress(done, total);
                    // Reported when the percentage moves, and every second while the length is unknown.
                    if (progress != lastProgress || now - lastReport >= 1_000_000_000L) {
                        long eta = total > 0 ? (total - done) * ((now - start) / 1_000_000L) / done : -1;
                        report(run, new Download(request, Status.DOWNLOADING, progress, Error.NONE, eta),
                                Reason.DOWNLOAD_PROGRESS_CHANGED);
                        lastProgress = progress;
                        lastReport = now;
                    }
                }
            }
            if (total > 0 && done != total) {
                throw new IOException("Connection closed after " + done + " of " + total + " bytes");
            }
            report(run, new Download(request, Status.COMPLETED, 100, Error.NONE, 0), Reason.DOWNLOAD_COMPLETED);
        } catch (IOException | RuntimeException e) {
            report(run, new Download(request, Status.FAILED, progress(done, total), Error.UNKNOWN_IO_ERROR, -1),
                    Reason.DOWNLOAD_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static int progress(long done, long total) {
        return total > 0 ? (int) (done * 100 / total) : -1;
    }

    private synchronized boolean isCurrent(int id, Object run) {
        return runs.get(id) == run;
    }

    /** Records the new state and tells the download's observers on the main thread. */
    private void report(Object run, Download download, Reason reason) {
        List<FetchObserver<Download>> targets;
        synchronized (this) {
            if (runs.get(download.getId()) != run) {
                return;
            }
            downloads.put(download.getId(), download);
            List<FetchObserver<Download>> list = observers.get(download.getId());
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        mainHandler.post(() -> {
            for (FetchObserver<Download> observer : targets) {
                observer.onChanged(download, reason);
            }
        });
    }
}
