package com.mimero.measurekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import measure.MeasureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeasureKitTest {
    USMarkView view;
    MeasureManager manager;
    List<String> texts = new ArrayList<>();

    @Before
    public void setUp() {
        view = new USMarkView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 800, 600);
        ShapeGroup.setDefaultRect(new MeasureMark.Bounds(620, 100, 180, 70));
        manager = new MeasureManager();
        view.setManager(manager);
    }

    // Draws the view as the screen does and keeps the texts it writes.
    void draw() {
        texts.clear();
        view.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
    }

    LengthMeasure addLength() {
        LengthMeasure mark = new LengthMeasure();
        manager.deselectAll();
        manager.addMeasure(mark);
        mark.setScale(0.2f);
        mark.setBitmaps(USMarkView.getMarkBitmap(mark.getIconType(), false), USMarkView.getMarkBitmap(mark.getIconType(), true));
        return mark;
    }

    @Test
    public void lengthMarkDraggedByItsHandleShowsItsLength() {
        LengthMeasure mark = addLength();
        draw();
        // The default segment: a quarter of the width, 200 px at 0.2 mm/px.
        assertTrue(texts.toString(), texts.contains("Length: 40.0mm"));

        manager.deselectAll();
        assertSame(mark, manager.hitTest(new PointF(502, 224)));
        MeasureMark.Handle handle = mark.getActiveHandle();
        handle.x = 330;
        handle.y = 265;
        draw();
        // From (300, 225) to (330, 265): 50 px.
        assertTrue(texts.toString(), texts.contains("Length: 10.0mm"));
    }

    @Test
    public void hitTestTakesHandlesThenTheLabelAndDeselectAllDropsTheHandle() {
        LengthMeasure first = addLength();
        LengthMeasure second = addLength();
        draw();
        // The labels stack under the default rectangle, one slot each.
        assertEquals(100, first.getBounds().y, 0.01f);
        assertEquals(170, second.getBounds().y, 0.01f);
        assertSame(second, manager.hitTest(new PointF(700, 200)));
        assertTrue(second.isHighlighted());
        assertNull(second.getActiveHandle());

        assertSame(first, manager.hitTest(new PointF(300, 225)));
        assertTrue(first.isActive());
        manager.deselectAll();
        assertFalse(first.isActive());
        assertNull(manager.hitTest(new PointF(50, 550)));
    }

    @Test
    public void notesAreHitBeforeMeasuresOnceTheyArePlaced() {
        LengthMeasure length = addLength();
        draw();
        AreaMark note = new AreaMark();
        manager.addMeasure(note);
        note.startPlacing();
        assertFalse(note.isComplete());
        assertSame(length, manager.hitTest(new PointF(300, 225)));

        note.setTextBounds(new MeasureMark.Bounds(280, 200, 100, 50));
        note.setText("liver");
        draw();
        assertTrue(texts.contains("liver"));
        assertSame(note, manager.hitTest(new PointF(300, 225)));
        assertEquals(1, manager.countByType(2));
        manager.removeMeasure(note);
        assertSame(length, manager.hitTest(new PointF(300, 225)));
    }

    @Test
    public void singletonKindsSetTheirFlagAndAreFound() {
        NeedleMark needle = new NeedleMark();
        TraceMark trace = new TraceMark();
        manager.addMeasure(addLength());
        manager.addMeasure(needle);
        manager.addMeasure(trace);
        assertTrue(manager.editable);
        assertTrue(manager.trace);
        assertSame(needle, manager.getNeedleMark());
        assertSame(trace, manager.findFirstTrace());
        assertNull(manager.findFirstVolume());

        trace.addPoint(new PointF(10, 10));
        trace.addPoint(new PointF(40, 50));
        assertFalse(trace.isComplete());
        trace.finish();
        assertTrue(trace.isComplete());
        manager.removeMeasure(needle);
        assertNull(manager.getNeedleMark());
    }

    @Test
    public void draggingTheVesselLineReportsItsNewAngle() {
        NeedleMark needle = new NeedleMark();
        manager.addMeasure(needle);
        float[] reported = {Float.NaN};
        needle.setAngleListener(angle -> reported[0] = angle);
        needle.vesselStart = new MeasureMark.Handle(100, 100, 0);
        needle.vesselEnd = new MeasureMark.Handle(200, 100, 0);
        draw();
        assertTrue(Float.isNaN(reported[0]));

        assertSame(needle, manager.hitTest(new PointF(201, 101)));
        needle.getActiveHandle().y = 200;
        draw();
        assertEquals(-45.0f, reported[0], 0.01f);
    }
}
