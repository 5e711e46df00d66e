package com.mimero.magneticpositiondemo.jni;

/**
 * Magnetic needle positioning; the viewers only pass its line on to the image view.
 */
public class Needle {
    /**
     * Holds no data. The viewers and the image view only store it and pass it on.
     */
    public static class NeedleLine {
    }
}
