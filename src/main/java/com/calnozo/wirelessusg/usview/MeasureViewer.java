/*
 * Shows a rendered ultrasound frame with its acquisition labels, and lets the user place, select,
 * nudge and remove measurement marks drawn over it. getInstance keeps one viewer per screen side
 * in a static map, and onAttachActivity must run before anything else because it inflates the
 * layout and fills every view field. onFrameUpdate renders each payload and fills the labels.
 * onMarkAdded registers a mark with the markView manager, scales it from the payload stored by the
 * last successful onFrameUpdate, and installs the touch listener that places points, selects marks
 * and drags handles. Label fading runs on a RefreshThread that posts steps to uiHandler, which
 * applies them through fadeTexts.
 */
package com.calnozo.wirelessusg.usview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimero.measurekit.AreaMark;
import com.mimero.measurekit.Mark;
import com.mimero.measurekit.MeasureMark;
import com.mimero.measurekit.ShapeGroup;
import com.mimero.measurekit.USMarkView;
import com.calnozo.wirelessusg.AppSettings;
import com.calnozo.wirelessusg.MainActivity;
import com.calnozo.wirelessusg.MyApplication;
import com.calnozo.wirelessusg.USButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import app.common.DicomPayload;
import app.common.LayoutIds;
import app.common.StringIds;
import app.common.ViewIds;
import app.core.JitterBuffer;
import app.dsc.BModeData;
import app.dsc.FilterSettings;
import app.dsc.ImageMetadata;
import measure.MeasureManager;

/**
 * Viewer that draws measurement marks over the ultrasound image.
 */
public class MeasureViewer extends BaseViewer implements View.OnClickListener {

    /**
     * Holds viewers under the keys "viewer_left" and "viewer_right". It is created lazily inside
     * the synchronized getInstance, so creation and lookup happen under the class lock.
     */
    static Map viewerCache;

    TextView pwText;
    TextView dateText;
    TextView gnText;
    TextView dText;
    TextView enhText;
    TextView drText;
    TextView freqText;
    TextView compoundText;
    TextView depthText;
    TextView gainText;
    TextView steerText;
    TextView volumeText;
    TextView angleText;

    RelativeLayout panelLayout;
    USButton upButton;
    USButton leftButton;
    ImageButton deleteButton;
    USButton rightButton;
    USButton downButton;
    USButton cancelButton;
    USButton confirmButton;
    ImageButton recallButton;

    /**
     * 10 mm in pixels for this display. The touch code mostly uses 0.7 of it, about 7 mm, to shift
     * placed points up and left of the finger, and to shift the bounds of each touch band by the
     * same amount.
     */
    protected float touchOffset;

    /**
     * A non-dual call always uses the left key, so single mode and the left half of dual mode
     * share one viewer. The activity is used only when a viewer is first created, so a later call
     * with another activity gets the existing instance back.
     */
    public static synchronized MeasureViewer getInstance(Activity a, boolean dual, boolean leftSide) {
        if (viewerCache == null)
            viewerCache = new HashMap();

        String viewerType = "viewer_left";

        if (dual) {
            if (leftSide)
                viewerType = "viewer_left";
            else
                viewerType = "viewer_right";
        }

        MeasureViewer viewer = (MeasureViewer) viewerCache.get(viewerType);
        if (viewer == null) {
            viewer = new MeasureViewer(a);
            viewerCache.put(viewerType, viewer);
        }
        return viewer;
    }

    /**
     * Views stay null until onAttachActivity runs, so callers obtain instances through getInstance
     * and attach them before use.
     */
    protected MeasureViewer(Activity a) {
        super(a);
    }

    /**
     * Runs the base handling first, then fades the labels in when the panel becomes active and out
     * when it does not.
     */
    @Override
    protected void onPanelVisibilityChanged(boolean isActive) {
        super.onPanelVisibilityChanged(isActive);
        restartTicker(isActive);
    }

