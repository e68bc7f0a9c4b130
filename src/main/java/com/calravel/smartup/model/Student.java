/*
 * Mutable data holder for a student's profile, school details and primary course.
 */
package com.calravel.smartup.model;

public class Student {
    public int id;
    public String name;
    public String gender;
    public String dob;
    public String school;
    public String school_address;
    public String primary_course;
    public boolean primary;
    public String primary_course_title;
}
