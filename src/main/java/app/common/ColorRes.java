package app.common;

import com.calnozo.wirelessusg.R;

/**
 * Colour ids of the lines the viewers draw.
 */
public abstract class ColorRes {
    /**
     * These are resource ids, not ARGB values; resolve them through the app's resources before
     * drawing.
     */
    public static final int primaryLine = R.color.colorGreenDark;
    public static final int secondaryLine = R.color.colorYellowDark;
}
