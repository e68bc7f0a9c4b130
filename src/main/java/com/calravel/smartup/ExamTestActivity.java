/*
 * Inflates the activity_exam_test layout and adds no behaviour of its own beyond
 * AppCompatActivity.
 */
package com.calravel.smartup;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ExamTestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_test);
    }

}
