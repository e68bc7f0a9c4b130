/*
 * Plays one lesson video out of a list of topics passed in the launching intent. It either streams
 * an HLS URL fetched from the server or decrypts and plays an AES/CTR file downloaded earlier into
 * app storage. Choosing another row in the lesson list repeats the same decision for that row: it
 * updates position and video_id, rebuilds down_file_name, then checks both the file on disk and
 * the download row in the database. Those three fields describe the current lesson, and every
 * later step (isDownloaded, local playback, download, bookmarks, recent logging) reads them, so
 * they must change together before any of those calls. A download asks the server for a URL, key
 * and IV, checks storage permissions, stores a database row and starts DownloadService; a
 * broadcast carrying the matching download id then switches the button to its delete state.
 * Bookmarks, delayed recent and timeline logging, playback speed and stream quality sheets, and a
 * fullscreen toggle sit around that core.
 */
package com.calravel.smartup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calravel.smartup.adapter.TopicLinearAdapter;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.fragment.PlayBackSpeedBottomFragment;
import com.calravel.smartup.fragment.VideoQualityBottomFragment;
import com.calravel.smartup.helper.DatabaseHelper;
import com.calravel.smartup.helper.DownloadService;
import com.calravel.smartup.helper.EncryptedFileDataSourceFactory;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.helper.Utils;
import com.calravel.smartup.listener.OnItemClickListenerTopic;
import com.calravel.smartup.model.Topic;
import com.calravel.smartup.model.VideoQuality;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.appbar.AppBarLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the quality icon, the download button and both playback
 * speed views share the single onClick dispatch below, keyed by view id.
 */
public class VideoActivity extends AppCompatActivity implements View.OnClickListener {

    private AppBarLayout appBarLayout;
    private TextView tvProgress, tvEta, tvPlaybackSpeed, tvPlaybackSpeedSymbol, tvChapterTitle, tvVideoTitle;
    private LinearLayout llBack, llProgress;
    private PlayerView playerView;
    private ImageView fullscreenButton, ivQuality;
    private ProgressBar progressBar;
    /**
     * Video ids of this student's bookmarks, loaded from the database; contains(video_id) decides
     * whether rlFav (bookmarked) or rlUnfav is shown, and the same list is handed to the adapter.
     */
    private ArrayList<String> bookmarks = new ArrayList<>();
    private String student_id;
    private String chapter_title;
    /**
     * tmp_secondary_color is the value the adapter actually receives: the intent's secondary_color
     * when it is exactly six characters long, otherwise a fixed fallback string.
     */
    private String secondary_color, tmp_secondary_color, primary_color;
    private Map<String, String> web_header = new HashMap<>();
    /**
     * True while the player fills the screen in landscape; onBackPressed checks it so that back
     * leaves fullscreen first instead of closing the activity.
     */
    private boolean fullscreen = false;
    private SimpleExoPlayer player;
    private RecyclerView rvTopic;
    private TopicLinearAdapter topicLinearAdapter;
    private DefaultTrackSelector trackSelector;
    /**
     * Prevents a second track selection dialog from opening; it is set when one opens and cleared
     * by that dialog's dismiss callback.
     */
    private boolean isShowingTrackSelectionDialog;
    /**
     * Written by setupDownloadButton and by onCreate: 0 for no download, 1 for button states 1 and
     * 2 (download running), 3 for state 3, and 2 for a local file ready to play (state 4).
     */
    private int downloadStatus = 0;
    /**
     * Database row for the current lesson's download, or null when none exists; local playback
     * needs both this row and the file on disk.
     */
    private Topic downloaded_topic;
    private Button btnSwitch, btnAuto, btnQuality;
    private ArrayList<Topic> topics;
    /**
     * Index into topics of the lesson that is playing; it is -1 when the intent carries no
     * position extra.
     */
    private int position;
    private WebView webView;
    /**
     * HTTP data source factory used for HLS streams; local encrypted files build their own
     * EncryptedFileDataSourceFactory in getLocalVideo instead.
     */
    private DataSource.Factory dataSourceFactory;
    private SessionManager session;
    /**
     * Matches the download completion broadcast; onResume registers mReceiver with it.
     */
    private IntentFilter mIntentFilter;
    /**
     * Runs the delayed recent and timeline logging; its pending callbacks are cleared on each new
     * lesson and in onDestroy.
     */
    Handler handler;
    private DefaultBandwidthMeter bandwidthMeter;
    /**
     * Key and IV decoded from the hex strings stored for the current local file; getLocalVideo
     * replaces them each time it plays one.
     */
    private SecretKeySpec mSecretKeySpec;
    private IvParameterSpec mIvParameterSpec;
    private LinearLayout llDownload;
    private ProgressBar pbDownload;
    private Animation animation;
    private DatabaseHelper databaseHelper;
    private RelativeLayout rlSupport, rlDownload, rlDelete, rlFav, rlUnfav;
    /**
     * Rebuilt on every tap of the quality icon from the player's current track groups.
     */
    private ArrayList<VideoQuality> videoQualities = new ArrayList<>();
    /**
     * Screen width in pixels, captured in onCreate; getDisplayHeight derives the portrait player
     * height from it.
     */
    private int width = 0;

    /**
     * -1 means automatic selection with no override; any other value is a track index in renderer
     * 0's first track group and is passed to the quality sheet to mark the current choice.
     */
    private int selected_quality = -1;
    /**
     * Speed index from -2 to 2 as mapped in setPlayBackSpeed, where 0 is normal speed; it is
     * passed to the speed sheet to mark the current choice.
     */
    private int selected_speed = 0;
    /**
     * String form of the current topic's id; it is matched against bookmarks and sent to the
     * timeline endpoint.
     */
    private  String video_id;

