/*
 * Plays a single lesson in full screen with its own ExoPlayer, and shows no list of other lessons.
 * onCreate builds the player around a DefaultTrackSelector and picks a source from the intent. A
 * "file" extra leads to getLocalVideo, which decrypts the stored download with its hex key and IV
 * as the player reads it. Otherwise getStream asks URL_GET_STREAM for the lesson's HLS address.
 * The speed and quality controls open bottom sheets. Those sheets call back into setPlayBackSpeed
 * and setVideoQuality, which change the player and the track selector and record the choice so the
 * next sheet opens with it marked. The player is paused in onPause and released in onDestroy.
 */
package com.calravel.smartup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.fragment.PlayBackSpeedBottomFragment;
import com.calravel.smartup.fragment.VideoQualityBottomFragment;
import com.calravel.smartup.helper.EncryptedFileDataSourceFactory;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.model.VideoQuality;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays one lesson full screen: the downloaded file when DownloadsActivity passes its file, key
 * and IV (decrypted as it is read), otherwise the lesson's stream.
 */
public class SingleVideoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Indexed by speed plus 2, so the sheet's values -2 to 2 map to 0.5x to 1.5x.
     */
    private static final float[] SPEEDS = {0.50f, 0.75f, 1.00f, 1.25f, 1.50f};

    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private ProgressBar progressBar;
    private TextView tvPlaybackSpeed;
    private ImageView ivQuality;
    private SessionManager session;
    /**
     * -1 means automatic quality, as in VideoActivity.
     */
    private int selected_quality = -1;
    /**
     * Holds the sheet's value from -2 to 2, where 0 is normal speed, and is passed back to the
     * sheet to mark the current choice.
     */
    private int selected_speed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No screenshots or screen recording, as in VideoActivity.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_single_video);

        session = new SessionManager(getApplicationContext());
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The same selector is used by the player, read by the quality sheet and changed by
        // setVideoQuality.
        trackSelector = new DefaultTrackSelector(getApplicationContext());
        player = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).build();
        PlayerView playerView = (PlayerView) findViewById(R.id.playerView);
        playerView.setPlayer(player);

        tvPlaybackSpeed = (TextView) findViewById(R.id.tv_play_back_speed);
        // The label starts at "1" to match normal speed and selected_speed 0.
        tvPlaybackSpeed.setText("1");
        tvPlaybackSpeed.setOnClickListener(this);
        findViewById(R.id.tv_play_back_speed_symbol).setOnClickListener(this);
        ivQuality = (ImageView) findViewById(R.id.ivQuality);
        ivQuality.setOnClickListener(this);
        findViewById(R.id.llBack).setOnClickListener(this);
        // The player already fills the screen.
        findViewById(R.id.exo_fullscreen_icon).setVisibility(View.GONE);

        Intent intent = getIntent();
        String file = intent.getStringExtra("file");
        // A file extra takes priority, and the video_id and route extras are read only when it is
        // absent. Without a route extra, 1 is sent.
        if (file != null) {
            getLocalVideo(file, intent.getStringExtra("secret"), intent.getStringExtra("iv"));
        } else {
            getStream(intent.getStringExtra("video_id"), intent.getIntExtra("route", 1));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivQuality:
                // This is null until the player has mapped the tracks of a prepared source, so a
                // tap before then opens no sheet.
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    ArrayList<VideoQuality> videoQualities = new ArrayList<>();
                    // Renderer 0, first group, is taken as the video tracks, and setVideoQuality
                    // overrides the same renderer and group.
                    TrackGroup group = mappedTrackInfo.getTrackGroups(0).get(0);
                    for (int i = 0; i < group.length; i++) {
                        // Each option pairs a track index with its format's height, which the
                        // sheet can show.
                        videoQualities.add(new VideoQuality(i, group.getFormat(i).height));
                    }
                    Bundle args = new Bundle();
                    args.putSerializable("qualities", videoQualities);
                    args.putInt("selected_quality", selected_quality);
                    // The sheet is also told which activity opened it, here 1, and the selection
                    // it gets back is passed to setVideoQuality.
                    args.putInt("activity", 1);
                    VideoQualityBottomFragment videoQualityBottomFragment = new VideoQualityBottomFragment();
                    videoQualityBottomFragment.setArguments(args);
                    videoQualityBottomFragment.show(getSupportFragmentManager(), videoQualityBottomFragment.getTag());
                }
                break;
            case R.id.tv_play_back_speed:
            case R.id.tv_play_back_speed_symbol:
                Bundle args = new Bundle();
                args.putInt("selected_speed", selected_speed);
                PlayBackSpeedBottomFragment playBackSpeedBottomFragment = new PlayBackSpeedBottomFragment();
                playBackSpeedBottomFragment.setArguments(args);
                playBackSpeedBottomFragment.show(getSupportFragmentManager(), playBackSpeedBottomFragment.getTag());
                break;
            case R.id.llBack:
                onBackPressed();
                break;
        }
    }

    /**
     * Plays <files>/.video/file through EncryptedFileDataSourceFactory with the hex key and IV
     * that were stored with the download (AES/CTR, as VideoActivity.getLocalVideo).
     */
    private void getLocalVideo(String file, String secret, String iv) {
        // The app's first external files directory is used when external storage is mounted, and
        // internal files otherwise. The file must sit in the same place the download was written
        // to.
        String dirPath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0].getAbsolutePath()
                : getApplicationContext().getFilesDir().getAbsolutePath();
        // Both the key and the IV arrive as hex text and are turned into bytes here, using the
        // algorithm and transformation names from VideoActivity.
        SecretKeySpec secretKeySpec = new SecretKeySpec(Util.getBytesFromHexString(secret), VideoActivity.AES_ALGORITHM);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(Util.getBytesFromHexString(iv));
        try {
            Cipher cipher = Cipher.getInstance(VideoActivity.AES_TRANSFORMATION);
            // The cipher is set to decrypt before it is handed to the factory together with the
            // key and IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            EncryptedFileDataSourceFactory dataSourceFactory =
                    new EncryptedFileDataSourceFactory(cipher, secretKeySpec, ivParameterSpec, null);
            player.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(Uri.parse(dirPath + "/.video/" + file))));
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the lesson's HLS address, as VideoActivity.getStream does, and plays it.
     */
    private void getStream(final String video_id, final int route) {
        // The token is read once and sent in the Authorization header only while the session is
        // logged in.
        final String authorizationString = "Token " + session.getDrfToken();
        String tag_string_req = "req_get_stream";
        progressBar.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_GET_STREAM,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject obj = new JSONObject(response);
                            // The server refuses a premium lesson without an active plan.
                            if (obj.getBoolean("error")) {
                                Toast.makeText(SingleVideoActivity.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Only a stream gets the quality button; a local file leaves it
                            // hidden.
                            String url = obj.getString("adaptive_url");
                            ivQuality.setVisibility(View.VISIBLE);
                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                                    Util.getUserAgent(getApplicationContext(), "yourApplicationName"));
                            player.setMediaSource(new HlsMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(MediaItem.fromUri(url)));
                            player.prepare();
                            player.setPlayWhenReady(true);
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As in VideoActivity, a failed stream request hides the spinner and is told.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SingleVideoActivity.this, "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("video_id", video_id);
                // The route is sent as text alongside the lesson id.
                params.put("route", String.valueOf(route));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                if (session.isLoggedIn()) {
                    params.put("Authorization", authorizationString);
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Called by PlayBackSpeedBottomFragment with -2..2 for 0.5x..1.5x.
     */
    public void setPlayBackSpeed(int speedIndex) {
        selected_speed = speedIndex;
        // For example, speed index 1 reads SPEEDS[3], which is 1.25. Values outside -2 to 2 fall
        // outside the array.
        float playbackSpeed = SPEEDS[speedIndex + 2];
        player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
        // Normal speed shows "1" rather than "1.0", and other speeds show the float, for example
        // "0.75".
        tvPlaybackSpeed.setText(speedIndex == 0 ? "1" : String.valueOf(playbackSpeed));
    }

    /**
     * Called by VideoQualityBottomFragment: 1000 is automatic quality, anything else a track index
     * in renderer 0's first track group.
     */
    public void setVideoQuality(int quality) {
        // Any earlier override is cleared first, so choosing automatic quality only needs to leave
        // it out.
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters().clearSelectionOverrides();
        if (quality != 1000) {
            // A manual choice pins one track: for example, quality 2 selects the third format in
            // renderer 0's first group.
            builder.setSelectionOverride(0, trackSelector.getCurrentMappedTrackInfo().getTrackGroups(0),
                    new DefaultTrackSelector.SelectionOverride(0, quality));
        }
        trackSelector.setParameters(builder);
        // 1000 is stored as -1 so the sheet marks automatic quality the same way as before any
        // choice.
        selected_quality = quality == 1000 ? -1 : quality;
    }

    @Override
    protected void onPause() {
        // Pausing here means playback does not continue behind another screen; the player still
        // keeps its media.
        player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releasing the player frees it for good, so it must not be used after this.
        player.release();
        super.onDestroy();
    }
}
