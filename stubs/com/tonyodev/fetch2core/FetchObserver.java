// Stand-in for com.tonyodev.fetch2core.FetchObserver of the Fetch download library.
package com.tonyodev.fetch2core;

/** Told on the main thread whenever the observed item changes, with the reason for the change. */
public interface FetchObserver<T> {

    void onChanged(T data, Reason reason);
}
