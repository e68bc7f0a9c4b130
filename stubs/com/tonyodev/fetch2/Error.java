// Stand-in for com.tonyodev.fetch2.Error of the Fetch download library.
package com.tonyodev.fetch2;

/** Why a download failed or could not be enqueued; NONE while nothing went wrong. */
public enum Error {
    /**
     * Fetch's own Error has more values, each with an int code.
     */
    NONE,
    /** A download with the same id exists and the request does not replace it. */
    REQUEST_WITH_ID_ALREADY_EXIST,
    /** The folder for the file could not be created. */
    FILE_NOT_CREATED,
    /** The server answered with a status outside 2xx. */
    REQUEST_NOT_SUCCESSFUL,
    /** Reading from the connection or writing the file failed. */
    UNKNOWN_IO_ERROR
}
