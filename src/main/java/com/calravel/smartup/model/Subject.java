/*
 * Public mutable fields with no constructor, so every value starts null until a parser assigns it.
 */
package com.calravel.smartup.model;

/**
 * Plain data holder for a subject of the home list; header is an image path relative to URL_ROOT
 * and primary_color six hex digits without '#'.
 */
public class Subject {
    public String id;
    public String title;
    public String header;
    public String primary_color;
}
