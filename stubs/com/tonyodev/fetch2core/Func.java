// Stand-in for com.tonyodev.fetch2core.Func of the Fetch download library.
package com.tonyodev.fetch2core;

/** A callback that receives one result. */
public interface Func<T> {

    void call(T result);
}
