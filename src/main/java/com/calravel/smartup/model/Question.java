/*
 * Mutable data holder for one question: plain, HTML and image forms, four answers, type and right
 * answer.
 */
package com.calravel.smartup.model;

public class Question {
    public int id;
    public int no_answers;
    public String question;
    public String question_html;
    public String question_image;
    public String answer1;
    public String answer2;
    public String answer3;
    public String answer4;
    public int type;
    public String right_answer;
}
