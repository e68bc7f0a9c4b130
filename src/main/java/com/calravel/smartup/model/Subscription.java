/*
 * One class for two shapes of data, chosen by constructor; each leaves the other's fields at their
 * defaults, so a plan reports type 0 and expired false, and an own subscription has a null id and
 * price.
 */
package com.calravel.smartup.model;

/**
 * A subscription. The user's own ones carry type (0 trial, 1 premium), expired and the trial days
 * left; the plans on sale carry id, small_details and price ("0.00" = free).
 */
public class Subscription {
    private String id;
    private String title;
    private int type;
    private boolean expired;
    private int trial_days;
    private String small_details;
    private String price;

    public Subscription(String title, int type, boolean expired, int trial_days) {
        this.title = title;
        this.type = type;
        this.expired = expired;
        this.trial_days = trial_days;
    }

    public Subscription(String id, String title, String small_details, String price) {
        this.id = id;
        this.title = title;
        this.small_details = small_details;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public boolean isExpired() {
        return expired;
    }

    public int getTrial_days() {
        return trial_days;
    }

    public String getSmall_details() {
        return small_details;
    }

    /**
     * Kept as a string; spotting a free plan means comparing the text "0.00", not a number.
     */
    public String getPrice() {
        return price;
    }
}
