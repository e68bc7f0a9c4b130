/*
 * Holds a chapter's fields as parsed plus a per-row flag; clicked starts false, so rows start
 * collapsed, and topics stays null until assigned.
 */
package com.calravel.smartup.model;

import java.util.ArrayList;

/**
 * Plain data holder for a chapter of a subject and its topics; clicked is the expand state of its
 * row.
 */
public class Chapter {
    public int id;
    public String title;
    public String no_videos;
    public boolean is_quiz;
    public boolean active;
    public ArrayList<Topic> topics;
    private boolean clicked;

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }
}
