package com.calnozo.wirelessusg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.common.ViewIds;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README "Start"): runs MainActivity under Robolectric and writes what the
 * screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives delayed work posted at startup 2 s of looper time before the screen is captured.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        writeScreen(controller.get().getWindow().getDecorView(), new File("target/screen.png"));
        controller.destroy();
    }

    static void writeScreen(View view, File file) throws Exception {
        // The decor view must be laid out. A size of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }

    /** A finger's tap on the middle of the view, through the window: a view that covers it takes the tap. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle of the view in window coordinates. Sending it to the root lets whichever view
        // is on top there take it.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With a probe live on the B-mode screen: a touch on B/M, and the M-mode screen shows the waterfall of
     * the probe's frames (written to the file); a touch again, and the B-mode screen returns.
     */
    static void switchToMAndBack(MainActivity activity, File file) throws Exception {
        tap(activity.findViewById(R.id.tool_scan_mode));
        View strip = activity.mModeViewer.rootView.findViewById(ViewIds.motionView);
        // the newest M-line is the strip's rightmost column
        long newest = 0;
        // Waits up to 100 * 50 ms. newest stays 0 until the M-mode screen is shown and laid out
        // and its right column has some red.
        for (int i = 0; i < 100 && newest == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.viewer == activity.mModeViewer && strip.getWidth() > 0) {
                Bitmap shown = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
                strip.draw(new Canvas(shown));
                for (int y = 0; y < shown.getHeight(); y++) {
                    newest += Color.red(shown.getPixel(shown.getWidth() - 1, y));
                }
            }
        }
        // One more second of frames before the screen is written.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        writeScreen(activity.getWindow().getDecorView(), file);
        // Checked only after writing, so the file exists even when the check fails.
        assertNotEquals(0, newest);
        tap(activity.findViewById(R.id.tool_scan_mode));
        // Waits up to 5 s for the B-mode screen to return.
        for (int i = 0; i < 100 && activity.viewer != activity.ultrasoundViewer; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(activity.ultrasoundViewer, activity.viewer);
    }
}