    public static final String AES_ALGORITHM = "AES";
    /**
     * CTR is a stream mode, so ciphertext and plaintext have the same length and no padding is
     * used.
     */
    public static final String AES_TRANSFORMATION = "AES/CTR/NoPadding";

    /**
     * Initialised for decryption in getLocalVideo and passed to the encrypted data source factory
     * there.
     */
    private Cipher mCipher;

    /**
     * Supplies the speed label's initial text, "1".
     */
    private int tapCount = 1;
    /**
     * Checked by mReceiver before it indexes topics with position.
     */
    private boolean lessons_loaded = true;

    private long notified_progress = 0;
    private int queSize = 0;
   /**
    * subscription, expired and subscription_type come from the intent; triggerSubLayout reduces
    * them to premium_content_show, which gates the premium rows.
    */
   private boolean subscription = false;
   private boolean expired = true;
   private boolean premium_content_show = false;
   private  int subscription_type = 0;

   /**
    * Taken from the intent; with route 1, removing a bookmark through a row's bookmark icon also
    * removes that row from the list.
    */
   private int route =0;

    /**
     * Overwritten by the download_url from getDownloadUrl's response before permissionCheck hands
     * it to DownloadService.
     */
    String down_url = "https://cdn.example/media/video-file/enc_video_two.mp4";
    /**
     * dirPath is the storage root plus "/.video"; down_file_name is built as "v" + id + "r" +
     * download string + "f.mp4", so id 42 with download string "ab" gives "v42rabf.mp4", the name
     * both written and looked up.
     */
    String dirPath = "", down_file_name = "", c_down_file_name = "";
    private int downloadId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's contents out of screenshots and screen recordings and
        // blanks it in the recent apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // setStatusBarColor exists from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set
        // for the colour to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        // Keeps the display awake for as long as this window is shown, so playback is not
        // interrupted by screen timeout.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video);

        // The action string must match the one DownloadService-side broadcasts use, since
        // mReceiver compares it again before reading the extra.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.calravel.smartup.integer");

        session = new SessionManager(getApplicationContext());
        databaseHelper = new DatabaseHelper(getApplicationContext());
        // dirPath is fixed once here; downloads, isDownloaded, deletion and local playback all
        // resolve file names against it.
        dirPath = getRootDirPath(getApplicationContext());
        dirPath = dirPath + "/.video";
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Must be read before getDisplayHeight is first used when the player view is sized below.
        width = displayMetrics.widthPixels;

        student_id = session.getStudentId();

        // Bookmarks must be loaded before the adapter is built and before the fav buttons are set
        // near the end of onCreate.
        bookmarks.clear();
        bookmarks.addAll(databaseHelper.getAllBookmarkVideoIds(student_id));

        Intent intent = getIntent();
        // The launching intent must carry a bundle extra "bundle" holding a serializable "topics"
        // list; position, titles, colours and subscription data come from plain extras.
        Bundle bundle = intent.getBundleExtra("bundle");
        topics = (ArrayList<Topic>) bundle.getSerializable("topics");
        position = intent.getIntExtra("position", -1);
        chapter_title = intent.getStringExtra("chapter_title");
        primary_color = intent.getStringExtra("primary_color");
        secondary_color = intent.getStringExtra("secondary_color");
        // Defaults when extras are missing: not subscribed, expired, type 0 and route 0, which
        // leaves premium content hidden.
        subscription = intent.getBooleanExtra("subscription", false);
        expired = intent.getBooleanExtra("expired", true);
        subscription_type = intent.getIntExtra("subscription_type", 0);
        route = intent.getIntExtra("route", 0);

        // Pulses the download button while a download is running; setupDownloadButton starts it
        // for states 1 and 2 and cancels and resets it for the others.
        animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible to invisible
        animation.setDuration(1000); // duration - one second
        animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
        // Must run before the adapter is created, because premium_content_show is passed to it by
        // value and later changes would not reach it.
        triggerSubLayout();
        llDownload = findViewById(R.id.llDownload);
        tvProgress = findViewById(R.id.tvProgress);
        llProgress = findViewById(R.id.llProgress);
        tvEta = findViewById(R.id.tvEta);
        pbDownload = (ProgressBar) findViewById(R.id.pbDownload);
        // Tints the download progress bar's drawable with the app's progress colour.
        pbDownload.getProgressDrawable().setColorFilter(ContextCompat.getColor(this,
                R.color.progress), PorterDuff.Mode.SRC_IN);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        ivQuality = (ImageView) findViewById(R.id.ivQuality);
        ivQuality.setOnClickListener(this);

        tvPlaybackSpeed = findViewById(R.id.tv_play_back_speed);
        tvPlaybackSpeed.setOnClickListener(this);
        tvPlaybackSpeed.setText(tapCount + "");

        tvPlaybackSpeedSymbol = findViewById(R.id.tv_play_back_speed_symbol);
        tvPlaybackSpeedSymbol.setOnClickListener(this);

        rlSupport = (RelativeLayout) findViewById(R.id.rlSupport);
        rlDownload = (RelativeLayout) findViewById(R.id.rlDownload);
        rlDownload.setOnClickListener(this);
        rlDelete = (RelativeLayout) findViewById(R.id.rlDelete);
        rlUnfav = (RelativeLayout) findViewById(R.id.rlUnfav);
        rlFav = (RelativeLayout) findViewById(R.id.rlFav);

        // Recent logging is started only for a logged-in session, because addTimeline sends the
        // stored auth token.
        if (position != -1 && topics != null) {
            video_id = String.valueOf(topics.get(position).getId());
            if(session.isLoggedIn()){
                recentHandler();
            }

        }

