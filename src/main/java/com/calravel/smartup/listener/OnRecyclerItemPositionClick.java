package com.calravel.smartup.listener;

/**
 * Reports the clicked row by a single int id.
 */
public interface OnRecyclerItemPositionClick {
    void onItemClick(int id);
}
