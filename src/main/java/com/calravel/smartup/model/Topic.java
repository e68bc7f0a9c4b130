/*
 * Mutable bean serving two sources: server lessons fill the display and access flags, while stored
 * rows fill id, file, key, IV, download id, status and timestamp. Fields a source leaves unfilled
 * keep Java defaults of null, 0 or false. Because the object is Serializable, everything it holds,
 * secret_key and init_vector included, is written into any Bundle it travels in.
 */
package com.calravel.smartup.model;

import java.io.Serializable;

/**
 * A lesson (video or quiz) of a chapter. Serializable because lists of topics travel in Bundles.
 * The same class also holds the bookmark, recent and download rows of DatabaseHelper, where id is
 * the row id and the download fields (file, key, IV, status) are filled.
 */
public class Topic implements Serializable {
    /**
     * Server lesson id for lessons, database row id for stored rows; nothing here tells the two
     * number spaces apart.
     */
    private int id;
    private String title;
    private String img;
    private String video_id;
    private String duration;
    private String tag;
    private String tag_color;
    // 1 = video, anything else = quiz.
    private int type;
    /**
     * Only a setter exists for login_required; nothing in this class reads it.
     */
    private boolean login_required;
    private boolean subscription_required;
    private boolean video_available;
    private boolean download_available;
    /**
     * Text as set; nothing here derives it from download_available.
     */
    private String download_string;
    private boolean attended;
    private int mark;
    // File name relative to the app's ".video" folder.
    private String video_file;
    /**
     * Download id stored with the row; 0 when never set.
     */
    private int download_id;
    /**
     * Key and IV are held as opaque strings; this class neither encodes, checks nor clears them.
     */
    private String secret_key;
    private String init_vector;
    // 1 = downloaded.
    private int status;
    /**
     * Setter only; the timestamp is stored but never read through this class.
     */
    private String timestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag_color() {
        return tag_color;
    }

    public void setTag_color(String tag_color) {
        this.tag_color = tag_color;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLogin_required(boolean login_required) {
        this.login_required = login_required;
    }

    public boolean isSubscription_required() {
        return subscription_required;
    }

    public void setSubscription_required(boolean subscription_required) {
        this.subscription_required = subscription_required;
    }

    public boolean isVideo_available() {
        return video_available;
    }

    public void setVideo_available(boolean video_available) {
        this.video_available = video_available;
    }

    public boolean isDownload_available() {
        return download_available;
    }

    public void setDownload_available(boolean download_available) {
        this.download_available = download_available;
    }

    public String getDownload_string() {
        return download_string;
    }

    public void setDownload_string(String download_string) {
        this.download_string = download_string;
    }

    public boolean isAttended() {
        return attended;
    }

    public int getMark() {
        return mark;
    }

    public String getVideo_file() {
        return video_file;
    }

    public void setVideo_file(String video_file) {
        this.video_file = video_file;
    }

    public int getDownload_id() {
        return download_id;
    }

    public void setDownload_id(int download_id) {
        this.download_id = download_id;
    }

    public String getSecret_key() {
        return secret_key;
    }

    public void setSecret_key(String secret_key) {
        this.secret_key = secret_key;
    }

    public String getInit_vector() {
        return init_vector;
    }

    public void setInit_vector(String init_vector) {
        this.init_vector = init_vector;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