    /**
     * Every view field is looked up here, and the other methods read them without null checks
     * (pwText excepted), so this call must come before frame, mark or click handling.
     */
    @Override
    public void onAttachActivity(Activity a) {
        this.activity = a;
        rootView = a.getLayoutInflater().inflate(
                LayoutIds.measureViewer, null);

        imageView = (USImageView) rootView.findViewById(ViewIds.imageView);
        previewImage = (ImageView) rootView.findViewById(ViewIds.thumbnailView);
        pwText = (TextView) rootView.findViewById(ViewIds.pwText);
        dateText = (TextView) rootView.findViewById(ViewIds.dateText);
        gnText = (TextView) rootView.findViewById(ViewIds.gnText);
        dText = (TextView) rootView.findViewById(ViewIds.dText);
        infoPanel = (LinearLayout) rootView.findViewById(ViewIds.sectionLayout);
        enhText = (TextView) rootView.findViewById(ViewIds.enhText);
        drText = (TextView) rootView.findViewById(ViewIds.drText);
        freqText = (TextView) rootView.findViewById(ViewIds.freqText);
        compoundText = (TextView) rootView.findViewById(ViewIds.compoundText);
        depthText = (TextView) rootView.findViewById(ViewIds.depthText);
        gainText = (TextView) rootView.findViewById(ViewIds.gainText);
        steerText = (TextView) rootView.findViewById(ViewIds.steerText);
        volumeText = (TextView) rootView.findViewById(ViewIds.volumeText);
        angleText = (TextView) rootView.findViewById(ViewIds.angleText);
        titleText = (TextView) rootView.findViewById(ViewIds.titleText);
        pageText = (TextView) rootView.findViewById(ViewIds.panelText);
        toolbarLayout = (LinearLayout) rootView.findViewById(ViewIds.toolbarLayout);
        markView = (USMarkView) rootView.findViewById(ViewIds.markView);

        panelLayout = (RelativeLayout) rootView.findViewById(ViewIds.infoPanel);
        upButton = (USButton) rootView.findViewById(ViewIds.upButton);
        leftButton = (USButton) rootView.findViewById(ViewIds.leftButton);
        deleteButton = (ImageButton) rootView.findViewById(ViewIds.deleteButton);
        rightButton = (USButton) rootView.findViewById(ViewIds.rightButton);
        downButton = (USButton) rootView.findViewById(ViewIds.downButton);
        cancelButton = (USButton) rootView.findViewById(ViewIds.cancelButton);
        confirmButton = (USButton) rootView.findViewById(ViewIds.confirmButton);
        recallButton = (ImageButton) rootView.findViewById(ViewIds.recallButton);

        // The unit conversion uses the display metrics of the attaching activity, so the physical
        // offset stays the same on screens with different densities.
        touchOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10,
                a.getResources().getDisplayMetrics());

