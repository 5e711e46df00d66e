/*
 * Clicks buttons and idles the main looper, sends touches straight to the mark view, and catches
 * drawn labels with a canvas that records text instead of painting it. Because the renderer's
 * scale is set before the activity is built, pixel distances turn into exact lengths. Touches
 * allow for the mark view placing a point above and left of the finger. Each test builds its
 * activity in setUp and destroys it in tearDown.
 */
package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnozo.wirelessusg.usview.BaseViewer;
import com.calnozo.wirelessusg.usview.USBiopsyView;
import com.mimero.measurekit.MeasureMark;
import com.mimero.measurekit.USMarkView;

import java.util.ArrayList;
import java.util.List;

import app.device.DeviceManager;
import app.dsc.FixedScaleEffect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The measurement jobs of the B-mode screen, driven through MainActivity by clicks and touches on
 * a frame of 0.2 mm per pixel.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureScreenTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    USMarkView markView;
    /**
     * Distance in pixels between the finger and the point a touch places, set in setUp.
     */
    float offset;

    @Before
    public void setUp() {
        BaseViewer.renderer = new FixedScaleEffect(0.2f);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        DeviceManager.getInstance(null).notifyConnectionState(true);
        shadowOf(Looper.getMainLooper()).idle();
        markView = activity.findViewById(R.id.mark_view);
        // Points are placed 0.7 of 10 mm above and left of the finger.
        offset = 0.7f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Clicks the view and idles the main looper, so what the click posts is done before the next
     * step.
     */
    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int action, float x, float y) {
        // Down time and event time are both now; x and y are in the mark view's own coordinates.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        markView.dispatchTouchEvent(e);
    }

    /**
     * Draws the mark view into a scratch bitmap and returns, in order, the label strings it drew.
     */
    List<String> drawnTexts() {
        List<String> texts = new ArrayList<>();
        markView.draw(new Canvas(Bitmap.createBitmap(markView.getWidth(), markView.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void distanceIsDraggedNudgedAndDeleted() {
        click(R.id.tool_length);
        drawnTexts();
        // The default segment's right end, dragged 30 px right and 40 px down of its left end.
        float y = markView.getHeight() * 3 / 8f;
        float left = markView.getWidth() * 3 / 8f, right = markView.getWidth() * 5 / 8f;
        touch(MotionEvent.ACTION_DOWN, right, y);
        // Aiming offset down and right of the target puts the end 30 x 40 px from the left end: 50
        // px, times 0.2, is 10.0 mm.
        touch(MotionEvent.ACTION_MOVE, left + 30 + offset, y + 40 + offset);
        touch(MotionEvent.ACTION_UP, left + 30 + offset, y + 40 + offset);
        assertTrue(drawnTexts().toString(), drawnTexts().contains("Length: 10.0mm"));

        // Right arrow: 2 px more, 32 x 40 px.
        click(R.id.mark_right);
        // sqrt(32² + 40²) ≈ 51.2 px, and times 0.2 that is 10.24, shown as 10.2 mm.
        assertTrue(drawnTexts().toString(), drawnTexts().contains("Length: 10.2mm"));

        click(R.id.mark_clear);
        // No marks of type 1 remain, and nothing is labelled.
        assertEquals(0, markView.manager.countByType(1));
        assertTrue(drawnTexts().isEmpty());
    }

    @Test
    public void aNoteIsPlacedByTapWrittenAndLaterMarksStillCome() {
        click(R.id.tool_note);
        click(R.id.tool_length);
        // Ignored while the note waits for its place.
        assertEquals(0, markView.manager.countByType(1));
        touch(MotionEvent.ACTION_DOWN, 20, 200);
        // The tap places the note: it stops waiting for a place, and its text is now being edited.
        assertNull(markView.pendingArea);
        assertNotNull(markView.editingArea);
        // A tap on blank ends the typing: the note shows its text.
        ((EditText) activity.findViewById(R.id.note_edit)).setText("cyst");
        touch(MotionEvent.ACTION_DOWN, 20, 400);
        assertNull(markView.editingArea);
        assertTrue(drawnTexts().contains("cyst"));
        // Clear while a second note is written removes it: it is no longer the one being written.
        click(R.id.tool_note);
        touch(MotionEvent.ACTION_DOWN, 20, 300);
        assertNotNull(markView.editingArea);
        click(R.id.mark_clear);
        assertNull(markView.editingArea);

        // The B-mode screen draws no trace: the Trace tool hands it none.
        click(R.id.tool_trace);
        assertEquals(0, markView.manager.countByType(1));
        // Five clicks make only four marks: the fifth is refused with the limit toast.
        for (int i = 0; i < 5; i++) {
            click(R.id.tool_length);
        }
        assertEquals(4, markView.manager.countByType(1));
        assertEquals(activity.getString(R.string.measure_limit_reached), ShadowToast.getTextOfLatestToast());
        click(R.id.tool_clear);
        // tool_clear empties type 0 as well.
        assertEquals(0, markView.manager.countByType(0));
    }

    @Test
    public void aNewNeedleReplacesTheOldOne() {
        click(R.id.tool_needle);
        touch(MotionEvent.ACTION_DOWN, 60, 200);
        touch(MotionEvent.ACTION_MOVE, 90, 240);
        touch(MotionEvent.ACTION_UP, 120, 280);
        // Down, move and up each add a point, so the needle has three points and is complete, with
        // no mark left active.
        MeasureMark first = markView.manager.getNeedleMark();
        assertEquals(3, first.getPoints().size());
        assertTrue(first.isComplete());
        assertNull(markView.activeMark);

        click(R.id.tool_needle);
        // Still one type 1 mark, but a new object.
        assertEquals(1, markView.manager.countByType(1));
        assertNotSame(first, markView.manager.getNeedleMark());
    }

    @Test
    public void biopsyGuideMovesWithThePanelButtons() {
        // A fresh guide, so the readouts start from its defaults whatever earlier tests left.
        USBiopsyView.angleGuide = new USBiopsyView.AngleGuide();
        click(R.id.tool_biopsy_angle);
        TextView distance = activity.findViewById(R.id.biopsy_distance);
        TextView angle = activity.findViewById(R.id.biopsy_angle);
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertEquals("Distance\uff1a30.0mm", distance.getText().toString());
        click(R.id.panel_up);
        click(R.id.panel_right);
        // Up and right together took the distance from 30.0 to 29.0 mm and the angle to 46.0°.
        assertEquals("Distance\uff1a29.0mm", distance.getText().toString());
        assertTrue(angle.getText().toString(), angle.getText().toString().endsWith("46.0\u00b0"));
        // Left, tapped through the window: no tool row covers it, the guide stays and turns back.
        Start.tap(activity.findViewById(R.id.panel_left));
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertTrue(angle.getText().toString(), angle.getText().toString().endsWith("45.0\u00b0"));
    }
}
