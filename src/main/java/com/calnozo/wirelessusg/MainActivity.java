package com.calnozo.wirelessusg;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.calnozo.wirelessusg.usview.BaseViewer;
import com.calnozo.wirelessusg.usview.ClockViewer;
import com.calnozo.wirelessusg.usview.UltrasoundViewer;

import app.common.DicomPayload;
import app.dsc.BModeData;
import app.dsc.ImageMetadata;
import app.dsc.RenderCache;
import measure.MeasureManager;

/**
 * The start: shows the clock while no probe is connected and the B-mode viewer once one is, and
 * hands the probe's frames to the viewer shown.
 */
public class MainActivity extends Activity {
    public static MainActivity instance;
    // Prefix of the names of saved images
    public static String selectedName = "";
    static DicomPayload currentSession;

    // Holds the viewer's root view; its width tells the left half of the screen from the right
    public View contentView;
    ClockViewer clockViewer;
    UltrasoundViewer ultrasoundViewer;
    BaseViewer viewer;
    // The pane touched last: true for the left half (8196), false for the right (8197)
    boolean leftActive = true;

    // Messages from the viewers
    Handler commandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 8196 || msg.what == 8197) {
                leftActive = msg.what == 8196;
            }
        }
    };

    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The last frame received. */
    public static DicomPayload getCurrentSession() {
        return currentSession;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        contentView = new FrameLayout(this);
        setContentView(contentView);

        clockViewer = ClockViewer.create(this);
        clockViewer.onAttachActivity(this);
        clockViewer.setCommandHandler(commandHandler);
        ultrasoundViewer = UltrasoundViewer.getInstance(this, false, true);
        ultrasoundViewer.onAttachActivity(this);
        ultrasoundViewer.setCommandHandler(commandHandler);
        ultrasoundViewer.onMarksReset(new MeasureManager());
        show(clockViewer);
    }

    void show(BaseViewer next) {
        if (viewer == next) return;
        viewer = next;
        ((FrameLayout) contentView).removeAllViews();
        ((FrameLayout) contentView).addView(next.rootView);
    }

    void onConnected(boolean connected) {
        show(connected ? ultrasoundViewer : clockViewer);
    }

    void onFrame(ImageMetadata metadata) {
        currentSession = new DicomPayload(metadata);
        BModeData b = (BModeData) metadata.tags.get("b_data");
        if (b != null) {
            BaseViewer.renderer = RenderCache.getInstance().render(b);
        }
        viewer.onFrameUpdate(currentSession);
    }
}
