/*
 * Untyped click callback; implementers must cast the Object they receive.
 */
package com.calravel.smartup.listener;

public interface OnRecyclerItemClick {
    void onItemClick(Object object);
}
