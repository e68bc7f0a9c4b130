/*
 * Bean for one live class, filled through setters. time stays the raw string and is never parsed
 * here, and status and live are stored separately with nothing tying them together; details and
 * live can be set, but this class offers no getter for either.
 */
package com.calravel.smartup.model;

/**
 * A live class. status is 0 upcoming, 1 live, 2 streamed; time is "yyyy-MM-dd HH:mm:ss".
 */
public class Live {
    private String title;
    private String image;
    private String chapter;
    private String section;
    private String time;
    private String youtubeId;
    private String details;
    /**
     * Defaults to 0, which reads as upcoming if a parser never sets it.
     */
    private int status;
    private boolean live;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLive(boolean live) {
        this.live = live;
    }
}
