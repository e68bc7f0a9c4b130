/*
 * Bean with a getter and setter per field; displayTitle is set on its own and is never built here
 * from title, board or stream, so a caller that changes those must reset it too.
 */
package com.calravel.smartup.model;

/**
 * A course of the syllabus list. title is the class group ("VIII".."XII"); board and stream stay
 * null when the server sends none.
 */
public class Course {
    private String id;
    private String title;
    private String board;
    private String stream;
    /**
     * Stays null until setDisplayTitle is called.
     */
    private String displayTitle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }
}
