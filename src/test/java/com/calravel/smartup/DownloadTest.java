/*
 * Drives real activities and services under Robolectric: a subject screen is opened after signing
 * in, a featured lesson's start intent is captured and turned into a VideoActivity, and the
 * service start that the download button requests is captured and run by hand with buildService.
 * Results are then checked through the download rows for the signed-in student, the file under the
 * app's .video folder, the player's media URI and the notification manager. Network-backed steps
 * finish asynchronously, so the tests poll with TestSupport.waitFor instead of assuming an order.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.helper.BackgroundNotificationService;
import com.calravel.smartup.helper.DatabaseHelper;
import com.calravel.smartup.helper.DownloadService;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.model.Topic;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/**
 * A lesson downloaded from VideoActivity through DownloadService, listed in DownloadsActivity,
 * played from its decrypted file in SingleVideoActivity and deleted; two downloads in a row; the
 * download-style progress notification of BackgroundNotificationService.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The player is read back from the PlayerView and cast to SimpleExoPlayer to reach its current
     * media item.
     */
    private static SimpleExoPlayer player(AppCompatActivity activity) {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Signs in with the storage permissions granted and opens subject 11. */
    private SubjectActivity subject(String phone, String freePlan) throws Exception {
        // This class has no @Before, so the shared test state is reset here, before every sign-in.
        TestSupport.init();
        // Granted on the shadow application so the download's permission check succeeds without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String token = TestSupport.signIn(phone);
        // Enrols in the given plan through the free-subscription endpoint only when one is passed;
        // the first test downloads without one.
        if (freePlan != null)
            TestSupport.post("/api/v1/subscription/free/", token, "sub_id", freePlan);
        return Robolectric.buildActivity(SubjectActivity.class, new Intent().putExtra("subject_id", "11")).setup().get();
    }

    /** Taps the subject's featured lesson at this index; returns the start of its VideoActivity. */
    static Intent lesson(SubjectActivity subject, int index) throws Exception {
        RecyclerView featured = subject.findViewById(R.id.rvFeatured);
        // The featured list fills asynchronously, so the test waits until a row exists at the
        // index before tapping it.
        TestSupport.waitFor(() -> featured.getChildCount() > index);
        featured.getChildAt(index).findViewById(R.id.llHolder).performClick();
        // Robolectric records the start without launching it; the caller builds VideoActivity from
        // the returned intent.
        return shadowOf(subject).getNextStartedActivity();
    }

    /** Taps the download button; returns the service start it asks the system for. */
    private Intent download(VideoActivity video) throws Exception {
        video.findViewById(R.id.rlDownload).performClick();
        // Robolectric only records the start; peek leaves it in place while polling, and
        // getNextStartedService then hands it back for the caller to run.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void downloadedLessonIsListedPlayedFromItsFileAndDeleted() throws Exception {
        Intent lesson = lesson(subject("919811000021", null), 0);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, lesson).setup().get();

        // With the storage permissions granted, Dexter answers at once; the system's part is to
        // run the started service.
        DownloadService service = Robolectric.buildService(DownloadService.class, download(video)).create()
                .startCommand(0, 1).get();
        // The delete button showing is the screen's sign that the download has finished.
        TestSupport.waitFor(() -> video.findViewById(R.id.rlDelete).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, video.findViewById(R.id.rlDownload).getVisibility());
        // Done, the service ends itself and leaves a notice that the user can dismiss.
        assertTrue(shadowOf(service).isStoppedBySelf());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals(0, shadowOf(notifications).getNotification(3).flags & Notification.FLAG_ONGOING_EVENT);

        // Rows are looked up by the signed-in student's id, so downloads are filed per student.
        List<Topic> rows = new DatabaseHelper(app).getDownloads(new SessionManager(app).getStudentId());
        assertEquals(1, rows.size());
        Topic row = rows.get(0);
        assertEquals("v1001rf1f.mp4", row.getVideo_file());
        // The file is expected in the root directory's .video folder; later steps compare player
        // URIs and existence against this path.
        File file = new File(video.getRootDirPath(app) + "/.video/" + row.getVideo_file());

        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        RecyclerView list = downloads.findViewById(R.id.rvDownloads);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        // Tapping the single row records a start of SingleVideoActivity, which the test then
        // builds from that intent.
        list.getChildAt(0).findViewById(R.id.llItemView).performClick();
        SingleVideoActivity single = Robolectric.buildActivity(SingleVideoActivity.class,
                shadowOf(downloads).getNextStartedActivity()).setup().get();
        // The player must point at the local file path.
        assertEquals(file.getPath(), player(single).getCurrentMediaItem().playbackProperties.uri.getPath());
        // The decrypted file is the lesson's video.
        TestSupport.waitForTracks(player(single));

        // Opened again, the lesson plays from the file and offers to delete it.
        VideoActivity again = Robolectric.buildActivity(VideoActivity.class, lesson).setup().get();
        // A fresh VideoActivity for the same lesson must detect the download and play the local
        // file.
        assertEquals(file.getPath(), player(again).getCurrentMediaItem().playbackProperties.uri.getPath());
        assertEquals(View.VISIBLE, again.findViewById(R.id.rlDelete).getVisibility());
        // Deletion needs a long press, then the dialog's positive button; idling runs the posted
        // work before the file and buttons are checked.
        again.findViewById(R.id.rlDelete).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, again.findViewById(R.id.rlDownload).getVisibility());
        // A newly built DownloadsActivity reads the emptied table and shows its empty state.
        downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.llNoDownloads).getVisibility());
    }

    @Test
    public void notificationServiceStartsAtOnceAndStepsItsProgress() throws Exception {
        long start = System.currentTimeMillis();
        ServiceController<BackgroundNotificationService> service =
                Robolectric.buildService(BackgroundNotificationService.class).create();
        // Creation must return within five seconds, so onCreate must not block; progress is
        // expected to arrive later on notification 0.
        assertTrue(System.currentTimeMillis() - start < 5000);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Polls until the notification under id 0 shows "Downloaded: 1%", that is, until the first
        // progress step has been posted.
        TestSupport.waitFor(() -> "Downloaded: 1%".equals(String.valueOf(
                shadowOf(shadowOf(notifications).getNotification(0)).getContentText())));
        service.destroy();
    }

    @Test
    public void twoLessonsDownloadedOneAfterTheOtherAreBothListed() throws Exception {
        // Signed in with a plan, unlike the first test, before two lessons are opened from the
        // same subject screen.
        SubjectActivity subject = subject("919811000022", "101");
        Intent first = download(Robolectric.buildActivity(VideoActivity.class, lesson(subject, 0)).setup().get());
        // Both service starts are captured before either download runs.
        Intent second = download(Robolectric.buildActivity(VideoActivity.class, lesson(subject, 1)).setup().get());

        // The system hands both starts to the one service before the first download reports its end.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Start ids 1 and 2 reach one instance with no wait between them, so the second request
        // must survive while the first is still in progress.
        service.onStartCommand(first, 0, 1);
        service.onStartCommand(second, 0, 2);
        DatabaseHelper databaseHelper = new DatabaseHelper(app);
        String studentId = new SessionManager(app).getStudentId();
        // Both rows must reach the database for this student before the list is checked to show
        // them both.
        TestSupport.waitFor(() -> databaseHelper.getDownloads(studentId).size() == 2);
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        RecyclerView list = downloads.findViewById(R.id.rvDownloads);
        TestSupport.waitFor(() -> list.getChildCount() == 2);
    }
}
