/*
 * Configures a ConvexProbeBase with fixed scan parameters: 128 pulses over 512 lines, four
 * ascending limit and threshold steps, and a lookup table from ArcFactory.buildTable(1.0f). It
 * also sets unit divisors and six named presets.
 */
package app.device;

public class PresetProbeDevice extends ConvexProbeBase {

    public PresetProbeDevice( String id) {
        super(id);

        this.setLabelPrefix("WMP");
        params.scaleFactor = 16.0f;
        params.depthScale = 1.3962634f;
        params.enhanced = false;

        params.offset = 0.0f;
        params.pulseCount = 128;

        params.lineCount = 512;
        params.limits[0] = 280;
        params.limits[1] = 392;
        params.limits[2] = 450;
        params.limits[3] = 512;

        params.thresholds[0] = 100;
        params.thresholds[1] = 140;
        params.thresholds[2] = 160;
        params.thresholds[3] = 180;

        params.lookupTable = ArcFactory.getInstance().buildTable(1.0f);
        params.baseScale = 2.222222E06f;
        for (int i = 0; i < 4; i++) params.divisors[i] = 1;

        // Each preset names a study with a gain, from 40 for kidney up to 80 for abdomen, and a
        // zoom from 1 to 3.
        final String presets = "{"
                + "'abdomen':{'gain':80,'zoom':3},"
                + "'gynecology':{'gain':60,'zoom':2},"
                + "'obstetric':{'gain':60,'zoom':2},"
                + "'cardiac':{'gain':60,'zoom':2},"
                + "'urology':{'gain':60,'zoom':2},"
                + "'kidney':{'gain':40,'zoom':1}}";

        this.setPresets(presets);
    }
}
