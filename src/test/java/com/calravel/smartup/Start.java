/*
 * Launches the app inside Robolectric the way a device would, so the screen a user first lands on
 * can be seen. It resolves the package's launcher intent and builds that activity. If the launcher
 * started another activity, it builds that one too. Each built activity gets two seconds of
 * main-looper time so that replies from BackendServer can arrive before anything is read. The
 * final window's shown texts are then printed depth-first, and its decor view is drawn into a
 * bitmap and saved as a PNG.
 */
package com.calravel.smartup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as its host: the backend stand-in on loopback, the launcher
 * activity (and the screen it hands on to) started, the texts on screen printed and a screenshot
 * saved to target/start.png. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Must come first, so that TestSupport's static setup points the app at the local server
        // before any app class reads its configuration.
        TestSupport.init();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = show(launch);
        // Only one hop is followed: if the second activity starts a third, that one is neither
        // built nor shown.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null)
            activity = show(next);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // The decor view must already be measured and laid out. A zero width or height makes
        // createBitmap throw, and NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist under the working directory, and it
        // overwrites the file on each run.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static Activity show(Intent intent) throws Exception {
        // The class is taken from the intent's component, so the intent must be explicit. setup()
        // runs create, start, resume and visible before the activity is returned.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // A fixed settle time rather than a condition: waitFor keeps idling the main looper until
        // two seconds of wall time have passed, letting pending requests deliver.
        long settle = System.currentTimeMillis() + 2000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > settle);
        return activity;
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
