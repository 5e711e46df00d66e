package app.enhance;

import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.util.Log;

/**
 * Detail enhancement of a B-mode frame: each sample is sharpened against its neighbours on the
 * line, by the level set. The work is done in Java; the RenderScript context is kept for the
 * enhancer script.
 */
public class DetailEnhancer {
    private static DetailEnhancer instance;
    private RenderScript renderScript;
    private Script script;
    private boolean timingEnabled;
    private int level;
    private int mode;

    public static synchronized DetailEnhancer getInstance() {
        if (instance == null) {
            instance = new DetailEnhancer();
        }
        return instance;
    }

    public synchronized void setContext(RenderScript rs, Script script) {
        this.renderScript = rs;
        this.script = script;
    }

    public void setTimingEnabled(boolean enabled) {
        this.timingEnabled = enabled;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns a new frame of lines x samples bytes; mode 0 or level 0 gives a plain copy.
     */
    public byte[] enhance(byte[] data, int lines, int samples) {
        long start = System.currentTimeMillis();
        // The output has lines*samples bytes, so data must hold at least that many.
        byte[] out = new byte[lines * samples];
        for (int line = 0; line < lines; line++) {
            for (int s = 0; s < samples; s++) {
                int i = line * samples + s;
                int v = data[i] & 255;
                // At either end of a line the missing neighbour takes the sample's own value, so
                // the edges get a smaller boost.
                int prev = s > 0 ? data[i - 1] & 255 : v;
                int next = s < samples - 1 ? data[i + 1] & 255 : v;
                // The boost is level/4 of the second difference. For example, v 100 with
                // neighbours 80 and 90 at level 2 gives 100 + 2*30/4 = 115.
                int e = mode == 0 ? v : v + level * (2 * v - prev - next) / 4;
                // The value can fall below 0 or rise above 255 before this clamp.
                out[i] = (byte) Math.max(0, Math.min(255, e));
            }
        }
        if (timingEnabled) {
            Log.d("DetailEnhancer", "enhance " + (System.currentTimeMillis() - start) + " ms");
        }
        return out;
    }
}
