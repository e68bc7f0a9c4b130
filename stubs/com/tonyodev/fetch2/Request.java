// Stand-in for com.tonyodev.fetch2.Request of the Fetch download library.
package com.tonyodev.fetch2;

/** A download of one URL into one file. The id depends only on the URL and the file path. */
public class Request {

    final String url;
    final String file;
    EnqueueAction enqueueAction = EnqueueAction.DO_NOT_ENQUEUE_IF_EXISTING;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public int getId() {
        return 31 * url.hashCode() + file.hashCode();
    }

    public void setEnqueueAction(EnqueueAction enqueueAction) {
        this.enqueueAction = enqueueAction;
    }
}