        // Both calls attach listeners to views found above, so they must stay after the lookups.
        setupImageTouch();
        bindButtons();
    }

    /**
     * Flags the current thread to stop and starts a new one. An old thread may still be sleeping,
     * but it checks running after waking and posts nothing more. The two branches differ only in
     * direction: true fades in and false fades out.
     */
    protected void restartTicker(boolean isVisible) {
        if (isVisible) {
            if (refreshThread != null)
                refreshThread.stopRunning();
            refreshThread = new RefreshThread();
            refreshThread.setIncreasing(true);
            refreshThread.start();
        } else {
            if (refreshThread != null)
                refreshThread.stopRunning();
            refreshThread = new RefreshThread();
            refreshThread.setIncreasing(false);
            refreshThread.start();
        }
    }

    /**
     * Every listener is this viewer, so onClick tells the buttons apart by view id.
     */
    protected void bindButtons() {
        upButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        recallButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Reports ready unconditionally; no state is checked.
     */
    public boolean isReady() {
        return true;
    }

    public boolean supportsZoom() {
        return true;
    }

    /**
     * The image occupies the top 70% of imageView. The same 0.7 factor sets the touch bands and
     * the velocity scale in onMarkAdded, so change them together.
     */
    @Override
    public void onFrameUpdate(DicomPayload data) {
        int w = imageView.getWidth();
        int h = (int) (imageView.getHeight() * 0.7f);

        // Nothing is drawn and no labels change when setViewport returns false. The payload then
        // keeps the previous frame, which onMarkAdded reads later.
        if (renderer.resize(w, h)) {
            payload = data;
            // The "b_data" and "pw_data" tags must both be present, because their fields are read
            // below without null checks.
            ImageMetadata context = data.sessionContext;
            BModeData params = (BModeData) context.tags.get("b_data");
            FilterSettings wave = (FilterSettings) context.tags.get("pw_data");

            imageView.render(data, renderer, flipHorizontal, flipVertical);

            // The thumbnail is stretched to the preview size, with each axis scaled on its own; a
            // 400x300 bitmap in a 100x100 preview gets scales 0.25 and 0.333. While the preview
            // has not been laid out (zero width or height), it keeps its previous image.
            Bitmap renderedBitmap = renderer.getThumbnail();
            float bmpWidth = renderedBitmap.getWidth();
            float bmpHeight = renderedBitmap.getHeight();
            float targetWidth = previewImage.getWidth();
            float targetHeight = previewImage.getHeight();

            if (targetHeight > 0 && targetWidth > 0) {
                Matrix matrix = new Matrix();
                float scaleX = targetWidth / bmpWidth;
                float scaleY = targetHeight / bmpHeight;
                matrix.setScale(scaleX, scaleY);
                Bitmap transformedBitmap = Bitmap.createBitmap(
                        renderedBitmap, 0, 0,
                        renderedBitmap.getWidth(),
                        renderedBitmap.getHeight(),
                        matrix, true);
                previewImage.setImageBitmap(transformedBitmap);
            }

            // Uses a 24-hour pattern with the default locale and time zone, and builds a new
            // formatter for each frame.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateText.setText(sdf.format(context.createdAt));
            gnText.setText("GN: " + params.gain);
            dText.setText("D: " + params.endDepth);

            if (pwText != null) {
                AppSettings.DisplayInfo pwDisplay = AppSettings.getDisplayInfo(
                        AppSettings.DisplayMode.PW, params.sticky, params.frequencyIndex, true);
                pwText.setText(activity.getResources().getString(StringIds.probe_label) +
                        pwDisplay.probeName + "  " +
                        activity.getResources().getString(StringIds.frequency_label) +
                        pwDisplay.frequency);
            }

            enhText.setText("ENH: " + params.imageEnhance);
            drText.setText("DR: " + params.dynamicRange);

            // At a frequency of 0 or less the label turns INVISIBLE but keeps its layout space,
            // and its text is still updated. A sticky setting prefixes "H".
            float usFreq = AppSettings.getFrequency(
                    AppSettings.getProbeModel(), params.sticky, params.frequencyIndex);
            freqText.setVisibility(usFreq > 0 ? View.VISIBLE : View.INVISIBLE);
            freqText.setText((params.sticky ? "F: H" : "F: ") + usFreq + " MHz");

            compoundText.setText(params.compoundEnabled ?
                    "Compound：ON" : "Compound：OFF");
            // These four labels read the PW filter settings, while the GN and D labels above read
            // the B-mode parameters.
            gainText.setText("GN: " + wave.gain);
            steerText.setText("Steer: " + wave.steer);

            // The volume is rounded half up to a whole number, for example 2.5 becomes 3. The
            // volume label shows this rounded value.
            int volumeMm = (int) (wave.volume + 0.5);
            volumeText.setText("Volume: " + volumeMm + "mm");
            angleText.setText("Angle: " + wave.angle);
        }
    }

    /**
     * Delegates to AppSettings; the same value is used as the unit of each new measure mark.
     */
    public int getMultiple() {
        return AppSettings.getMultiple();
    }

    public void updateSetting(int value) {
        AppSettings.setPwSetting(value);
    }

    /**
     * The mode is stored before the base handler runs. Mode 1 makes the image pannable and stops
     * markView from taking taps. Other modes only disable image taps and leave markView
     * clickability as it was.
     */
    @Override
    public void onModeChanged(int deviceMode) {
        mode = deviceMode;
        super.onModeChanged(deviceMode);
        if (deviceMode == 1) {
            markView.setClickable(false);
            imageView.setClickable(true);
        } else {
            imageView.setClickable(false);
        }
    }

    /**
     * Does nothing before onMarksReset has given markView a manager. The trace flag is cleared so
     * the next trace is not handled as a replacement.
     */
    @Override
    public void clearMarks() {
        if (markView.manager != null) {
            markView.manager.clearAll();
            markView.invalidate();
            markView.manager.trace = false;
            panelLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the default shape rectangle to a 180x60 dp box against the right edge, 100 dp from the
     * top. For example, at density 2 with a root width of 1080 px, the box is 360x120 px at x 720
     * and y 200. The manager is installed afterwards, and the panel and recall button start
     * hidden.
     */
    @Override
    public void onMarksReset(MeasureManager params) {
        int screenW = rootView.getWidth();
        float panelW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180,
                MyApplication.getInstance().getResources().getDisplayMetrics());
        float panelH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                MyApplication.getInstance().getResources().getDisplayMetrics());
        ShapeGroup.setDefaultRect(
                new MeasureMark.Bounds(screenW - panelW, MyApplication.getDensity() * 100f, panelW, panelH));
        markView.setManager(params);
        setPanelVisible(false);
        recallButton.setVisibility(View.INVISIBLE);
    }

    /**
     * New marks are ignored while an area note still waits to be placed or a mark is still taking
     * points. At most four measure marks (type 1) may exist, so a fifth shows a short toast
     * (duration 0) and is dropped. The limit is checked before replacement, so with four marks
     * even a replacing mark is refused.
     */
    @Override
    public void onMarkAdded(Mark measureMark) {
        if (markView == null)
            return;
        if (markView.pendingArea != null)
            return;
        if (markView.activeMark != null)
            return;
        if (measureMark.getType() == 1 &&
                markView.manager.countByType(1) >= 4) {
            Context ctx = activity;
            Toast.makeText(ctx, ctx.getString(StringIds.measure_limit_reached), 0).show();
            return;
        }

        // For each of the four kinds (trace, distance, volume, angle), when the manager flag says
        // one already exists and the new mark is of the same kind, the first existing one is
        // removed and the flag is cleared. Each kind therefore keeps a single instance.
        if (measureMark.getType() == 1) {
            MeasureMark newMark = (MeasureMark) measureMark;
            if (markView.manager.trace && newMark.isTrace()) {
                MeasureMark trace = markView.manager.findFirstTrace();
                if (trace != null) {
                    markView.manager.removeMeasure(trace);
                    markView.manager.trace = false;
                }
            }
            if (markView.manager.distance && newMark.isDistance()) {
                MeasureMark distance = markView.manager.findFirstDistance();
                if (distance != null) {
                    markView.manager.removeMeasure(distance);
                    markView.manager.distance = false;
                }
            }
            if (markView.manager.volume && newMark.isVolume()) {
                MeasureMark volume = markView.manager.findFirstVolume();
                if (volume != null) {
                    markView.manager.removeMeasure(volume);
                    markView.manager.volume = false;
                }
            }
            if (markView.manager.angle && newMark.isAngle()) {
                MeasureMark angle = markView.manager.findFirstAngle();
                if (angle != null) {
                    markView.manager.removeMeasure(angle);
                    markView.manager.angle = false;
                }
            }
        }

        // Everything is deselected first, so the newly added mark is not shown next to an older
        // selection.
        markView.manager.deselectAll();
        markView.manager.addMeasure(measureMark);

        if (measureMark.getType() == 1) {
            MeasureMark mark = (MeasureMark) measureMark;
            float mmPerPixel = renderer.getMmPerPixel();
            mark.setScale(mmPerPixel);
            // Reads the payload from the last frame that onFrameUpdate accepted, so a frame with
            // "pw_data" must have been rendered before any measure mark is added.
            FilterSettings wave = (FilterSettings) payload.sessionContext.tags.get("pw_data");
            float prf = wave.prf;
            // The numerator follows the Doppler Nyquist velocity c·PRF/(4·f0·cosθ) with c written
            // as 154000, f0 in MHz and the angle in degrees. It is spread over half of 70% of the
            // view height. For example, prf 4000, f0 5 and angle 0 give 30.8, and a height of 1000
            // gives 30.8/350 ≈ 0.088 per pixel.
            mark.setVelocityScale(154000.0f * prf /
                    (wave.f0 * 1000000.0f * 4.0f * (float)
                            Math.cos((float) (wave.angle / 180.0f * Math.PI))) /
                    (imageView.getHeight() * 0.7f / 2.0f));
            // 160 px of width are left out, and the buffer holds capacity/(prf·0.0625) time units.
            // For example, capacity 1000 and prf 4000 give 4, so a width of 960 gives 800/4 = 200.
            mark.setTimeScale((imageView.getWidth() - 160)
                    / (JitterBuffer.getInstance().getCapacity() / (prf * 0.0625f)));
            mark.setUnit(AppSettings.getMultiple());
            mark.setStyle(markStyle);
            // A trace becomes the active mark and gets icon 4 unhighlighted for both states.
            // Non-scalable, non-trace marks get a normal and a highlighted icon of their own type.
            if (mark.isScalable()) {
                mark.setScale(mmPerPixel);
            } else if (mark.isTrace()) {
                markView.activeMark = mark;
                Bitmap highlighted = USMarkView.getMarkBitmap(4, false);
                Bitmap normal = USMarkView.getMarkBitmap(4, false);
                markView.activeMark.setBitmaps(highlighted, normal);
            } else {
                mark.setBitmaps(
                        USMarkView.getMarkBitmap(mark.getIconType(), false),
                        USMarkView.getMarkBitmap(mark.getIconType(), true));
            }
            // activeMark is null on entry because of the guard above, and only the trace branch
            // sets it. These assignments therefore leave it set only for a trace that is none of
            // volume, distance, line or angle.
            markView.selectedMark = null;
            if (!mark.isVolume()) {
                if (mark.isDistance()) {
                    markView.activeMark = null;
                } else if (mark.isLine() || mark.isAngle()) {
                    markView.activeMark = null;
                }
            } else {
                markView.activeMark = null;
            }
        } else if (measureMark.getType() == 2) {
            // The area mark waits in pendingArea until the next ACTION_DOWN places its text box at
            // the tap, and meanwhile onMarkAdded ignores further marks.
            AreaMark areaMark = (AreaMark) measureMark;
            markView.pendingArea = areaMark;
            areaMark.startPlacing();
            markView.editingArea = null;
        }

        markView.invalidate();
        markView.setClickable(true);
        // Each added mark replaces the listener. onTouch always returns false, so markView's own
        // touch handling decides whether it keeps the gesture. A clickable view keeps it, and
        // later MOVE and UP events then arrive here; a non-clickable one does not receive them.
        markView.setOnTouchListener(new View.OnTouchListener() {
            float downY;
            protected boolean handleTouch(View v, MotionEvent event) {
                float touchX = event.getX();
                float touchY = event.getY();
                // point is the raw touch, used for picking marks and for trace points. offset sits
                // 0.7·touchOffset up and left of the finger, so the placed point is not hidden
                // under it.
                PointF point = new PointF(touchX, touchY);
                PointF offset = new PointF((float)(touchX - MeasureViewer.this.touchOffset * 0.7),
                        (float)(touchY - MeasureViewer.this.touchOffset * 0.7));
                switch (event.getAction()) {
                    // Tells commandHandler which half of the main content view this viewer's
                    // labels are in: 8197 for the right half and 8196 for the left.
                    case MotionEvent.ACTION_DOWN: {
                        Message message = new Message();
                        int[] coords = {0, 0};
                        gnText.getLocationOnScreen(coords);
                        if (coords[0] > MainActivity.instance.contentView.getWidth() / 2) {
                            message.what = 8197;
                        } else {
                            message.what = 8196;
                        }
                        commandHandler.sendMessage(message);
                        dragging = true;
                        downY = event.getY();
                        // The pending area note gets a 200x50 text box with its corner at the raw
                        // tap, and it is then no longer pending.
                        if (markView.pendingArea != null) {
                            // the note waiting for a tap is placed here
                            markView.pendingArea.setTextBounds(new MeasureMark.Bounds(touchX, touchY, 200, 50));
                            markView.pendingArea = null;
                        }
                        MeasureMark activeDrag = markView.activeMark;
                        // A trace takes the raw point anywhere. Other marks take the offset point
                        // only inside their band, which is shifted by off = 0.7·touchOffset.
                        // Non-scalable, non-distance marks use the lower band 0.7H+off to H+off,
                        // and scalable or distance marks use the upper band off to 0.7H+off. With
                        // H 1000 and off 70, these are 770–1070 and 70–770.
                        if (activeDrag != null && !activeDrag.isComplete()) {
                            if (markView.activeMark.isTrace()) {
                                markView.activeMark.addPoint(point);
                            } else if (!markView.activeMark.isScalable() && !markView.activeMark.isDistance()) {
                                // lower (spectrum) area
                                if (event.getY() > rootView.getHeight() * 0.7f + touchOffset * 0.7f
                                        && event.getY() < rootView.getHeight() + touchOffset * 0.7f) {
                                    markView.activeMark.addPoint(offset);
                                    markView.invalidate();
                                    if (markView.activeMark.isComplete())
                                        markView.activeMark = null;
                                    // After a point is placed, the mark under it becomes the
                                    // selection, so a just-finished mark shows as selected.
                                    Mark mark = markView.manager.hitTest(offset);
                                    if (mark != null && mark.getType() == 1)
                                        markView.selectedMark = (MeasureMark) mark;
                                }
                            } else if (event.getY() > touchOffset * 0.7f + 0.0f
                                    && event.getY() < rootView.getHeight() * 0.7f + touchOffset * 0.7f) {
                                // upper (image) area
                                markView.activeMark.addPoint(offset);
                                markView.invalidate();
                                if (markView.activeMark.isComplete())
                                    markView.activeMark = null;
                                Mark mark = markView.manager.hitTest(offset);
                                if (mark != null && mark.getType() == 1)
                                    markView.selectedMark = (MeasureMark) mark;
                            }
                        } else {
                            // With nothing being drawn, a tap selects the measure mark under the
                            // raw point. A hit on an area mark leaves nothing selected.
                            markView.manager.deselectAll();
                            markView.selectedMark = null;
                            Mark mark = markView.manager.hitTest(point);
                            if (mark == null) {
                                markView.selectedMark = null;
                            } else if (mark.getType() == 1) {
                                markView.selectedMark = (MeasureMark) mark;
                            }
                        }

                        // The recall button sits near the top-right corner of the selected mark's
                        // bounds, 40 px in from its right edge and 10 px below its top. It is
                        // shown only for removable marks.
                        if (markView.selectedMark != null) {
                            if (markView.selectedMark.isRemovable()) {
                                recallButton.setX(markView.selectedMark.getBounds().x +
                                        markView.selectedMark.getBounds().width - 40.0f);
                                recallButton.setY(markView.selectedMark.getBounds().y +
                                        10.0f);
                                recallButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            recallButton.setVisibility(View.INVISIBLE);
                        }

                        markView.invalidate();
                        // Without a selection, markView stops being clickable, so the rest of the
                        // gesture is not kept here, unless a trace is still taking points. With a
                        // selection it stays clickable so MOVE events can drag handles, and the
                        // panel opens only when the mark has an active handle.
                        if (markView.selectedMark == null) {
                            setPanelVisible(false);
                            if (markView.activeMark != null) {
                                // An active trace that is not finished yet keeps the mark view
                                // clickable, so the next taps still reach it.
                                if (!markView.activeMark.isTrace() ||
                                        !markView.activeMark.isComplete())
                                    break;
                                markView.setClickable(false);
                            } else {
                                markView.setClickable(false);
                            }
                        } else {
                            markView.setClickable(true);
                            if (markView.selectedMark.getActiveHandle() != null)
                                setPanelVisible(true);
                        }
                        break;
                    }
                    // Moves the active handle to the offset position, but only while the finger
                    // stays inside the area for the mark's kind; outside it the handle stays where
                    // it was. Angles use the full height, scalable and distance marks the upper
                    // 70%, and all others the lower band. Every kind keeps a left margin of off+20
                    // px and a bottom margin of 10 px.
                    case MotionEvent.ACTION_MOVE: {
                        MeasureMark mm = markView.selectedMark;
                        if (mm != null && mm.getActiveHandle() != null) {
                            dragging = false;
                            if (markView.selectedMark.isAngle()) {
                                if (event.getY() <= 0.0f + touchOffset * 0.7f ||
                                        event.getY() >= rootView.getHeight() + touchOffset * 0.7f - 10.0f)
                                    break;
                                if (event.getX() <= 0.0f + touchOffset * 0.7f + 20.0f)
                                    break;
                                if (event.getX() >= (float)rootView.getWidth())
                                    break;
                            } else if (markView.selectedMark.isScalable() || markView.selectedMark.isDistance()) {
                                if (event.getY() <= 0.0f + touchOffset * 0.7f ||
                                        event.getY() >= rootView.getHeight() * 0.7f + touchOffset * 0.7f - 10.0f)
                                    break;
                                if (event.getX() <= 0.0f + touchOffset * 0.7f + 20.0f)
                                    break;
                                if (event.getX() >= (float)rootView.getWidth())
                                    break;
                            } else {
                                if (event.getY() <= rootView.getHeight() * 0.7f + touchOffset * 0.7f)
                                    break;
                                if (event.getY() >= rootView.getHeight() + touchOffset * 0.7f - 10.0f)
                                    break;
                                if (event.getX() <= 0.0f + touchOffset * 0.7f + 20.0f)
                                    break;
                                if (event.getX() >= (float)rootView.getWidth())
                                    break;
                            }
                            MeasureMark.Handle handle0 = markView.selectedMark.getActiveHandle();
                            handle0.x = (float)(event.getX() - touchOffset * 0.7);
                            MeasureMark.Handle handle = markView.selectedMark.getActiveHandle();
                            handle.y = (float)(event.getY() - touchOffset * 0.7);
                            markView.invalidate();
                        }
                        break;
                    }
                    // Only releases between 0.6H+off and H+off count; with H 1000 and off 70 that
                    // is 670–1070. An active trace receives the raw release point as its last
                    // point, is finished and stops being active.
                    case MotionEvent.ACTION_UP: {
                        if (event.getY() < rootView.getHeight() * 0.6f + touchOffset * 0.7f)
                            break;
                        if (event.getY() > rootView.getHeight() + touchOffset * 0.7f)
                            break;
                        MeasureMark pending = markView.activeMark;
                        if (pending != null && pending.isTrace()) {
                            PointF pf = new PointF(event.getX(), event.getY());
                            markView.activeMark.addPoint(pf);
                            markView.activeMark.finish();
                            markView.activeMark = null;
                        }
                        break;
                    }
                }
                return false;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }
        });
    }

    /**
     * Both the main and the alternate id of each button are accepted. Delete resets the selected
     * mark without removing it from the manager. Recall removes the selected mark, or the area
     * being edited when nothing is selected. Unknown ids return without a redraw.
     */
    @Override
    public void onClick(View v) {
        USMarkView otherView;
        int id = v.getId();
        // The arrow buttons nudge the selected handle by 2 px and stop at fixed edges. Up stops
        // near 60% of the height (casters excepted), left stops at 10 px, right stops 200 px
        // before the width, and down stops 60 px before the height. A selected mark without an
        // active handle is left as it is.
        if (id == ViewIds.upButton || id == ViewIds.upButtonAlt) {
            if (markView.selectedMark == null)
                return;
            // A distance handle moves up with no 60% limit.
            if (!markView.selectedMark.isDistance()) {
                MeasureMark.Handle handle = markView.selectedMark.getActiveHandle();
                if (handle == null)
                    return;
                // With a markView height of 1000, the handle stops once y is 590 or less.
                if (handle.y <= markView.getHeight() * 0.6f - 10.0f)
                    return;
                handle.y = (float)(handle.y - 2.0);
            } else {
                MeasureMark.Handle handle = markView.selectedMark.getActiveHandle();
                if (handle == null)
                    return;
                handle.y = (float)(handle.y - 2.0);
            }
        } else if (id == ViewIds.leftButton || id == ViewIds.leftButtonAlt) {
            if (markView.selectedMark == null)
                return;
            MeasureMark.Handle handle = markView.selectedMark.getActiveHandle();
            if (handle == null)
                return;
            if (handle.x <= 10.0f)
                return;
            handle.x = (float)(handle.x - 2.0);
        } else if (id == ViewIds.deleteButton || id == ViewIds.deleteButtonAlt) {
            if (markView.selectedMark == null)
                return;
            // reset() is the only change made here; unlike recall, the mark stays registered with
            // the manager.
            markView.selectedMark.reset();
            markView.selectedMark = null;
            setPanelVisible(false);
        } else if (id == ViewIds.rightButton || id == ViewIds.rightButtonAlt) {
            if (markView.selectedMark == null)
                return;
            MeasureMark.Handle handle = markView.selectedMark.getActiveHandle();
            if (handle == null)
                return;
            // With a width of 1280, the handle stops once x reaches 1080.
            if (handle.x >= (float)(markView.getWidth() - 200))
                return;
            handle.x = (float)(handle.x + 2.0);
        } else if (id == ViewIds.downButton || id == ViewIds.downButtonAlt) {
            if (markView.selectedMark == null)
                return;
            MeasureMark.Handle handle = markView.selectedMark.getActiveHandle();
            if (handle == null)
                return;
            // With a height of 1000, the handle stops once y reaches 940.
            if (handle.y >= (float)(markView.getHeight() - 60))
                return;
            handle.y = (float)(handle.y + 2.0);
        } else if (id == ViewIds.recallButton || id == ViewIds.recallButtonAlt) {
            MeasureMark mm = markView.selectedMark;
            if (mm != null) {
                markView.manager.removeMeasure(mm);
                recallButton.setVisibility(View.INVISIBLE);
                markView.invalidate();
                panelLayout.setVisibility(View.INVISIBLE);
                return;
            } else {
                otherView = markView;
                AreaMark areaMarkTemp = otherView.editingArea;
                if (areaMarkTemp == null)
                    return;
                otherView.manager.removeMeasure(areaMarkTemp);
                recallButton.setVisibility(View.INVISIBLE);
            }
        } else {
            return;
        }
        markView.invalidate();
        return;
    }

    /**
     * Pans the image by dragging. The down point is mirrored when the image is flipped, x to W−x
     * and y to 0.7H−y, so the drag follows the displayed image. Each move turns both points
     * through renderer.offsetPoint and adds their difference to the offsets saved at touch-down.
     * For example, a base of 10 and a difference of 25 store 35. Because the difference is taken
     * from the down point each time, repeated moves do not add up.
     */
    protected void setupImageTouch() {
        imageView.setClickable(true);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            protected int zoom;
            protected int lastValue;
            protected int baseX;
            protected int baseY;
            private float downX;
            private float downY;
            private boolean pressed = false;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        this.pressed = false;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float newX = motionEvent.getX();
                        float newY = motionEvent.getY();
                        if (flipHorizontal)
                            newX = imageView.getWidth() - newX;
                        if (flipVertical)
                            newY = imageView.getHeight() * 0.7f - newY;

                        PointF pointF = new PointF(downX, downY);
                        PointF other = renderer.offsetPoint(pointF, zoom);
                        PointF newPoint = new PointF(newX, newY);
                        PointF transformedNewPoint = renderer.offsetPoint(newPoint, zoom);
                        int diffX = (int) (transformedNewPoint.x - other.x);
                        int diffY = (int) (transformedNewPoint.y - other.y);

                        AppSettings.setOffsetX(baseX + diffX);
                        AppSettings.setOffsetY(baseY + diffY);
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        Message message = new Message();
                        int[] coord = {0, 0};
                        gnText.getLocationOnScreen(coord);
                        if (coord[0] > MainActivity.instance.contentView.getWidth() / 2) {
                            message.what = 8197;
                        } else {
                            message.what = 8196;
                        }
                        commandHandler.sendMessage(message);

                        // The base offsets are taken at touch-down, so every move computes its
                        // offset from the same starting values.
                        baseX = AppSettings.getOffsetX();
                        baseY = AppSettings.getOffsetY();
                        lastValue = AppSettings.getStartValue();
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        pressed = true;
                        if (flipHorizontal)
                            this.downX = imageView.getWidth() - this.downX;
                        if (flipVertical)
                            this.downY = imageView.getHeight() * 0.7f - this.downY;
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The panel and the page text take turns: one is visible while the other is hidden. Hiding the
     * panel also hides cancel and confirm, but showing it does not bring them back.
     */
    protected void setPanelVisible(boolean visible) {
        if (visible) {
            panelLayout.setVisibility(View.VISIBLE);
            pageText.setVisibility(View.INVISIBLE);
        } else {
            panelLayout.setVisibility(View.INVISIBLE);
            pageText.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the thread of uiHandler, because it changes view colours. The four section views are
     * looked up on every call, and only sectionLabel is checked, so the other three must exist
     * whenever it does.
     */
    protected void fadeTexts(int step) {
        // step runs from 0 to 10 and maps to alpha 0 to 255, for example step 4 gives 102. The
        // extra section labels are made fully transparent when infoAlwaysVisible is off.
        int alpha = (int) (step * 255 / 10f);
        if (pwText != null)
            pwText.setTextColor(Color.argb(alpha, 245, 245, 220));
        dateText.setTextColor(Color.argb(alpha, 245, 245, 220));
        gnText.setTextColor(Color.argb(alpha, 245, 245, 220));
        dText.setTextColor(Color.argb(alpha, 245, 245, 220));
        enhText.setTextColor(Color.argb(alpha, 245, 245, 220));
        drText.setTextColor(Color.argb(alpha, 245, 245, 220));
        freqText.setTextColor(Color.argb(alpha, 245, 245, 220));
        compoundText.setTextColor(Color.argb(alpha, 245, 245, 220));
        depthText.setTextColor(Color.argb(alpha, 245, 245, 220));
        gainText.setTextColor(Color.argb(alpha, 245, 245, 220));
        steerText.setTextColor(Color.argb(alpha, 245, 245, 220));
        volumeText.setTextColor(Color.argb(alpha, 245, 245, 220));
        angleText.setTextColor(Color.argb(alpha, 245, 245, 220));
        if (infoPanel != null) {
            if (infoAlwaysVisible) {
                TextView sectionLabel = (TextView) infoPanel.findViewById(ViewIds.sectionLabel);
                if (sectionLabel != null) {
                    sectionLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
                    ((TextView) infoPanel.findViewById(ViewIds.sectionValue))
                            .setTextColor(Color.argb(alpha, 245, 245, 220));
                    ((TextView) infoPanel.findViewById(ViewIds.sectionUnit))
                            .setTextColor(Color.argb(alpha, 245, 245, 220));
                    ((TextView) infoPanel.findViewById(ViewIds.sectionCaption))
                            .setTextColor(Color.argb(alpha, 245, 245, 220));
                }
            } else {
                TextView sectionLabel = (TextView) infoPanel.findViewById(ViewIds.sectionLabel);
                if (sectionLabel != null) {
                    sectionLabel.setTextColor(Color.argb(0, 245, 245, 220));
                    ((TextView) infoPanel.findViewById(ViewIds.sectionValue))
                            .setTextColor(Color.argb(0, 245, 245, 220));
                    ((TextView) infoPanel.findViewById(ViewIds.sectionUnit))
                            .setTextColor(Color.argb(0, 245, 245, 220));
                    ((TextView) infoPanel.findViewById(ViewIds.sectionCaption))
                            .setTextColor(Color.argb(0, 245, 245, 220));
                }
            }
        }
    }

    /**
     * Posts ten fade steps about 100 ms apart, about one second in total. When running is cleared,
     * no further step is posted after the current sleep ends.
     */
    protected class RefreshThread extends Thread {
        boolean increasing = false;
        boolean running = true;

        public void stopRunning() {
            running = false;
        }

        public void setIncreasing(boolean increasing) {
            this.increasing = increasing;
        }

        @Override
        public void run() {
            int step = 0;
            // step goes from 1 to 10. Increasing posts 1..10 and ends fully opaque, while
            // decreasing posts 9..0 and ends fully transparent.
            while (running && step < 10) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                step++;
                if (running) {
                    Message msg = new Message();
                    msg.what = 20004;
                    if (increasing)
                        msg.obj = step;
                    else
                        msg.obj = (10 - step);
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    protected RefreshThread refreshThread = null;
    /**
     * Created while the viewer is being constructed, so it delivers on the looper of the thread
     * that called getInstance. Message 20004 carries the fade step as an Integer.
     */
    protected Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 20004) {
                int value = (Integer) msg.obj;
                fadeTexts(value);
            }
        }
    };

    /**
     * Set true on ACTION_DOWN and false once a move drags a handle.
     */
    private boolean dragging = false;

}
