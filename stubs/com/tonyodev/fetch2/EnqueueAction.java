// Stand-in for com.tonyodev.fetch2.EnqueueAction of the Fetch download library.
package com.tonyodev.fetch2;

/** What enqueue does when a download with the same id already exists. */
public enum EnqueueAction {
    /** Stops the existing download and starts again, overwriting the file. */
    REPLACE_EXISTING,
    /** Leaves the existing download alone and reports REQUEST_WITH_ID_ALREADY_EXIST. The default. */
    DO_NOT_ENQUEUE_IF_EXISTING
}
