package com.calravel.smartup.listener;

import com.calravel.smartup.model.Topic;

import java.util.ArrayList;

/**
 * Chapter row callbacks; a practice click carries only the chapter id.
 */
public interface OnItemClickListenerChapter {
    void onPracticeClick(int chapterId);

    /**
     * Passes the whole topic list together with the selected topic and chapter ids.
     */
    void onItemClick(int topicId, int chapterId, ArrayList<Topic> chapter);
}
