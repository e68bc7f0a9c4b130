/*
 * Immutable pair fixed in the constructor; the index only means something for the track groups it
 * was read from, so a list built for one media item cannot be reused for another.
 */
package com.calravel.smartup.model;

import java.io.Serializable;

/**
 * A selectable video quality: the track index in the first video track group and its height.
 * Serializable because the list travels in the quality picker's arguments.
 */
public class VideoQuality implements Serializable {
    private int index;
    private int resolution;

    public VideoQuality(int index, int resolution) {
        this.index = index;
        this.resolution = resolution;
    }

    public int getIndex() {
        return index;
    }

    public int getResolution() {
        return resolution;
    }
}
