// Stand-in for com.tonyodev.fetch2.Status of the Fetch download library.
package com.tonyodev.fetch2;

/**
 * State of a download. This stand-in moves a download through QUEUED, DOWNLOADING and then
 * COMPLETED or FAILED; the other states are named by callers but never produced.
 */
public enum Status {
    QUEUED,
    ADDED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED,
    REMOVED,
    DELETED
}
