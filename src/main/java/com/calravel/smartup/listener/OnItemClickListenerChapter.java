package com.calravel.smartup.listener;

import com.calravel.smartup.model.Topic;

import java.util.ArrayList;

/**
 * Chapter row callbacks; a practice click carries only the chapter position.
 */
public interface OnItemClickListenerChapter {
    void onPracticeClick(int chapter_position);

    /**
     * Passes the whole topic list together with the chapter and topic positions.
     */
    void onItemClick(int chapter_position, int topic_position, ArrayList<Topic> topics);
}
