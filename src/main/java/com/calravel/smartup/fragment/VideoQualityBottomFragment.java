package com.calravel.smartup.fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class VideoQualityBottomFragment extends BottomSheetDialogFragment {
}
