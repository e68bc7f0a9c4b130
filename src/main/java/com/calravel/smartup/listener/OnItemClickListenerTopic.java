/*
 * Topic row callbacks: an item click passes the position with the full topic list.
 */
package com.calravel.smartup.listener;

import com.calravel.smartup.model.Topic;

import java.util.ArrayList;

public interface OnItemClickListenerTopic {
    void onItemClick(int position, ArrayList<Topic> topics);

    /**
     * Bookmark clicks carry only the row position, not the topic list.
     */
    void onBookmarkClick(int position);
}
