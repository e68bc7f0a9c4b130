/*
 * Immutable entry set once in the constructor; created is kept as the raw string and not parsed
 * here, and only type 0 marks a video.
 */
package com.calravel.smartup.model;

/**
 * A profile timeline entry; type 0 is a watched video, anything else a quiz. created is
 * "yyyy-MM-dd HH:mm:ss".
 */
public class Timeline {
    private String title;
    private String created;
    private int type;

    public Timeline(String title, String created, int type) {
        this.title = title;
        this.created = created;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getCreated() {
        return created;
    }

    public int getType() {
        return type;
    }
}
