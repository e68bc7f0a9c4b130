/*
 * Immutable after construction: all three fields are private with getters only, and screenImg is
 * an int resource id, not a loaded image.
 */
package com.calravel.smartup.model;

/**
 * An intro page: title, subtitle and a drawable resource id.
 */
public class ScreenItem {
    private String title;
    private String subTitle;
    private int screenImg;

    public ScreenItem(String title, String subTitle, int screenImg) {
        this.title = title;
        this.subTitle = subTitle;
        this.screenImg = screenImg;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public int getScreenImg() {
        return screenImg;
    }
}
