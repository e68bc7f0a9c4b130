package com.calravel.smartup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.helper.DatabaseHelper;
import com.calravel.smartup.helper.DownloadService;
import com.calravel.smartup.helper.EncryptedFileDataSourceFactory;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.model.Topic;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import backend.BackendServer;

/**
 * A lesson downloaded from VideoActivity through DownloadService, decrypted back to the
 * stand-in's bytes, listed in DownloadsActivity, played from SingleVideoActivity and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static SimpleExoPlayer player(AppCompatActivity activity) {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    @Test
    public void downloadedLessonIsDecryptedListedPlayedAndDeleted() throws Exception {
        TestSupport.init();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.signIn("919811000021");
        SubjectActivity subject = Robolectric.buildActivity(SubjectActivity.class,
                new Intent().putExtra("subject_id", "11")).setup().get();
        RecyclerView featured = subject.findViewById(R.id.rvFeatured);
        TestSupport.waitFor(() -> featured.getChildCount() > 0);
        featured.getChildAt(0).findViewById(R.id.llHolder).performClick();
        Intent lesson = shadowOf(subject).getNextStartedActivity();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, lesson).setup().get();

        // With the storage permissions granted, Dexter answers at once; the system's part is to
        // run the started service.
        video.findViewById(R.id.rlDownload).performClick();
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        TestSupport.waitFor(() -> video.findViewById(R.id.rlDelete).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, video.findViewById(R.id.rlDownload).getVisibility());

        List<Topic> rows = new DatabaseHelper(app).getDownloads(new SessionManager(app).getStudentId());
        assertEquals(1, rows.size());
        Topic row = rows.get(0);
        assertEquals("v1001rf1f.mp4", row.getVideo_file());
        File file = new File(video.getRootDirPath(app) + "/.video/" + row.getVideo_file());
        byte[] plain = BackendServer.plainVideo("1001");
        for (int offset : new int[]{0, 12345}) {
            DataSource source = new EncryptedFileDataSourceFactory(Cipher.getInstance(VideoActivity.AES_TRANSFORMATION),
                    new SecretKeySpec(video.hexStringToByteArray(row.getSecret_key()), VideoActivity.AES_ALGORITHM),
                    new IvParameterSpec(video.hexStringToByteArray(row.getInit_vector())), null).createDataSource();
            source.open(new DataSpec(Uri.parse(file.getPath()), offset, C.LENGTH_UNSET));
            assertArrayEquals(Arrays.copyOfRange(plain, offset, plain.length), Util.readToEnd(source));
            source.close();
        }

        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        RecyclerView list = downloads.findViewById(R.id.rvDownloads);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.llItemView).performClick();
        SingleVideoActivity single = Robolectric.buildActivity(SingleVideoActivity.class,
                shadowOf(downloads).getNextStartedActivity()).setup().get();
        assertEquals(file.getPath(), player(single).getCurrentMediaItem().playbackProperties.uri.getPath());

        // Opened again, the lesson plays from the file and offers to delete it.
        VideoActivity again = Robolectric.buildActivity(VideoActivity.class, lesson).setup().get();
        assertEquals(file.getPath(), player(again).getCurrentMediaItem().playbackProperties.uri.getPath());
        assertEquals(View.VISIBLE, again.findViewById(R.id.rlDelete).getVisibility());
        again.findViewById(R.id.rlDelete).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, again.findViewById(R.id.rlDownload).getVisibility());
        downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.llNoDownloads).getVisibility());
    }
}
