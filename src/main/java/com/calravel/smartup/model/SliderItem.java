/*
 * Immutable pair fixed in the constructor; subject_id is kept as a String, exactly as given.
 */
package com.calravel.smartup.model;

/**
 * A home banner: the image URL and the subject it opens.
 */
public class SliderItem {
    private String img;
    private String subject_id;

    public SliderItem(String img, String subject_id) {
        this.img = img;
        this.subject_id = subject_id;
    }

    public String getImg() {
        return img;
    }

    public String getSubject_id() {
        return subject_id;
    }
}
