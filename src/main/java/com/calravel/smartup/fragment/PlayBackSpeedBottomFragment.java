/*
 * Shows the playback speeds as tappable rows in a bottom sheet and passes the pick to the player
 * that opened it. onCreateView reads the current speed from the "selected_speed" argument and
 * builds one row per SPEEDS entry through addRow, highlighting the row whose speed index matches.
 * A tap calls setPlayBackSpeed on whichever player activity hosts the sheet, then dismisses the
 * sheet.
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
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet that lists the playback speeds and hands the pick to the host's setPlayBackSpeed
 * as an index from -2 (0.5x) to 2 (1.5x), 0 being normal speed.
 */
public class PlayBackSpeedBottomFragment extends BottomSheetDialogFragment {

    /**
     * Order matters: position i stands for speed index i - 2, so "Normal" at position 2 is index
     * 0.
     */
    private static final String[] SPEEDS = {"0.5x", "0.75x", "Normal", "1.25x", "1.5x"};

    private LinearLayout llSpeeds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is set in onCreate.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_back_speed_bottom, container, false);
        llSpeeds = (LinearLayout) view.findViewById(R.id.llSpeeds);

        // A missing key falls back to 0, normal speed, but getArguments itself must be non-null,
        // so the host has to set arguments.
        int selected_speed = getArguments().getInt("selected_speed", 0);
        for (int i = 0; i < SPEEDS.length; i++) {
            // Example: i = 4 gives speed index 2 and the "1.5x" label, highlighted when
            // selected_speed is 2.
            addRow(SPEEDS[i], selected_speed == i - 2, i - 2);
        }
        return view;
    }

    private void addRow(String text, boolean selected, final int speed) {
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
                // Both players host this sheet and there is no argument naming the host.
                if (getActivity() instanceof VideoActivity) {
                    ((VideoActivity) getActivity()).setPlayBackSpeed(speed);
                } else {
                    ((SingleVideoActivity) getActivity()).setPlayBackSpeed(speed);
                }
                // Closes the sheet only after the host has the new speed.
                dismiss();
            }
        });
        // Rows are appended in call order, so the list follows SPEEDS from slowest to fastest.
        llSpeeds.addView(row);
    }
}
