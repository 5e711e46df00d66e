/*
 * Wraps the RenderScript kernel built from the 32-bit and 64-bit bitcode supplied by AppHolder.
 * Gain and threshold are written to script globals 0 and 1 and cached in fields. runEnhance
 * invokes script function 1 with an input and an output allocation.
 */
package app.device;

import android.os.Process;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class EnhancerScript extends ScriptC {
    private static boolean is64Bit = Process.is64Bit();
    private Element byteElement;
    private int gain = 1;
    private Element intElement;
    private int threshold;

    public EnhancerScript(RenderScript renderScript) {
        super(renderScript, "imageexenhancer_full", AppHolder.getBitCode32(), AppHolder.getBitCode64());
        this.intElement = Element.I32(renderScript);
        this.threshold = 0;
        this.byteElement = Element.U8(renderScript);
    }

    public synchronized void setGain(int gain) {
        setVar(0, gain);
        this.gain = gain;
    }

    public synchronized void setThreshold(int threshold) {
        setVar(1, threshold);
        this.threshold = threshold;
    }

    public void runEnhance(Allocation input, Allocation output) {
        // Each packed allocation takes 32 bytes on 64-bit RenderScript and 4 bytes on 32-bit, so
        // two need 64 or 8.
        FieldPacker fieldPacker = new FieldPacker(is64Bit ? 64 : 8);
        fieldPacker.addObj(input);
        fieldPacker.addObj(output);
        invoke(1, fieldPacker);
    }
}
