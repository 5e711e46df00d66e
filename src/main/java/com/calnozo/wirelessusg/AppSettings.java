package com.calnozo.wirelessusg;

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

    static String probeModel = "";
    static int orientation;
    static boolean orientationLimited;
    static boolean gestureMode;
    static boolean syncEnabled;

    public static String getProbeModel() {
        return probeModel;
    }

    /** Orientation index 0..3 of the image. */
    public static int getOrientation() {
        return orientation;
    }

    public static void setOrientation(int value) {
        orientation = value;
    }

    public static boolean isOrientationLimited() {
        return orientationLimited;
    }

    public static void rotateForward() {
        orientation = (orientation + 1) % 4;
    }

    public static void rotateBackward() {
        orientation = (orientation + 3) % 4;
    }

    /** On: vertical flings rotate the image (the viewer's FlingListener); off: the touch handler does. */
    public static boolean isGestureMode() {
        return gestureMode;
    }

    /** On: mark drags are forwarded to the activity (10017/10018). */
    public static boolean isSyncEnabled() {
        return syncEnabled;
    }

    public static DisplayInfo getDisplayInfo(DisplayMode mode, boolean harmonic, int frequency, boolean full) {
        return new DisplayInfo(probeModel, (harmonic ? "H" : "") + frequency);
    }
}
