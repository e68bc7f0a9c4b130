/*
 * Lists "Auto" and the stream's resolutions in a bottom sheet and passes the pick to the player
 * that opened it. onCreateView reads the qualities list, the current selection and the host code
 * from the arguments, then builds the rows through addRow. A tap calls setVideoQuality on the host
 * chosen by the activity field and closes the sheet.
 */
package com.calravel.smartup.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calravel.smartup.R;
import com.calravel.smartup.SingleVideoActivity;
import com.calravel.smartup.VideoActivity;
import com.calravel.smartup.model.VideoQuality;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

/**
 * Bottom sheet that lists "Auto" and the stream's resolutions and hands the pick to the host's
 * setVideoQuality: the track index, or 1000 for automatic quality.
 */
public class VideoQualityBottomFragment extends BottomSheetDialogFragment {

    private LinearLayout llQualities;
    /**
     * The host: 0 is VideoActivity, 1 is SingleVideoActivity.
     */
    private int activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is set in onCreate.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_quality_bottom, container, false);
        llQualities = (LinearLayout) view.findViewById(R.id.llQualities);

        Bundle args = getArguments();
        // The list must be present: a missing key makes the loop below throw.
        ArrayList<VideoQuality> qualities = (ArrayList<VideoQuality>) args.getSerializable("qualities");
        // -1 means automatic quality is in use.
        int selected_quality = args.getInt("selected_quality", -1);
        // A missing value falls back to 0, VideoActivity.
        activity = args.getInt("activity", 0);

        // Auto is highlighted when the selection is -1, but a tap sends 1000, not -1.
        addRow("Auto", selected_quality == -1, 1000);
        for (VideoQuality quality : qualities) {
            // Example: resolution 720 with index 3 gives the label "720p", sends 3 on tap and is
            // highlighted when selected_quality is 3.
            addRow(quality.getResolution() + "p", selected_quality == quality.getIndex(), quality.getIndex());
        }
        return view;
    }

    private void addRow(String text, boolean selected, final int quality) {
        TextView row = new TextView(getActivity());
        // Converts 12dp to pixels, e.g. 24 px at density 2.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        row.setPadding(0, padding, 0, padding);
        row.setTextSize(16);
        row.setText(text);
        if (selected) {
            row.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            row.setTypeface(null, Typeface.BOLD);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any value other than 1 is treated as VideoActivity.
                if (activity == 1) {
                    ((SingleVideoActivity) getActivity()).setVideoQuality(quality);
                } else {
                    ((VideoActivity) getActivity()).setVideoQuality(quality);
                }
                // Closes the sheet only after the host has the new quality.
                dismiss();
            }
        });
        // Rows are appended in call order: Auto first, then the qualities in list order.
        llQualities.addView(row);
    }
}
