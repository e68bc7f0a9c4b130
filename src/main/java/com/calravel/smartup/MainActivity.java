package com.calravel.smartup;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    public void openDrawer() {
    }

    public void removeProfileFragment() {
    }
}