        tvChapterTitle = findViewById(R.id.tvChapterTitle);
        tvVideoTitle = findViewById(R.id.tvVideoTitle);

        if(chapter_title != null){
            tvChapterTitle.setText(chapter_title);
        }

        if(position != -1){
            tvVideoTitle.setText(topics.get(position).getTitle());
        }

        rvTopic = (RecyclerView) findViewById(R.id.rvTopic);
        // Fallback colour used unless secondary_color is present and exactly six characters long.
        tmp_secondary_color = "F5EAD3";
        if (secondary_color != null && secondary_color.length() == 6){
            tmp_secondary_color = secondary_color;
        }
        // The adapter's listener handles both row taps, which switch the playing lesson, and
        // bookmark icon taps, which toggle that row's bookmark.
        topicLinearAdapter = new TopicLinearAdapter(getApplicationContext(), topics, tmp_secondary_color, primary_color, premium_content_show, bookmarks, new OnItemClickListenerTopic() {
            @Override
            public void onItemClick(int position, ArrayList<Topic> topics) {
                // Tapping the row that is already playing does nothing.
                if (position != VideoActivity.this.position) {
                    Topic topic = topics.get(position);
                    // Premium rows play only when premium_content_show is true; free rows skip
                    // that check, and both paths then run the same switching steps.
                    if(topic.isSubscription_required()){
                        if (premium_content_show){
                            if(topic.isVideo_available()){
                                tvVideoTitle.setText(topics.get(position).getTitle());
                                // position and video_id change before down_file_name and
                                // isDownloaded, so those steps see the newly chosen lesson rather
                                // than the previous one.
                                VideoActivity.this.position = position;
                                VideoActivity.this.video_id = String.valueOf(topics.get(position).getId());
                                if(bookmarks.contains(video_id)){
                                    rlUnfav.setVisibility(View.GONE);
                                    rlFav.setVisibility(View.VISIBLE);
                                }else{
                                    rlFav.setVisibility(View.GONE);
                                    rlUnfav.setVisibility(View.VISIBLE);
                                }
                                down_file_name = "v" + VideoActivity.this.video_id + "r" + topics.get(position).getDownload_string() + "f.mp4";
                                downloaded_topic = databaseHelper.getDownload(VideoActivity.this.video_id);
                                // Plays locally only when the file exists on disk and a database
                                // row exists, records status 1 for the file and shows the delete
                                // button; otherwise it requests the stream and resets the button
                                // to download.
                                if (isDownloaded() && downloaded_topic != null) {
                                    getLocalVideo(downloaded_topic);
                                    databaseHelper.updateDownloadStatus(down_file_name, 1);
                                    setupDownloadButton(4);
                                } else {
                                    getStream(topics.get(position).getId());
                                    setupDownloadButton(0);
                                }
                                // Calling recentHandler again cancels the previous lesson's
                                // pending log, so only a lesson kept for the full delay is
                                // recorded.
                                if(session.isLoggedIn()){
                                    recentHandler();
                                }
                                // Hides any download progress left over from the previous lesson.
                                llProgress.setVisibility(View.GONE);
                                // The download button shows only when the chosen lesson allows
                                // downloading, which overrides the visibility just set by
                                // setupDownloadButton.
                                if(topics.get(VideoActivity.this.position).isDownload_available()){
                                    rlDownload.setVisibility(View.VISIBLE);
                                }else{
                                    rlDownload.setVisibility(View.GONE);
                                }
                            }else{
                                Toast.makeText(VideoActivity.this, "This video is not available now, Please try later", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(VideoActivity.this, "Subscribe to access premium content", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        // Free rows follow the same steps as premium rows without checking
                        // premium_content_show.
                        if(topic.isVideo_available()){
                            tvVideoTitle.setText(topics.get(position).getTitle());
                            VideoActivity.this.position = position;
                            VideoActivity.this.video_id = String.valueOf(topics.get(position).getId());
                            if(bookmarks.contains(video_id)){
                                rlUnfav.setVisibility(View.GONE);
                                rlFav.setVisibility(View.VISIBLE);
                            }else{
                                rlFav.setVisibility(View.GONE);
                                rlUnfav.setVisibility(View.VISIBLE);
                            }
                            down_file_name = "v" + VideoActivity.this.video_id + "r" + topics.get(position).getDownload_string() + "f.mp4";
                            downloaded_topic = databaseHelper.getDownload(VideoActivity.this.video_id);
                            if (isDownloaded() && downloaded_topic != null) {
                                getLocalVideo(downloaded_topic);
                                databaseHelper.updateDownloadStatus(down_file_name, 1);
                                setupDownloadButton(4);
                            } else {
                                getStream(topics.get(position).getId());
                                setupDownloadButton(0);
                            }
                            if(session.isLoggedIn()){
                                recentHandler();
                            }
                            llProgress.setVisibility(View.GONE);
                            if(topics.get(VideoActivity.this.position).isDownload_available()){
                                rlDownload.setVisibility(View.VISIBLE);
                            }else{
                                rlDownload.setVisibility(View.GONE);
                            }
                        }else{
                            Toast.makeText(VideoActivity.this, "This video is not available now, Please try later", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onBookmarkClick(int position) {
                if(!databaseHelper.isBookmarkExists(student_id, topics.get(position).getVideo_id())){
                    Topic topic = topics.get(position);
                    databaseHelper.insertBookmark(student_id, topic);
                    // The fav icons above the list change only when the toggled row is the one
                    // that is playing.
                    if(position == VideoActivity.this.position){
                        rlUnfav.setVisibility(View.GONE);
                        rlFav.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(VideoActivity.this, "Added to Favourites", Toast.LENGTH_SHORT).show();
                } else {
                    databaseHelper.deleteBookmark(student_id, topics.get(position));
                    if(position == VideoActivity.this.position){
                        rlFav.setVisibility(View.GONE);
                        rlUnfav.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(VideoActivity.this, "Removed from Favourites", Toast.LENGTH_SHORT).show();
                    // With route 1, removing a favourite also drops its row from the list on
                    // screen, except the playing lesson's row. A row above it moves the playing
                    // position up with it.
                    if(route == 1 && position != VideoActivity.this.position){
                        topics.remove(topics.get(position));
                        if(position < VideoActivity.this.position){
                            // For example, with the lesson at index 5 playing, removing row 2
                            // makes the playing index 4, and the adapter's highlight is moved to
                            // match.
                            VideoActivity.this.position--;
                            topicLinearAdapter.setSelected(VideoActivity.this.position);
                        }
                        topicLinearAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        rvTopic.setLayoutManager(mLayoutManager);
        rvTopic.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
        rvTopic.setAdapter(topicLinearAdapter);
        // Highlights the launching lesson's row; this is skipped when no position extra was given.
        if (position != -1){
            topicLinearAdapter.setSelected(position);
        }

        playerView = findViewById(R.id.playerView);

        // In portrait the player spans the full width at a height near 16:9 of the screen width.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = getDisplayHeight();

        // One bandwidth meter is shared by the player and by the encrypted file data source built
        // in getLocalVideo.
        bandwidthMeter = new DefaultBandwidthMeter();

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        // Adaptive selection lets an HLS stream switch between renditions by itself until a
        // selection override is set.
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        DefaultLoadControl loadControl = new DefaultLoadControl();

        // A single player is built per activity and reused for every lesson; each new source is
        // passed to prepare, and onDestroy releases it.
        player = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();
        playerView.setPlayer(player);

        // HTTP factory used for HLS playback, identified by the user agent built from the given
        // name.
        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), "yourApplicationName"));

        fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_icon);
        // Entering fullscreen hides the system bars in sticky immersive mode, hides the action
        // bar, forces landscape and makes the player fill its parent; leaving reverses those steps
        // with the same changes onBackPressed makes.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullscreen) {
                    fullscreenButton.setImageDrawable(ContextCompat.getDrawable(VideoActivity.this, R.drawable.ic_fullscreen));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = getDisplayHeight();
                    fullscreen = false;
                } else {
                    fullscreenButton.setImageDrawable(ContextCompat.getDrawable(VideoActivity.this, R.drawable.ic_fullscreen_exit));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    playerView.setLayoutParams(layoutParams);
                    fullscreen = true;
                }
            }
        });
        // The back control inside the player goes through onBackPressed, so it leaves fullscreen
        // first when fullscreen is on.
        llBack = playerView.findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnQuality = (Button) findViewById(R.id.btnQuality);
        btnQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens only when the tracks are mapped, no dialog is already showing and the
                // dialog would have something to list.
                if (trackSelector.getCurrentMappedTrackInfo() != null && !isShowingTrackSelectionDialog
                        && TrackSelectionDialog.willHaveContent(trackSelector)) {
                    isShowingTrackSelectionDialog = true;
                    TrackSelectionDialog trackSelectionDialog = TrackSelectionDialog.createForTrackSelector(
                            trackSelector, (dialog) -> isShowingTrackSelectionDialog = false);
                    trackSelectionDialog.show(getSupportFragmentManager(), /* tag= */ null);
                }
            }
        });
        btnSwitch = (Button) findViewById(R.id.btnSwitch);
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

                // Forces track 2 of renderer 0's first group, so that group needs at least three
                // tracks and mapped track info must already exist. Otherwise there is nothing to
                // switch to.
                if (mappedTrackInfo == null || mappedTrackInfo.getTrackGroups(0).length == 0
                        || mappedTrackInfo.getTrackGroups(0).get(0).length < 3)
                    return;
                DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector
                        .SelectionOverride(0, 2);

                trackSelector.setParameters(trackSelector.buildUponParameters()
                        .setSelectionOverride(
                                0, trackSelector.getCurrentMappedTrackInfo().getTrackGroups(0),
                                selectionOverride));
                // The toast shows the forced track's height as a bare number, for example 720.
                Format format = mappedTrackInfo.getTrackGroups(0).get(0).getFormat(2);
                int resolution = format.height;
                Toast.makeText(VideoActivity.this, resolution + "", Toast.LENGTH_SHORT).show();

            }
        });
        btnAuto = (Button) findViewById(R.id.btnAuto);
        btnAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing all overrides hands track choice back to adaptive selection.
                trackSelector.setParameters(trackSelector.buildUponParameters().clearSelectionOverrides());
                Toast.makeText(VideoActivity.this, "Auto", Toast.LENGTH_SHORT).show();
            }
        });
        // A single tap only shows a hint; deleting needs a long press and then confirmation in a
        // dialog.
        rlDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(VideoActivity.this, "Long press to delete this video from downloads", Toast.LENGTH_SHORT).show();
            }
        });
        rlDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Offers deletion only when the current lesson's file exists, and pauses playback
                // before the dialog appears.
                if(isDownloaded()){
                    if(player !=null){
                        player.setPlayWhenReady(false);
                    }
                    File myFile = new File(dirPath + "/" + down_file_name);
                    AlertDialog deleteDialog = new AlertDialog.Builder(VideoActivity.this).create();
                    deleteDialog.setTitle("Delete Video");
                    deleteDialog.setMessage("Are you sure to delete the video?\n\nVideo : "+ topics.get(position).getTitle().trim());
                    deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // Deletes through the canonical path; if the file still exists, it
                                // tries Context.deleteFile with the bare name, which works on the
                                // app's internal files directory, before removing the database row
                                // and resetting the button.
                                myFile.getCanonicalFile().delete();
                                if (myFile.exists()) {
                                    getApplicationContext().deleteFile(myFile.getName());
                                }
                                databaseHelper.deleteDownload(down_file_name);
                                Toast.makeText(VideoActivity.this, "Video deleted..", Toast.LENGTH_SHORT).show();
                                setupDownloadButton(0);
                            } catch (Exception e) {
                                Log.e("Exce-->",e.toString());
                            }
                        }
                    });
                    deleteDialog.show();
                }
                return false;
            }
        });
        // Opens a chat URL for a fixed phone number through an ACTION_VIEW intent, leaving it to
        // whatever app handles that URL.
        rlSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent("android.intent.action.VIEW");

                String url = "https://api.whatsapp.com/send?phone=" + "910000000000";
                sendIntent.setData(Uri.parse(url));
                startActivity(sendIntent);
            }
        });

        // Sets up the launching lesson's download state with the same lookups a row tap uses: the
        // database row first, then the file name that isDownloaded checks.
        downloaded_topic = databaseHelper.getDownload(String.valueOf(topics.get(position).getId()));
        down_file_name = "v" + topics.get(position).getId() + "r" + topics.get(position).getDownload_string() + "f.mp4";
        // Starts from the plain download state; the branch below overrides it when a local file is
        // found.
        setupDownloadButton(0);
        if (topics.get(position).isDownload_available()){
            rlDownload.setVisibility(View.VISIBLE);
        } else {
            rlDownload.setVisibility(View.GONE);
        }
        // The local branch sets the same views and status that setupDownloadButton(4) would, with
        // llDownload already hidden by the reset above.
        if(isDownloaded() && downloaded_topic != null){
            getLocalVideo(downloaded_topic);
            databaseHelper.updateDownloadStatus(down_file_name, 1);
            rlDownload.setVisibility(View.GONE);
            rlDelete.setVisibility(View.VISIBLE);
            animation.cancel();
            animation.reset();
            downloadStatus = 2;
        }else{
            getStream(topics.get(position).getId());
        }

        // Chooses between rlFav and rlUnfav for the launching lesson from the bookmarks loaded at
        // the start of onCreate.
        if(bookmarks.contains(video_id)){
            rlUnfav.setVisibility(View.GONE);
            rlFav.setVisibility(View.VISIBLE);
        }else{
            rlFav.setVisibility(View.GONE);
            rlUnfav.setVisibility(View.VISIBLE);
        }

        rlFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // rlFav is visible while the lesson is bookmarked, so a tap removes the bookmark,
                // reloads the bookmarks list in place from the database and redraws the adapter.
                databaseHelper.deleteBookmark(student_id, topics.get(position));
                bookmarks.clear();
                bookmarks.addAll(databaseHelper.getAllBookmarkVideoIds(student_id));
                topicLinearAdapter.notifyDataSetChanged();
                rlFav.setVisibility(View.GONE);
                rlUnfav.setVisibility(View.VISIBLE);
                Toast.makeText(VideoActivity.this, "Removed from Favourites", Toast.LENGTH_SHORT).show();
            }
        });
        rlUnfav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Topic topic = topics.get(position);
                // The opposite of rlFav: it adds the bookmark, then reloads the list and redraws
                // the adapter the same way.
                databaseHelper.insertBookmark(student_id, topic);
                bookmarks.clear();
                bookmarks.addAll(databaseHelper.getAllBookmarkVideoIds(student_id));
                topicLinearAdapter.notifyDataSetChanged();
                rlUnfav.setVisibility(View.GONE);
                rlFav.setVisibility(View.VISIBLE);
                Toast.makeText(VideoActivity.this, "Added to Favourites", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivQuality:
                // Lists every track in renderer 0's first group as an index and height pair, so
                // heights 360 and 720 become (0, 360) and (1, 720); the sheet opens only when
                // track info is mapped.
                videoQualities.clear();
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if(mappedTrackInfo != null){
                    for (int i=0; i<mappedTrackInfo.getTrackGroups(0).get(0).length; i++){
                        Format format = mappedTrackInfo.getTrackGroups(0).get(0).getFormat(i);
                        int resolution = format.height;
                        VideoQuality videoQuality = new VideoQuality(i, resolution);
                        videoQualities.add(videoQuality);
                    }
                    Bundle args = new Bundle();
                    args.putSerializable("qualities", videoQualities);
                    // The current choice goes with the list so the sheet can mark it;
                    // setVideoQuality is the public method that applies a chosen index.
                    args.putInt("selected_quality", selected_quality);
                    args.putInt("activity", 0);
                    VideoQualityBottomFragment videoQualityBottomFragment = new VideoQualityBottomFragment();
                    videoQualityBottomFragment.setArguments(args);
                    videoQualityBottomFragment.show(getSupportFragmentManager(), videoQualityBottomFragment.getTag());
                }

                break;
            case R.id.rlDownload:
                // Asks the server for the current lesson's download URL, key and IV; the download
                // itself starts from that response through permissionCheck.
                getDownloadUrl(topics.get(position).getId());
                break;
            case R.id.tv_play_back_speed:
            case R.id.tv_play_back_speed_symbol:
                // Both the speed number and its symbol open the speed sheet, which is given the
                // current index to mark.
                Bundle args = new Bundle();
                args.putInt("selected_speed", selected_speed);
                PlayBackSpeedBottomFragment playBackSpeedBottomFragment = new PlayBackSpeedBottomFragment();
                playBackSpeedBottomFragment.setArguments(args);
                playBackSpeedBottomFragment.show(getSupportFragmentManager(), playBackSpeedBottomFragment.getTag());
                break;
        }
    }

    /**
     * Fifteen seconds after a lesson starts it is stored as recent, with any older row for that
     * video deleted before the insert, and a timeline event is posted. Each call cancels whatever
     * is still pending, and the runnable reads position only when it runs.
     */
    private void recentHandler(){
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Topic topic = topics.get(position);
                if(databaseHelper.isRecentExists(student_id, topic.getVideo_id())){
                    databaseHelper.deleteRecent(student_id, topic);
                }
                databaseHelper.insertRecent(student_id, topic);

                addTimeline();
            }
        };
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        } else {
            // Handler() binds to the looper of the calling thread, here the main thread, so the
            // runnable runs on the UI thread.
            this.handler = new Handler();
        }
        this.handler.postDelayed(myRunnable, 15000);
    }

    public void getLocalVideo(Topic topic) {
        // The quality icon is hidden because a progressive local file has a single rendition to
        // choose from.
        ivQuality.setVisibility(View.GONE);
        // Needs both the key and the IV from the download row; without them playback pauses and
        // the user is asked to download again.
        if(topic.getInit_vector() !=null && topic.getSecret_key() !=null ){
            // Two hex characters make one byte, so "0aff" decodes to {0x0a, (byte) 0xff};
            // Cipher.init accepts only keys of 16, 24 or 32 bytes, and any failure there is only
            // printed.
            byte[] data = hexStringToByteArray(topic.getSecret_key());
            byte[] ivDecode = hexStringToByteArray(topic.getInit_vector());
            mSecretKeySpec = new SecretKeySpec(data, AES_ALGORITHM);
            mIvParameterSpec = new IvParameterSpec(ivDecode);
            try {
                mCipher = Cipher.getInstance(AES_TRANSFORMATION);
                mCipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, mIvParameterSpec);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The encrypted factory receives the cipher, key and IV together with the shared
            // bandwidth meter, and the progressive source reads the file through it.
            EncryptedFileDataSourceFactory dataSourceFactory = new EncryptedFileDataSourceFactory(mCipher, mSecretKeySpec, mIvParameterSpec, bandwidthMeter);

            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            try {
                // The URI is a plain path built from dirPath and the file name stored in the
                // download row.
                Uri uri = Uri.parse(dirPath + "/" + topic.getVideo_file());
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setExtractorsFactory(extractorsFactory)
                        .createMediaSource(uri);
                // prepare replaces whatever media the player was holding, so switching between
                // streamed and local lessons needs no separate stop.
                player.prepare(mediaSource);
                player.setPlayWhenReady(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            player.setPlayWhenReady(false);
            Toast.makeText(this, "Can't play from local file, Please redownload it.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * POSTs the video id and route "1" as form fields, adding the token header only for logged-in
     * sessions. The JSON reply's adaptive_url is prepared as an HLS source and starts playing; the
     * spinner stays up until a reply or an error arrives.
     */
    public void getStream(final int  v_id) {
        // The token string is read once, when the request is built, and is reused by getHeaders
        // when the request is sent.
        final String authorizationString = "Token " + session.getDrfToken();
        String tag_string_req = "req_get_stream";
        String url = AppConfig.URL_GET_STREAM;
        progressBar.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            //converting response to json object
                            JSONObject obj = new JSONObject(response);
                            String url = obj.getString("adaptive_url");
                            // The quality icon comes back for streams, since HLS can offer several
                            // renditions.
                            ivQuality.setVisibility(View.VISIBLE);
                            Uri uri = Uri.parse(url);
                            HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                            player.prepare(hlsMediaSource);
                            player.setPlayWhenReady(true);
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // Nothing plays, so the user is told whatever the error.
                Toast.makeText(VideoActivity.this, "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                if (error instanceof TimeoutError) {
                } else if (error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("video_id", String.valueOf(v_id));
                // The route field is always "1" here, whatever the activity's route value is.
                params.put("route", "1");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                // Sessions that are not logged in send the request without an Authorization
                // header.
                if (session.isLoggedIn()){
                    params.put("Authorization", authorizationString);
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * POSTs the video id and expects download_url, key and iv in the JSON reply; if any of them is
     * missing, a JSONException is printed and nothing is downloaded.
     */
    public void getDownloadUrl(final int  v_id) {
        final String authorizationString = "Token " + session.getDrfToken();
        String tag_string_req = "req_get_download_url";
        String url = AppConfig.URL_GET_DOWNLOAD_URL;
        progressBar.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            //converting response to json object
                            JSONObject obj = new JSONObject(response);
                            // down_url is stored in a field for permissionCheck's asynchronous
                            // callback, while the key and IV travel as arguments into the database
                            // row.
                            down_url = obj.getString("download_url");
                            String secret_key = obj.getString("key");
                            String initialization_vector = obj.getString("iv");
                            permissionCheck(secret_key, initialization_vector);
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                if (error instanceof TimeoutError) {
                } else if (error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("video_id", String.valueOf(v_id));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                if (session.isLoggedIn()){
                    params.put("Authorization", authorizationString);
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * POSTs the current video_id with timeline_type "0". It always sends the Authorization header,
     * which is why it is reached only through recentHandler, started on logged-in paths only; the
     * reply is parsed but not otherwise used.
     */
    public void addTimeline() {
        String tag_string_req = "req_add_timeline";
        String url = AppConfig.URL_ADD_TIMELINE;
        final String authorizationString = "Token " + session.getDrfToken();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            //converting response to json object
                            JSONObject obj = new JSONObject(response);
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError) {
                } else if (error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // video_id is read when the request body is built, which happens after the 15
                // second delay.
                params.put("video", video_id);
                params.put("timeline_type", "0");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Authorization", authorizationString);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

    // Player height for a roughly 16:9 frame at the screen width
    private int getDisplayHeight(){
        // For example, a 1080 pixel wide screen gives 1080 / 1.77 = 610.17, truncated to 610.
        return  (int) (width/1.77);
    }

    @Override
    protected void onPause() {
        // Pauses without releasing the player, so returning to the activity can continue the same
        // media.
        player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the player, drops any pending recent log and unregisters the download receiver
        // registered in onResume.
        player.release();
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The first back press leaves fullscreen with the same steps as the fullscreen button;
        // only a back press outside fullscreen closes the activity.
        if (fullscreen) {
            fullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = getDisplayHeight();
            fullscreen = false;
        } else {
            super.onBackPressed();
        }
    }

    private void showMenuQuality() {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {

            int rendererType = mappedTrackInfo.getRendererType(0);
            boolean allowAdaptiveSelections = rendererType == C.TRACK_TYPE_VIDEO
                    || (rendererType == C.TRACK_TYPE_AUDIO
                    && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
            TrackSelectionDialogBuilder builder =
                    new TrackSelectionDialogBuilder(VideoActivity.this, "Video", trackSelector, 0);
            builder.setAllowAdaptiveSelections(allowAdaptiveSelections);
            builder.build().show();
        }

    }

    /**
     * Index -2..2 maps to 0.5, 0.75, 1.0, 1.25 and 1.5; index 0 passes null to restore ExoPlayer's
     * default parameters and shows "1", while other indexes show the float, so -2 reads "0.5" and
     * 1 reads "1.25".
     */
    public void setPlayBackSpeed(int speedIndex) {
        selected_speed = speedIndex;
        float playbackSpeed = 1.0f;
        switch (speedIndex) {
            case -2:
                playbackSpeed = 0.50f;
                break;
            case -1:
                playbackSpeed = 0.75f;
                break;
            case 0:
                playbackSpeed = 1.00f;
                break;
            case 1:
                playbackSpeed = 1.25f;
                break;
            case 2:
                playbackSpeed = 1.50f;
                break;
        }
        PlaybackParameters params = new PlaybackParameters(playbackSpeed);
        if(speedIndex == 0) {
            player.setPlaybackParameters(null);
            tvPlaybackSpeed.setText("1");
        }else {
            player.setPlaybackParameters(params);
            tvPlaybackSpeed.setText(playbackSpeed + "");
        }
    }

    /**
     * 1000 is the value meaning automatic: it clears every override and stores -1. Any other value
     * overrides renderer 0 with that track index of its first group, which needs mapped track info
     * to exist, and is remembered for the quality sheet.
     */
    public void setVideoQuality(int quality){
        if(quality == 1000){
            trackSelector.setParameters(trackSelector.buildUponParameters().clearSelectionOverrides());
            selected_quality = -1;
        }else{
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

            DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector
                    .SelectionOverride(0, quality);

            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .setSelectionOverride(
                            0, trackSelector.getCurrentMappedTrackInfo().getTrackGroups(0),
                            selectionOverride));
            Format format = mappedTrackInfo.getTrackGroups(0).get(0).getFormat(quality);
            int resolution = format.height;
            selected_quality = quality;
        }
    }

    /**
     * Formats a download's progress, so 5242880 of 10485760 bytes becomes "5.00Mb/10.00Mb".
     */
    public String getProgressDisplayLine(long currentBytes, long totalBytes) {

        return getBytesToMBString(currentBytes) + "/" + getBytesToMBString(totalBytes);
    }

    @SuppressLint("DefaultLocale")
    private String getBytesToMBString(long bytes) {
        // Divides by 1024 * 1024 and keeps two decimals; Locale.ENGLISH keeps the decimal
        // separator a dot on every device.
        return String.format(Locale.ENGLISH, "%.2fMb", bytes / (1024.00 * 1024.00));
    }

    /**
     * Uses the first app-specific external files directory when external storage is mounted and
     * falls back to the internal files directory otherwise, so the download folder moves if the
     * storage state differs between runs.
     */
    public String getRootDirPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File fileDir = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null)[0];
            return fileDir.getAbsolutePath();
        } else {
            return context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
    }

    private String getRandom() {
        final int[] ran = {0};
        Random random = new Random();
        ran[0] = random.nextInt(90000);
        return "";
    }

    /**
     * Expects an even number of hex characters; with an odd length the last step reads one
     * character past the end and throws.
     */
    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Button states: 0 (and any unknown value) plain download button; 1 and 2 pulsing download
     * button with progress shown; 3 still download button with progress shown; 4 delete button
     * instead of download, with progress hidden.
     */
    private void setupDownloadButton(int button){
        switch (button) {
            case 0:
            default:
                rlDownload.setVisibility(View.VISIBLE);
                rlDelete.setVisibility(View.GONE);
                animation.cancel();
                animation.reset();
                downloadStatus = 0;
                llDownload.setVisibility(View.GONE);
                break;
            case 1:
                rlDownload.setVisibility(View.VISIBLE);
                rlDelete.setVisibility(View.GONE);
                // Start animating the image
                rlDownload.startAnimation(animation);
                downloadStatus = 1;
                llDownload.setVisibility(View.VISIBLE);
                break;
            case 2:
                rlDownload.setVisibility(View.VISIBLE);
                rlDelete.setVisibility(View.GONE);
                // Start animating the image
                rlDownload.startAnimation(animation);
                downloadStatus = 1;
                llDownload.setVisibility(View.VISIBLE);
                break;
            case 3:
                rlDownload.setVisibility(View.VISIBLE);
                rlDelete.setVisibility(View.GONE);
                animation.cancel();
                animation.reset();
                downloadStatus = 3;
                llDownload.setVisibility(View.VISIBLE);
                break;
            case 4:
                rlDownload.setVisibility(View.GONE);
                rlDelete.setVisibility(View.VISIBLE);
                animation.cancel();
                animation.reset();
                downloadStatus = 2;
                llDownload.setVisibility(View.GONE);
                break;
        }
    }

    private void updateViews(Download download) {
        setProgressView(download.getStatus(), download.getProgress());
        tvEta.setText(Utils.getETAString(this, download.getEtaInMilliSeconds()));
    }

    private void setProgressView(Status status, int progress) {
        switch (status) {
            case DOWNLOADING:
            case COMPLETED:
                if (progress == -1) {
                    // Download progress is undetermined at the moment.
                    break;
                }
                String progressString = getResources().getString(R.string.percent_progress, progress);
                tvProgress.setText(progressString);
                break;
            default:
                break;
        }
    }

    private void setProgress(Status status) {
        switch (status) {
            case QUEUED: {
                rlDownload.setVisibility(View.VISIBLE);
                rlDelete.setVisibility(View.GONE);
                animation.cancel();
                animation.reset();
                break;
            }
            case ADDED: {
                rlDownload.setVisibility(View.VISIBLE);
                rlDelete.setVisibility(View.GONE);
                animation.cancel();
                animation.reset();
                break;
            }
            case DOWNLOADING: {
                rlDownload.startAnimation(animation);
                break;
            }
            case COMPLETED: {
                rlDownload.setVisibility(View.GONE);
                rlDelete.setVisibility(View.VISIBLE);
                animation.cancel();
                animation.reset();
                break;
            }
            default: {
                rlDownload.setVisibility(View.VISIBLE);
                rlDelete.setVisibility(View.GONE);
                animation.cancel();
                animation.reset();
                break;
            }
        }
    }


    private void manageDownload(Status status) {
        switch (status) {
            case DOWNLOADING: {
                break;
            }
            case FAILED: {
                break;
            }
            case PAUSED: {
                break;
            }
            case COMPLETED: {
                break;
            }
            case CANCELLED: {
                break;
            }
            case REMOVED: {
                break;
            }
            case DELETED: {
                break;
            }
            default: {
                break;
            }
        }
    }

    private void createNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "vid_download");
        builder.setContentTitle("Picture Download")
                .setContentText("Download in progress")
                .setSmallIcon(R.drawable.ic_account)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setProgress(100, 0, false);
        notificationManager.notify(1324, builder.build());
    }

    /**
     * Both subscription_type branches give the same result: premium content is shown exactly when
     * subscription is true and expired is false.
     */
    private void triggerSubLayout() {
        if(subscription){

                if (subscription_type == 0){
                    if (expired){
                        premium_content_show = false;
                    }else{
                        premium_content_show = true;
                    }
                }else{
                    if (expired){
                        premium_content_show = false;
                    }else{
                        premium_content_show = true;
                    }
                }

        }else{
            premium_content_show = false;
        }
    }

    /**
     * Reacts to the download broadcast only when its download_id matches the playing lesson's;
     * downloads of other lessons are picked up later, when their rows are chosen and isDownloaded
     * finds the file.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.calravel.smartup.integer")) {
                int download_id = intent.getIntExtra("download_id", -1);
                // The id compared here is the one permissionCheck set on the same Topic object, or
                // whatever the topic carried when it arrived in the intent.
                if (download_id != -1 && lessons_loaded &&  topics.get(position).getDownload_id() == download_id){
                    setupDownloadButton(4);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume with the filter built in onCreate; onDestroy unregisters it.
        registerReceiver(mReceiver, mIntentFilter);
    }

    private boolean isServiceRunningInForeground(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Once every requested permission is granted: toasts when the file already exists, otherwise
     * saves the download row (status 0 until DownloadService finishes) and starts the download.
     */
    private void permissionCheck(String key, String iv){
        Dexter.withContext(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // When not every permission is granted, nothing happens and no message is
                        // shown.
                        if (report.areAllPermissionsGranted()) {
                            boolean already_downloaded = isDownloaded();
                            if(already_downloaded) {
                                Toast.makeText(VideoActivity.this, "Video already downloaded, Long press to delete", Toast.LENGTH_SHORT).show();
                            } else {
                                // The download id is the Fetch request id of this URL and file,
                                // which the completion broadcast carries back to the receiver.
                                Topic topic = topics.get(position);
                                // Stores the file name on the topic so the database row, and
                                // getLocalVideo through it, can find the file later.
                                topic.setVideo_file(down_file_name);
                                topic.setDownload_id(new com.tonyodev.fetch2.Request(down_url, dirPath + "/" + down_file_name).getId());
                                databaseHelper.insertDownload(student_id, key, iv, topic);
                                Intent intent = new Intent(VideoActivity.this, DownloadService.class);
                                intent.putExtra("url", down_url);
                                intent.putExtra("file", down_file_name);
                                // The service is given only the URL and file name; the key and IV
                                // stay in the database row written just above.
                                startService(intent);
                                // Switches the button to the pulsing download state until the
                                // completion broadcast reaches mReceiver.
                                setupDownloadButton(1);
                            }

                        }
                    }
                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {}
                }).check();

    }

    /**
     * Checks only whether dirPath/down_file_name exists, so down_file_name must already describe
     * the current lesson; any exception from the check counts as not downloaded.
     */
    private boolean isDownloaded(){
        File file = new File(dirPath+"/"+down_file_name);
        boolean already_downloaded;
        try {
            already_downloaded = file.exists();
        }catch (Exception e){
            already_downloaded = false;
        }
        return already_downloaded;
    }

    private void generateNotification(Context context, String status) {

    }
}
