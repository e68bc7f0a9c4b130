// Stand-in for com.tonyodev.fetch2.FetchConfiguration of the Fetch download library.
package com.tonyodev.fetch2;

import android.content.Context;

/** Settings of a Fetch instance: how many downloads run at the same time. */
public class FetchConfiguration {

    final int downloadConcurrentLimit;

    private FetchConfiguration(int downloadConcurrentLimit) {
        this.downloadConcurrentLimit = downloadConcurrentLimit;
    }

    public static class Builder {

        private int downloadConcurrentLimit = 1;

        /**
         * This stub ignores the context; the real builder keeps its application context.
         */
        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int downloadConcurrentLimit) {
            this.downloadConcurrentLimit = downloadConcurrentLimit;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(Math.max(1, downloadConcurrentLimit));
        }
    }
}
