// Stand-in for com.tonyodev.fetch2.Download of the Fetch download library.
package com.tonyodev.fetch2;

/** The state of a download at one moment; each report to an observer carries a new one. */
public class Download {

    private final int id;
    private final String file;
    private final Status status;
    private final int progress;
    private final Error error;
    private final long etaInMilliSeconds;

    Download(Request request, Status status, int progress, Error error, long etaInMilliSeconds) {
        this.id = request.getId();
        this.file = request.file;
        this.status = status;
        this.progress = progress;
        this.error = error;
        this.etaInMilliSeconds = etaInMilliSeconds;
    }

    public int getId() {
        return id;
    }

    /** The path of the file the download writes. */
    public String getFile() {
        return file;
    }

    public Status getStatus() {
        return status;
    }

    /** Percent done, 0-100, or -1 while the length is unknown. */
    public int getProgress() {
        return progress;
    }

    public Error getError() {
        return error;
    }

    /** Time left estimated from the rate so far, or -1 when it cannot be told. */
    public long getEtaInMilliSeconds() {
        return etaInMilliSeconds;
    }
}
