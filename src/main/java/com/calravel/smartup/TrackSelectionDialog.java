/*
 * Builds a dialog of track pickers for a DefaultTrackSelector and writes the user's choice back
 * into that selector's parameters. createForTrackSelector captures the selector, the dismiss
 * listener and a snapshot of the mapped track info. onCreateDialog adds a titled
 * TrackSelectionView for each renderer that showTabForRenderer accepts and keeps those views in a
 * SparseArray keyed by renderer index. OK passes that array to applySelection. willHaveContent
 * applies the same renderer test, so a caller can avoid opening an empty dialog. The fields are
 * set only by the factory, so the dialog must be created through it.
 */
package com.calravel.smartup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.ui.TrackSelectionView;

import java.util.Collections;
import java.util.List;

/**
 * Dialog that lets the user pick the video, audio and text tracks of the player: one
 * TrackSelectionView per renderer that has tracks. OK applies the choice to the track selector.
 */
public final class TrackSelectionDialog extends DialogFragment {

    private DefaultTrackSelector trackSelector;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Snapshot taken when the dialog is created; track changes after that are not reflected in the
     * views.
     */
    private MappedTrackInfo mappedTrackInfo;

    /**
     * Whether the selector currently has a video, audio or text renderer with tracks to show.
     */
    public static boolean willHaveContent(DefaultTrackSelector trackSelector) {
        MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        // The selector has no mapped info before tracks are known, so there is nothing to show.
        if (mappedTrackInfo == null) {
            return false;
        }
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (showTabForRenderer(mappedTrackInfo, i)) {
                return true;
            }
        }
        return false;
    }

    public static TrackSelectionDialog createForTrackSelector(
            DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.trackSelector = trackSelector;
        dialog.onDismissListener = onDismissListener;
        dialog.mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The current parameters supply each view's starting state: the disabled flag and any
        // existing override.
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        final SparseArray<TrackSelectionView> views = new SparseArray<>();
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels; at a density of 2.0 this gives 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            // Skips renderers with no track groups or of any other type, by the same rule
            // willHaveContent uses.
            if (!showTabForRenderer(mappedTrackInfo, i)) {
                continue;
            }
            TextView title = new TextView(requireContext());
            title.setText(getTrackTypeString(mappedTrackInfo.getRendererType(i)));
            title.setPadding(padding, padding, padding, 0);
            content.addView(title);

            // The selector keeps at most one override per renderer and track groups, so the view
            // gets an empty list or a list of one.
            DefaultTrackSelector.SelectionOverride override =
                    parameters.getSelectionOverride(i, mappedTrackInfo.getTrackGroups(i));
            List<DefaultTrackSelector.SelectionOverride> overrides = override == null
                    ? Collections.<DefaultTrackSelector.SelectionOverride>emptyList()
                    : Collections.singletonList(override);
            TrackSelectionView view = new TrackSelectionView(requireContext());
            // Its state is read back through getIsDisabled in applySelection.
            view.setShowDisableOption(true);
            // No listener is attached, because the views are read only when OK is pressed.
            view.init(mappedTrackInfo, i, parameters.getRendererDisabled(i), overrides,
                    /* trackFormatComparator= */ null, /* listener= */ null);
            content.addView(view);
            // Keyed by renderer index so applySelection can find that renderer's track groups
            // again.
            views.put(i, view);
        }
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(content);

        // Cancel has no listener, so it only dismisses and the selector keeps its parameters.
        return new AlertDialog.Builder(requireContext())
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> applySelection(views))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional and is called after the fragment's own dismiss handling.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    private void applySelection(SparseArray<TrackSelectionView> views) {
        // Builds on the current parameters, so renderers with no view keep their settings.
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
        for (int i = 0; i < views.size(); i++) {
            int rendererIndex = views.keyAt(i);
            TrackSelectionView view = views.valueAt(i);
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            // The old override is cleared first, so a renderer whose view now has no override
            // falls back to the default selection.
            builder.clearSelectionOverrides(rendererIndex)
                    .setRendererDisabled(rendererIndex, view.getIsDisabled());
            List<DefaultTrackSelector.SelectionOverride> overrides = view.getOverrides();
            // Only the first override is used, matching the single override each view was given.
            if (!overrides.isEmpty()) {
                builder.setSelectionOverride(rendererIndex, trackGroups, overrides.get(0));
            }
        }
        trackSelector.setParameters(builder);
    }

    private static boolean showTabForRenderer(MappedTrackInfo mappedTrackInfo, int rendererIndex) {
        // A renderer with no track groups has nothing to choose.
        if (mappedTrackInfo.getTrackGroups(rendererIndex).length == 0) {
            return false;
        }
        int trackType = mappedTrackInfo.getRendererType(rendererIndex);
        return trackType == C.TRACK_TYPE_VIDEO || trackType == C.TRACK_TYPE_AUDIO
                || trackType == C.TRACK_TYPE_TEXT;
    }

    /**
     * The default branch stands for text, since showTabForRenderer admits only video, audio and
     * text.
     */
    private static int getTrackTypeString(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                return R.string.exo_track_selection_title_video;
            case C.TRACK_TYPE_AUDIO:
                return R.string.exo_track_selection_title_audio;
            default:
                return R.string.exo_track_selection_title_text;
        }
    }
}
