package com.calnozo.wirelessusg;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calnozo.wirelessusg.usview.BaseViewer;
import com.calnozo.wirelessusg.usview.ClockViewer;
import com.calnozo.wirelessusg.usview.MeasureViewer;
import com.calnozo.wirelessusg.usview.UltrasoundViewer;
import com.calnozo.wirelessusg.usview.UsViewer;
import com.calnozo.wirelessusg.usview.ViewerFragment;
import com.calnozo.wirelessusg.usview.ViewerLayer;
import com.calnozo.wirelessusg.usview.ViewerPanel;
import com.calnozo.wirelessusg.usview.ViewerPanel2;
import com.mimero.measurekit.ArcMark;
import com.mimero.measurekit.AreaMark;
import com.mimero.measurekit.LengthMeasure;
import com.mimero.measurekit.NeedleMark;
import com.mimero.measurekit.ScaleMark;
import com.mimero.measurekit.TraceMark;

import app.common.DicomPayload;
import app.common.FrameHolder;
import app.core.AudioPlayer;
import app.core.JitterBuffer;
import app.device.DeviceEventHandler;
import app.device.DeviceManager;
import app.device.ScanBase;
import app.device.ScanConfig;
import app.dsc.BModeData;
import app.dsc.ColorData;
import app.dsc.FilterSettings;
import app.dsc.FrameFactory;
import app.dsc.ImageMetadata;
import app.dsc.RenderCache;
import app.dsc.RenderState;
import app.dsc.WaterfallFrame;
import measure.MeasureManager;

/**
 * The start: shows the clock while no probe is connected and the B-mode viewer once one is, and
 * hands the probe's frames to the viewer shown.
 */
public class MainActivity extends Activity {
    public static MainActivity instance;
    // Prefix of the names of saved images
    public static String selectedName = "";
    /**
     * Replaced on every frame; null before the first one arrives.
     */
    static DicomPayload currentSession;

    // Holds the viewer's root view; its width tells the left half of the screen from the right
    public View contentView;
    ClockViewer clockViewer;
    UltrasoundViewer ultrasoundViewer;
    BaseViewer viewer;
    View markTools;
    // The screens of the other scan modes: B with its extra settings, colour/power, PW, colour + PW, M-mode
    BaseViewer bModeViewer, colorViewer, pwViewer, duplexViewer, mModeViewer;
    // The probe's running state (8003): true live, false frozen; a session starts frozen
    boolean live;
    DeviceEventHandler deviceHandler = new DeviceEventHandler() {
        @Override
        public void onConfig(ScanConfig scanConfig) {
            // A profile means a probe is there, so the B-mode viewer is shown; without one the
            // clock is shown.
            show(scanConfig != null ? ultrasoundViewer : clockViewer);
        }

        @Override
        public void onConnectionState(boolean connected) {
            // A dropped link always returns to the clock.
            show(connected ? ultrasoundViewer : clockViewer);
        }

        @Override
        public void onResult(ImageMetadata metadata) {
            FilterSettings pw = (FilterSettings) metadata.tags.get("pw_data");
            boolean color = metadata.tags.containsKey("color_data");
            BModeData b = (BModeData) metadata.tags.get("b_data");
            // The order matters: M-mode first, then PW (duplex when there is colour too), then
            // colour or power, then B with dynamic range. Every frame must carry b_data, because
            // it is read without a check.
            show(metadata instanceof WaterfallFrame ? mModeViewer : pw != null ? (color ? duplexViewer : pwViewer)
                    : color || metadata.tags.containsKey("power_data") ? colorViewer
                    : b.hasDynamicRange ? bModeViewer : ultrasoundViewer);
            // The B image is rendered first; a colour or power box below then replaces the
            // renderer with the combined frame.
            BaseViewer.renderer = RenderCache.getInstance().render(b);
            // the colour or power box is converted with the B image: ROI lines and samples, steer
            ColorData c = (ColorData) metadata.tags.get("color_data");
            RenderState p = (RenderState) metadata.tags.get("power_data");
            // The processed copy is used where there is one; otherwise the raw bytes are.
            byte[] image = b.auxData != null ? b.auxData : b.rawData;
            // Colour wins when a frame carries both colour and power.
            if (c != null)
                BaseViewer.renderer = RenderCache.getInstance().updateDisplay(FrameFactory.createExtendedFrame(c.auxData,
                        c.steer, c.zoneLeft, c.zoneRight, c.zoneTop, c.zoneBottom, image, 0, image.length));
            else if (p != null)
                BaseViewer.renderer = RenderCache.getInstance().updateDisplay(FrameFactory.createCompactFrame(p.outputBuffer,
                        p.steer, p.inputWidth, p.inputHeight, p.outputWidth, p.outputHeight, image, 0, image.length));
            // the screens' drags move the frame's box and gate (lines, samples) from where they are drawn
            if (c != null)
                AppSettings.setColorBox(c.zoneLeft, c.zoneRight, c.zoneTop, c.zoneBottom);
            else if (p != null)
                AppSettings.setColorBox(p.inputWidth, p.inputHeight, p.outputWidth, p.outputHeight);
            if (pw != null)
                AppSettings.setGatePosition(pw.gateLine, pw.gateTop);
            // Duplex frames are wrapped in FrameHolder; the others go as they are.
            currentSession = new DicomPayload(pw != null && color ? new FrameHolder(metadata) : metadata);
            if (pw != null)
                currentSession.payloadBytes = JitterBuffer.getInstance().fillFromChunks(pw.outputData);
            // Called after the box and gate are stored, so the screen's drags start from this
            // frame's positions.
            viewer.onFrameUpdate(currentSession);
            // The Doppler sound of a PW frame
            AudioPlayer.getInstance().playPacket(metadata);
        }

        @Override
        public void onToggle(boolean enabled) {
            // live outlasts viewer switches, and show() hands it to the next screen.
            live = enabled;
            viewer.onModeChanged(live ? 1 : 0);
            // The same rule as in show(): sound plays only while live on a PW screen.
            AudioPlayer.getInstance().setEnabled(live && (viewer == pwViewer || viewer == duplexViewer));
        }
    };
    // The pane touched last: true for the left half (8196), false for the right (8197)
    boolean leftActive = true;

