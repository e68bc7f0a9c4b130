/*
 * Callback that reports a clicked syllabus entry as a plain string.
 */
package com.calravel.smartup.listener;

public interface OnItemClickListenerSyllabus {
    void onItemClick(String syllabus);
}
