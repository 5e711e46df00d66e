package com.calnozo.wirelessusg;

import app.device.DeviceConfig;
import app.device.DeviceManager;
import app.device.PrefStore;
import app.device.ScanBase;
import app.device.ScanConfig;

/**
 * Settings the viewers read and change while scanning: probe, image orientation and touch modes.
 */
public class AppSettings {
    public enum DisplayMode { B, PW, Color, PDI, BM }

    public static class DisplayInfo {
        public String probeName;
        public String frequency;

        public DisplayInfo(String probeName, String frequency) {
            this.probeName = probeName;
            this.frequency = frequency;
        }
    }

    static int orientation;
    static boolean orientationLimited;

    /** Name of the connected probe, model and serial (e.g. "SV-3 AB0001"); empty without one. */
    public static String getProbeModel() {
        ScanConfig device = getConnectedProfile();
        return device != null ? device.sourceName : "";
    }

    static ScanConfig getConnectedProfile() {
        // The manager may be null before it is made with a context; then there is no profile and
        // no probe name.
        DeviceManager deviceManager = DeviceManager.getInstance(null);
        return deviceManager != null ? deviceManager.getDevice() : null;
    }

    /** Orientation index 0..3 of the image. */
    public static int getOrientation() {
        return orientation;
    }

    /**
     * Stored as given; only the rotations keep the value within 0..3.
     */
    public static void setOrientation(int value) {
        orientation = value;
    }

    public static boolean isOrientationLimited() {
        return orientationLimited;
    }

    public static void rotateForward() {
        // Wraps around, so 3 steps forward to 0.
        orientation = (orientation + 1) % 4;
    }

    public static void rotateBackward() {
        // Adding 3 mod 4 steps back without going negative, so 0 gives 3.
        orientation = (orientation + 3) % 4;
    }

    /**
     * On: vertical flings rotate the image (the viewer's FlingListener) and a drag moves or sizes the colour box;
     * off: the touch handler rotates the image.
     */
    public static boolean isGestureMode() {
        // Read from the store on every call, so a change takes effect at once.
        return prefs().getBoolean("GESTURE_MODE", false);
    }

    /** On: mark drags are forwarded to the activity (10017/10018). */
    public static boolean isSyncEnabled() {
        return prefs().getBoolean("SYNC_ENABLED", false);
    }

    // The switches are settings of the app's store (PrefStore), off unless set
    static PrefStore prefs() {
        return PrefStore.getInstance(MyApplication.getContext());
    }

    /** The probe's name and the frequency of a frame's frequency index ("" where its profile gives none). */
    public static DisplayInfo getDisplayInfo(DisplayMode mode, boolean harmonic, int frequencyIndex, boolean full) {
        float frequency = getFrequency(getProbeModel(), harmonic, frequencyIndex);
        // A frequency of 0 gives an empty string. Otherwise, harmonic at 3.5 shows as "H3.5 MHz".
        return new DisplayInfo(getProbeModel(), frequency > 0 ? (harmonic ? "H" : "") + frequency + " MHz" : "");
    }

    // Scan settings of the colour, PW and M-mode screens; the probe reads them from here
    static DisplayMode displayMode = DisplayMode.B;
    static int gain, depth, focus, steer, colorSteer;
    static int startX, endX, startY, spanY;
    /**
     * multiple starts at 2, with the PW baseline in the middle.
     */
    static int offsetX, offsetY, startValue, multiple = 2, cursorX;
    static int bdPrf, correctionAngle;
    /**
     * Frequency in MHz at a frame's frequency index, from the connected probe's profile (its table
     * is in kHz); 0 where the profile gives none.
     */
    public static float getFrequency(String probe, boolean harmonic, int index) {
        ScanConfig device = getConnectedProfile();
        // The index is checked against the profile's table, so an index out of range gives 0
        // rather than an exception.
        if (device instanceof DeviceConfig && index >= 0 && index < ((DeviceConfig) device).state.frequencies.length) {
            // kHz to MHz, so 3500 gives 3.5.
            return ((DeviceConfig) device).getBin(index) / 1000f;
        }
        return 0;
    }

    public static int getGain() { return gain; }
    public static int getDepth() { return depth; }
    public static int getFocus() { return focus; }
    public static int getSteer() { return steer; }
    public static void setDisplayMode(DisplayMode mode) { displayMode = mode; }

    /** Colour ROI in image coordinates (lines x, samples y); sizing keeps it centred. */
    public static int getStartX() { return startX; }
    public static int getEndX() { return endX; }
    public static int getStartY() { return startY; }
    public static int getSpanY() { return spanY; }

    public static void setHorizontalRange(int start, int end, boolean resize) {
        startX = start;
        endX = end;
    }

    public static void setVerticalRange(int start, int end, boolean resize) {
        startY = start;
        // Kept as start and span, so 40..120 is stored as 40 and 80.
        spanY = end - start;
    }

    public static void setColorBox(int left, int right, int top, int bottom) {
        setHorizontalRange(left, right, false);
        setVerticalRange(top, bottom, false);
    }

    public static int getColorSteer() { return colorSteer; }
    public static void setColorSteer(int value) { colorSteer = value; }

    /**
     * The order is startX, endX, startY, spanY, colorSteer; applyColorSettings reads the same
     * order.
     */
    public static int[] getColorSettings() { return new int[] { startX, endX, startY, spanY, colorSteer }; }

    public static void applyColorSettings(int[] s) {
        setHorizontalRange(s[0], s[1], false);
        // s[3] is a span, so the end is rebuilt as start plus span.
        setVerticalRange(s[2], s[2] + s[3], false);
        // The steer is set directly; the array must hold at least five values.
        colorSteer = s[4];
    }

    /** PW gate: line (x) and sample (y) of the sample volume. */
    public static int getOffsetX() { return offsetX; }
    public static int getOffsetY() { return offsetY; }
    public static void setOffsetX(int value) { offsetX = value; }
    public static void setOffsetY(int value) { offsetY = value; }

    public static void setGatePosition(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public static int getStartValue() { return startValue; }

    /** PW baseline position in quarters of the spectrum height (2 = middle). */
    public static int getMultiple() { return multiple; }
    public static void setPwSetting(int value) { multiple = value; }

    /** The PW data carries its PRF in Hz. */
    public static float getPrf(int prf) { return prf; }

    /** On: the PW screen of the VesselFlow preset takes its curve and vessel angle on freeze. */
    public static boolean isAutoFlow() { return prefs().getBoolean("AUTO_FLOW", false); }
    public static void setAutoFlow(boolean on) { prefs().putBoolean("AUTO_FLOW", on); }
    public static void setBdPrf(int value) { bdPrf = value; }
    public static void setCorrectionAngle(int angle) { correctionAngle = angle; }

    /** M-mode: image line under the cursor. */
    public static void setCursorX(int x) {
        cursorX = x;
        // the probe's session makes its M-mode frames of this line
        ScanBase session = DeviceManager.getInstance(null).getSession();
        // Without a session the cursor is only stored.
        if (session != null) session.setDepth(x);
    }
}