    // Messages from the viewers
    Handler commandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Other messages are ignored here.
            if (msg.what == 8196 || msg.what == 8197) {
                leftActive = msg.what == 8196;
            }
        }
    };

    public static boolean isLargeScreen(Context context) {
        // The size bits compare upward, so both large and xlarge count.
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
        // The screen is the viewer's, with no title bar; the viewer takes the height that the measurement
        // tools below it leave
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.BLACK);
        contentView = new FrameLayout(this);
        column.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Comes after requestWindowFeature, because Android throws if the feature is requested
        // once content is set.
        setContentView(column);

        // Not made through attach, since the clock takes no command of marks.
        clockViewer = ClockViewer.create(this);
        clockViewer.onAttachActivity(this);
        clockViewer.setCommandHandler(commandHandler);
        ultrasoundViewer = (UltrasoundViewer) attach(UltrasoundViewer.getInstance(this, false, true));
        bModeViewer = attach(ViewerFragment.getCachedViewer(this, false, true));
        colorViewer = attach(ViewerPanel2.getInstance(this, false, true));
        pwViewer = attach(UsViewer.getInstance(this, false, true));
        duplexViewer = attach(ViewerPanel.getInstance(this, false, true));
        mModeViewer = attach(ViewerLayer.getInstance(this, false, true));
        // markTools is still null here, which show() allows; the tools start hidden below anyway.
        show(clockViewer);
        // The measurement tools sit below the viewer, so they cover none of its controls, readouts or strips
        markTools = getLayoutInflater().inflate(R.layout.mark_tools, column, false);
        markTools.setVisibility(View.GONE);
        column.addView(markTools);
        // Bound only after the tools join the layout, because findViewById searches only the
        // content view.
        bindMarkTools();

        DeviceManager deviceManager = DeviceManager.getInstance(getApplicationContext());
        // The Wi-Fi models DeviceManager has a class for
        deviceManager.setSupportedTypes(new String[]{"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SV-2", "HD-1A", "SS-1",
                "SS-1A", "SL-2", "SF-1", "SF-1B", "SU-2", "SV-3", "HD-2", "SV-1E", "SF-2",
                // and the USB one
                "UX-1C"});
        // The handler is added first, so it is in place when monitoring starts.
        deviceManager.addHandler(deviceHandler);
        deviceManager.setMonitoring(true);
    }

    @Override
    protected void onDestroy() {
        clockViewer.stopClock();
        // Handlers are cleared before shutdown, so no device event reaches the destroyed activity.
        DeviceManager.getInstance(null).clearHandlers();
        DeviceManager.getInstance(null).shutdown();
        super.onDestroy();
    }

    // The measurement tools: each hands the viewer shown a new mark, a biopsy guide mode, the grid
    // or a clear; the arrows, close and delete go to the B-mode viewer's onClick.
    void bindMarkTools() {
        int[] markButtons = {R.id.mark_up, R.id.mark_left, R.id.mark_close, R.id.mark_right, R.id.mark_down, R.id.mark_clear};
        for (int id : markButtons) {
            // These always go to the B-mode viewer, even while another screen is shown.
            findViewById(id).setOnClickListener(ultrasoundViewer);
        }
        // viewer is read at click time, so each tool acts on the screen shown then.
        findViewById(R.id.tool_length).setOnClickListener(v -> viewer.onMarkAdded(new LengthMeasure()));
        findViewById(R.id.tool_needle).setOnClickListener(v -> viewer.onMarkAdded(new NeedleMark()));
        findViewById(R.id.tool_arc).setOnClickListener(v -> viewer.onMarkAdded(new ArcMark()));
        // Only the PW and M-mode screens draw a trace by touch
        findViewById(R.id.tool_trace).setOnClickListener(v -> {
            if (viewer instanceof MeasureViewer || viewer instanceof ViewerLayer) viewer.onMarkAdded(new TraceMark());
        });
        // The PW screens take their notes as ScaleMark
        findViewById(R.id.tool_note).setOnClickListener(v -> viewer.onMarkAdded(viewer instanceof UsViewer ? new ScaleMark() : new AreaMark()));
        findViewById(R.id.tool_biopsy_angle).setOnClickListener(v -> viewer.onBiopsyChanged(1));
        findViewById(R.id.tool_biopsy_offset).setOnClickListener(v -> viewer.onBiopsyChanged(2));
        findViewById(R.id.tool_grid).setOnClickListener(v -> {
            // The button's selected state holds whether the grid is on.
            v.setSelected(!v.isSelected());
            viewer.setGridVisible(v.isSelected());
        });
        findViewById(R.id.tool_clear).setOnClickListener(v -> viewer.clearMarks());
        // B/M: the probe's session makes M-mode frames (WaterfallFrame) in state 1, B frames in state 0
        findViewById(R.id.tool_scan_mode).setOnClickListener(v -> {
            ScanBase session = DeviceManager.getInstance(null).getSession();
            // Any state other than 1 switches to 1.
            if (session != null) session.setState(session.getState() == 1 ? 0 : 1);
        });
    }

    /**
     * Each viewer gets the activity, the command handler and a fresh set of marks.
     */
    BaseViewer attach(BaseViewer next) {
        next.onAttachActivity(this);
        next.setCommandHandler(commandHandler);
        next.onMarksReset(new MeasureManager());
        return next;
    }

    void show(BaseViewer next) {
        // Switching to the screen already shown does nothing, so its marks stay.
        if (viewer == next) return;
        viewer = next;
        // The measurement tools are for scan screens, not for the clock
        if (markTools != null) {
            markTools.setVisibility(next == clockViewer ? View.GONE : View.VISIBLE);
        }
        // The screen shown takes the probe's running state; the PW sound plays only while live
        next.onModeChanged(live ? 1 : 0);
        AudioPlayer.getInstance().setEnabled(live && (next == pwViewer || next == duplexViewer));
        ((FrameLayout) contentView).removeAllViews();
        ((FrameLayout) contentView).addView(next.rootView);
        // The labels of the marks stack against the right edge of the laid-out screen.
        contentView.post(() -> next.onMarksReset(new MeasureManager()));
    }
}
