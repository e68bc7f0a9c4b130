package com.calravel.smartup;

import androidx.appcompat.app.AppCompatActivity;

public class SubActivity extends AppCompatActivity {
    public void payOrder(String id) {
    }

    public void subByKey(String key) {
    }
}
