/*
 * Base type with no-op binding hooks, plus seven enums that turn string keys into constants. Each
 * enum stores a label and returns it from toString, so callers use toString() as a map or type
 * key. For example, ImageFeature.COMPOUND.toString() looks up a node in a mode graph, and
 * SystemKey.TRANSDUCER.toString() sets an option node's type. Keys must match the labels exactly,
 * case included.
 */
package app.probe;

public abstract class ProbeConstants {

    /**
     * Does nothing here; subclasses that hold linked state override it.
     */
    public void bindTo(ProbeConstants other) {

    }

    /**
     * The default has no value; callers must handle null unless a subclass overrides this.
     */
    public Object getValue() {
        return null;
    }

    /**
     * Labels are lower-case and underscore-separated, and differ from the constant names where
     * words are joined, as IMAGEUNITCHECKER shows.
     */
    public enum SystemKey {
        TRANSDUCER("transducer"),
        BUILD_IN_PA("build_in_pa"),
        BASE("base"),
        GRAY_MAP("gray_map"),
        MODE("mode"),
        LIVE("live"),
        ZOOM("zoom"),
        GAIN("gain"),
        BM_LINE("bm_line"),
        AP("ap"),
        MAGNETIC_READ("magnetic_read"),
        MAGNETIC_CALIBRATION_SET("magnetic_calibration_set"),
        MAGNETIC_CALIBRATION("magnetic_calibration"),
        IMAGEUNITCHECKER("image_unit_checker");

        private final String label;

        private SystemKey(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public enum ScanMode {
        MODE_B("mode_b"),
        MODE_BC("mode_bc"),
        MODE_BP("mode_bp"),
        MODE_BD("mode_bd"),
        MODE_BM("mode_bm"),
        MODE_CW("mode_cw");

        private final String label;

        private ScanMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public enum ImageFeature {
        IMAGE_ENHANCE("image_enhance"),
        DYNAMIC_RANGE("dynamic_range"),
        HARMONIC("harmonic"),
        FOCUS("focus"),
        COMPOUND("compound"),
        VGAIN("vgain"),
        BIOPSY_ENHANCE("biopsy_enhance");

        private String label;

        private ImageFeature(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public enum ColorKey {
        COLOR_POWER_FOCUS("color_power_focus"),
        COLOR_F0("color_f0"),
        COLOR_POWER_GAIN("color_power_gain"),
        COLOR_POWER_WF("color_power_wf"),
        COLOR_POWER_PRF("color_power_prf"),
        COLOR_POWER_QUADRANGLE("color_power_quadrangle");

        private final String label;

        private ColorKey(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public enum PowerKey {
        PW_FOCUS("pw_focus"),
        PW_F0("pw_f0"),
        PW_PRF("pw_prf"),
        PW_VOLUME("pw_volume"),
        PW_STEER("pw_steer"),
        PW_GAIN("pw_gain"),
        PW_DYNAMIC_RANGE("pw_dynamic_range"),
        PW_ANGLE("pw_angle"),
        PW_SINGLE_TASK("pw_single_task");

        private final String label;

        private PowerKey(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public enum ConfigKey {
        WIFI_CHANNEL("wifi_channel"),
        /**
         * Unlike every other label in these enums, this one is upper-case, so a lower-case lookup
         * will not match it.
         */
        PROBE_SN("PROBE_SN");

        private final String label;

        private ConfigKey(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * The labels keep the constant names' spelling, so lookups must use them verbatim.
     */
    public enum ModuleType {
        WIFI_MODUAL_3200("wifi_modual_3200"),
        WIFI_MODUAL_BM23("wifi_modual_bm23"),
        WIFI_MODUAL_3235("wifi_modual_3235");

        private final String label;

        private ModuleType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {

            return this.label;
        }
    }
}
