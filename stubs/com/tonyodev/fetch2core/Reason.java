// Stand-in for com.tonyodev.fetch2core.Reason of the Fetch download library.
package com.tonyodev.fetch2core;

/**
 * Why an observer is being told about a download. This stand-in never pauses or resumes, so it
 * does not report DOWNLOAD_PAUSED or DOWNLOAD_RESUMED.
 */
public enum Reason {
    OBSERVER_ATTACHED,
    DOWNLOAD_STARTED,
    DOWNLOAD_PROGRESS_CHANGED,
    DOWNLOAD_PAUSED,
    DOWNLOAD_RESUMED,
    DOWNLOAD_COMPLETED,
    DOWNLOAD_ERROR
}
