package com.calravel.smartup.listener;

/**
 * Reports the clicked row by its position.
 */
public interface OnRecyclerItemPositionClick {
    void onItemClick(int position);
}
