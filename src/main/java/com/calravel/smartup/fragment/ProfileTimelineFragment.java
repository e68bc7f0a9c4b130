package com.calravel.smartup.fragment;

import androidx.fragment.app.Fragment;

public class ProfileTimelineFragment extends Fragment {
}
