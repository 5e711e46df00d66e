/*
 * Describes a printer probe whose settings come from one of three nested DeviceConfig profiles,
 * built at construction and switched by setModeAndEnabled. Each profile fills its params, config
 * and state tables in its constructor, then calls configure(), which loads saved left, right and
 * center values with defaults derived from its pulse count. Switching copies the chosen profile's
 * params, config and state references into this delegate and routes getName and computeLimit to
 * it, so inherited code reads the active profile. createSession combines the chosen profile's
 * session geometry with this delegate in a new ImagingController. Labels without the "UX-1C "
 * prefix get no profiles.
 */
package app.device;

public class UxPrinterModel extends ProbeDelegate {

    PaoffMode paoffMode = null;
    PaonMode paonMode = null;
    ModeB modeB = null;

    protected UxPrinterModel(String labels) {
        super(labels);
        // Other labels leave all three profiles null and select none. For matching labels, the
        // closing call selects PaoffMode and copies its tables in.
        if (!labels.startsWith("UX-1C ")) return;
        setLabelPrefix("UXC");

        paoffMode = new PaoffMode(labels);
        paonMode = new PaonMode(labels);
        modeB = new ModeB(labels);
        setModeAndEnabled(0, false);
    }

    public Device3 copy() {
        // The new delegate rebuilds all three profiles from the label, then takes this object's
        // mode and enabled flag, so the same profile ends up selected.
        ProbeDelegate probe = new UxPrinterModel(label);
        probe.setModeAndEnabled(mode, enabled);
        return probe;
    }

    @Override
    public String getName() {
        // Name and limits come from the selected profile, so they change whenever
        // setModeAndEnabled switches it.
        return probe.getName();
    }

    @Override
    protected int computeLimit(final int variant, final boolean mode) {
        return probe.computeLimit(variant, mode);
    }

    @Override
    public void setModeAndEnabled(int mode, boolean enabled) {
        super.setModeAndEnabled(mode, enabled);
        // Mode 0 picks PaoffMode when disabled and PaonMode when enabled; every other mode picks
        // ModeB.
        probe = mode == 0 ? (!enabled ? paoffMode : paonMode) : modeB;
        DeviceConfig wrapper = probe;
        // The profile's params, config and state objects are taken by reference, so inherited code
        // reads the selected tables. A null profile, as with an unmatched label, leaves the
        // previous ones in place.
        if (wrapper != null) {
            params = wrapper.params;
            config = wrapper.config;
            state = wrapper.state;
        }
    }

    @Override
    public boolean isPrinter() {
        return true;
    }

    @Override
    public BaseDevice createSession() {
        ImagingController ic = new ImagingController();
        // The selected wrapper's session gives the geometry; the profile is set before the PA
        // switch below reads it.
        BaseDevice geom = probe.createSession();
        // config points back at this delegate rather than at the selected profile.
        ic.config = this;
        ic.channels = geom.channels;
        ic.width = geom.width;
        ic.height = geom.height;
        ic.depth = geom.depth;
        ic.setPaEnabled(geom.isPaEnabled());
        // This is half the selected profile's pulse count: 80 for PaoffMode (0xa0), and 64 for
        // PaonMode and ModeB (0x80).
        ic.setDepth(probe.params.pulseCount / 2);
        return ic;
    }

    /**
     * Profile selected for mode 0 with the flag enabled. It uses pulseCount 0x80, four 512-line
     * limits and one range per level, and has no flip and no timer.
     */
    protected static class PaonMode extends DeviceConfig {
        protected PaonMode(String labels) {
            super(labels);
            // Labels without the prefix keep the base DeviceConfig values and skip configure().
            // Any label that passed the delegate's own check also passes this one.
            if (!labels.startsWith("UX-1C  ") && !labels.startsWith("UX-1C ")) return;
            setLabelPrefix("UXC");

            // scaleFactor 0 and depthScale 1.1868238 differ from the 45 and 0.8709193 used by the
            // other two profiles.
            params.scaleFactor = 0f;
            params.depthScale = 1.1868238f;
            params.enhanced = false;
            params.pulseCount = 0x80;
            params.lineCount = 0x200;
            params.limits[0] = 0x200;
            params.limits[1] = 0x200;
            params.limits[2] = 0x200;
            params.limits[3] = 0x200;
            params.thresholds[0] = 90;
            params.thresholds[1] = 120;
            params.thresholds[2] = 140;
            params.thresholds[3] = 160;
            params.lookupTable = ArcFactory.getInstance().buildTable(4);
            params.baseScale = 4.0E7f;
            params.divisors[0] = 9;
            params.divisors[1] = 12;
            params.divisors[2] = 14;
            params.divisors[3] = 16;

            config.start = 1;
            config.step = 1;
            config.ranges[0][0] = 50.0f;
            config.ranges[1][0] = 50.0f;
            config.ranges[2][0] = 80.0f;
            config.ranges[3][0] = 80.0f;
            config.rangeCount = 1;
            config.bounds[0][0] = 50.0f;
            config.bounds[1][0] = 50.0f;
            config.bounds[2][0] = 80.0f;
            config.bounds[3][0] = 80.0f;
            config.order = 3;
            config.offsets[0] = 0;
            config.offsets[1] = -7;
            config.offsets[2] = 7;
            config.gainA = 2.5f;
            config.gainB = 5.0f;

            state.mode = 1;
            state.count = 4;
            state.levels[0] = 50.0f;
            state.levels[1] = 50.0f;
            state.levels[2] = 80.0f;
            state.levels[3] = 80.0f;
            state.interval = 20;
            state.window = 16;
            // 512 × 2 / 5 in integer arithmetic gives 204.
            state.focus = params.lineCount * 2 / 5;
            state.spacing = 16;
            state.limit = 64;
            state.repeat = 4;
            state.frequencies[0] = 2500;
            state.frequencies[1] = 3200;
            state.frequencies[2] = 4000;
            state.frequencies[3] = 5000;
            state.scale = 2.5f;
            state.tail = 16;
            state.variant = 1;
            state.offsets[0] = 0;
            state.enabled = false;
            state.pad = 4;
            state.levelValues[0] = 50;
            state.levelValues[1] = 50;
            state.levelValues[2] = 80;
            state.levelValues[3] = 80;
            state.padB = 4;
            state.frequencies2[0] = 2000;
            state.frequencies2[1] = 2500;
            state.frequencies2[2] = 3200;
            state.frequencies2[3] = 4000;
            state.tailB = 8;
            state.scaleB = 2.5f;
            state.variantB = 1;
            state.offsetsB[0] = 0;
            state.countB = 3;
            state.table[0] = 255;
            state.table[1] = 128;
            state.table[2] = 64;
            state.flag = false;

            // configure() runs last because its preference defaults read the params.pulseCount set
            // above.
            configure();
        }

        @Override
        public String getName() {
            return "UX-1CA_PAON";
        }

        @Override
        public int getVariant() {
            return 0;
        }

        @Override
        protected int computeLimit(final int variant, final boolean mode) {
            // Variants 0 and 1 give 0x42 (66) when mode is true and 0x33 (51) otherwise; any other
            // variant gives 0x5f (95).
            return (variant == 0 || variant == 1) ? (mode ? 0x42 : 0x33) : 0x5f;
        }

        @Override
        protected void configure() {
            super.configure();
            // These calls come after super.configure(), so they override whatever margin and
            // inversion it set.
            setMargin(40);
            setInverted(false);
            PrefStore p = PrefStore.getInstance(null);
            // Saved preferences win. The defaults sit 30 either side of half the pulse count, here
            // 34, 94 and 64.
            leftValue = p.getInt(keyLeft(), (params.pulseCount / 2 - 30));
            rightValue = p.getInt(keyRight(), (params.pulseCount / 2 + 30));
            centerValue = p.getInt(keyCenter(), (params.pulseCount / 2));
        }

        @Override
        public BufferFlip createFlip() {
            // This profile applies no row or column reordering.
            return null;
        }

        @Override
        public FrameBuffer createBuffer() {
            return super.createBuffer();
        }

        @Override
        public boolean isWideMode() {
            return false;
        }

        @Override
        public ProbeStatus createStatus() {
            // Unlike the other two profiles, this one also sets step and flags on the status,
            // besides count and limit.
            ProbeStatus stat = super.createStatus();
            stat.setCount(2);
            stat.setLimit(3);
            stat.setStep(1);
            stat.setFlags(true, 48);
            return stat;
        }

        @Override
        public BeamFormer createTimer() {
            return null;
        }
    }

    /**
     * Profile selected for mode 0 with the flag disabled, which is the selection right after
     * construction. It uses pulseCount 0xa0 and a larger ladder of thresholds and divisors.
     */
    protected static class PaoffMode extends DeviceConfig {
        protected PaoffMode(String labels) {
            super(labels);
            if (!labels.startsWith("UX-1C  ") && !labels.startsWith("UX-1C ")) return;
            setLabelPrefix("UXC");

            params.scaleFactor = 45.0f;
            params.depthScale = 0.8709193f;
            params.enhanced = false;
            params.pulseCount = 0xa0;
            params.lineCount = 0x200;
            params.limits[0] = 0x200;
            params.limits[1] = 0x200;
            params.limits[2] = 0x200;
            params.limits[3] = 0x200;
            params.thresholds[0] = 90;
            params.thresholds[1] = 160;
            params.thresholds[2] = 220;
            // 0x131 is 305.
            params.thresholds[3] = 0x131;
            params.lookupTable = ArcFactory.getInstance().buildTable(4);
            params.baseScale = 4.0E7f;
            params.divisors[0] = 9;
            params.divisors[1] = 16;
            params.divisors[2] = 22;
            params.divisors[3] = 31;

            config.start = 1;
            config.step = 1;
            config.ranges[0][0] = 40.0f;
            config.ranges[1][0] = 60.0f;
            config.ranges[2][0] = 80.0f;
            config.ranges[3][0] = 100.0f;
            config.rangeCount = 1;
            config.bounds[0][0] = 40.0f;
            config.bounds[1][0] = 60.0f;
            config.bounds[2][0] = 80.0f;
            config.bounds[3][0] = 100.0f;
            config.order = 3;
            config.offsets[0] = 0;
            config.offsets[1] = -7;
            config.offsets[2] = 7;
            config.gainA = 3.2f;
            config.gainB = 5.0f;

            state.mode = 1;
            state.count = 4;
            state.levels[0] = 40.0f;
            state.levels[1] = 60.0f;
            state.levels[2] = 80.0f;
            state.levels[3] = 100.0f;
            state.interval = 20;
            state.window = 16;
            // With lineCount 512 this gives 204 - 12 = 192.
            state.focus = params.lineCount * 2 / 5 - 12;
            state.spacing = 16;
            state.limit = 64;
            state.repeat = 4;
            // Each frequency here is half of PaonMode's at the same level, and frequencies2
            // repeats the same four values.
            state.frequencies[0] = 1250;
            state.frequencies[1] = 1600;
            state.frequencies[2] = 2000;
            state.frequencies[3] = 2500;
            state.scale = 2.5f;
            state.tail = 16;
            state.variant = 1;
            state.offsets[0] = 0;
            state.enabled = false;
            state.pad = 4;
            state.levelValues[0] = 40;
            state.levelValues[1] = 60;
            state.levelValues[2] = 80;
            state.levelValues[3] = 100;
            state.padB = 4;
            state.frequencies2[0] = 1250;
            state.frequencies2[1] = 1600;
            state.frequencies2[2] = 2000;
            state.frequencies2[3] = 2500;
            state.tailB = 8;
            state.scaleB = 2.5f;
            state.variantB = 1;
            state.offsetsB[0] = 0;
            state.countB = 3;
            state.table[0] = 255;
            state.table[1] = 128;
            state.table[2] = 64;
            state.flag = false;

            configure();
        }

        @Override
        public String getName() {
            return "UX-1CA_PAOFF";
        }

        /**
         * PaoffMode alone reports variant 1; PaonMode and ModeB report 0.
         */
        @Override
        public int getVariant() {
            return 1;
        }

        @Override
        protected int computeLimit(final int variant, final boolean mode) {
            // Variants 0 and 1 give 0x6f (111), and others give 0xc8 (200), regardless of mode.
            return (variant == 0 || variant == 1) ? 0x6f : 0xc8;
        }

        @Override
        protected void configure() {
            super.configure();
            setMargin(40);
            setInverted(false);
            PrefStore p = PrefStore.getInstance(null);
            // With pulseCount 0xa0 the preference defaults are 50, 110 and 80.
            leftValue = p.getInt(keyLeft(), (params.pulseCount / 2 - 30));
            rightValue = p.getInt(keyRight(), (params.pulseCount / 2 + 30));
            centerValue = p.getInt(keyCenter(), (params.pulseCount / 2));
        }

        @Override
        public BufferFlip createFlip() {
            return null;
        }

        @Override
        public FrameBuffer createBuffer() {
            return super.createBuffer();
        }

        @Override
        public ProbeStatus createStatus() {
            ProbeStatus stat = super.createStatus();
            stat.setCount(2);
            stat.setLimit(2);
            return stat;
        }

        @Override
        public BeamFormer createTimer() {
            float[] labels = new float[4];
            // The array index is read before getScaleFor(i++) increments i, so labels[k] =
            // getScaleFor(k) for k = 0..3.
            for (int i = 0; i < labels.length; labels[i] = getScaleFor(i++)) {
                ;
            }
            int pulseCount = getPulseCount();
            int lineCount = getLineCount();
            BeamFormer timer = new BeamFormer();
            // 45.0 and 0.8709192967451703 repeat this profile's scaleFactor and depthScale in
            // double precision.
            timer.initAltFilters(pulseCount, lineCount, 45.0, 0.8709192967451703,
                0.12217304763960307, labels);
            return timer;
        }
    }

    /**
     * Profile for any non-zero mode. It uses two ranges per level stepped by 2, lower thresholds,
     * five-entry offset tables, split and wide output, and a BufferFlip that reverses rows and
     * column blocks.
     */
    protected static class ModeB extends DeviceConfig {
        protected ModeB(String labels) {
            super(labels);
            if (!labels.startsWith("UX-1C ")) return;
            setLabelPrefix("UXC");

            params.scaleFactor = 45.0f;
            params.depthScale = 0.8709193f;
            params.enhanced = false;
            params.pulseCount = 0x80;
            params.lineCount = 0x200;
            params.limits[0] = 0x1f6;
            params.limits[1] = 0x1f6;
            params.limits[2] = 0x1f6;
            params.limits[3] = 0x1f6;
            params.thresholds[0] = 20;
            params.thresholds[1] = 40;
            params.thresholds[2] = 60;
            params.thresholds[3] = 80;
            params.lookupTable = ArcFactory.getInstance().buildTable(4);
            params.baseScale = 4.0E7f;
            params.divisors[0] = 2;
            params.divisors[1] = 4;
            params.divisors[2] = 6;
            params.divisors[3] = 8;

            config.start = 1;
            // step is 2 here, while PaonMode and PaoffMode use step 1.
            config.step = 2;
            config.ranges[0][0] = 6.0f;
            config.ranges[0][1] = 15.0f;
            config.ranges[1][0] = 9.0f;
            config.ranges[1][1] = 20.0f;
            config.ranges[2][0] = 12.0f;
            config.ranges[2][1] = 25.0f;
            config.ranges[3][0] = 15.0f;
            config.ranges[3][1] = 30.0f;
            // rangeCount 2 matches the second column filled in ranges and bounds above.
            config.rangeCount = 2;
            config.bounds[0][0] = 4.0f;
            config.bounds[0][1] = 9.0f;
            config.bounds[1][0] = 9.0f;
            config.bounds[1][1] = 15.0f;
            config.bounds[2][0] = 9.0f;
            config.bounds[2][1] = 20.0f;
            config.bounds[3][0] = 12.0f;
            config.bounds[3][1] = 25.0f;
            config.gainA = 7.5f;
            config.gainB = 10.0f;
            config.order = 3;
            config.offsets[0] = 0;
            config.offsets[1] = -7;
            config.offsets[2] = 7;

            state.mode = 0;
            state.count = 4;
            state.levels[0] = 6.0f;
            state.levels[1] = 12.0f;
            state.levels[2] = 20.0f;
            state.levels[3] = 25.0f;
            state.interval = 10;
            state.window = 16;
            // With lineCount 512 this gives 512 / 2 - 12 = 244.
            state.focus = params.lineCount / 2 - 12;
            state.repeat = 4;
            state.frequencies[0] = 1250;
            state.frequencies[1] = 2000;
            state.frequencies[2] = 3200;
            state.frequencies[3] = 4000;
            state.scale = 6.6666665f;
            state.tail = 16;
            // variant and variantB are 5 here, with five offsets filled, against 1 and a single
            // offset in the other two profiles.
            state.variant = 5;
            state.offsets[0] = 0;
            state.offsets[1] = -7;
            state.offsets[2] = -12;
            state.offsets[3] = 7;
            state.offsets[4] = 12;
            // enabled and flag are true only in this profile.
            state.enabled = true;
            state.pad = 4;
            state.levelValues[0] = 6;
            state.levelValues[1] = 12;
            state.levelValues[2] = 20;
            state.levelValues[3] = 25;
            state.padB = 4;
            state.frequencies2[0] = 1250;
            state.frequencies2[1] = 2000;
            state.frequencies2[2] = 3200;
            state.frequencies2[3] = 4000;
            state.tailB = 8;
            state.scaleB = 6.6666665f;
            state.variantB = 5;
            state.offsetsB[0] = 0;
            state.offsetsB[1] = -7;
            state.offsetsB[2] = -12;
            state.offsetsB[3] = 7;
            state.offsetsB[4] = 12;
            state.countB = 3;
            state.table[0] = 255;
            state.table[1] = 128;
            state.table[2] = 64;
            state.flag = true;

            configure();
        }

        @Override
        public String getName() {
            return "UX-1CB";
        }

        @Override
        public int getVariant() {
            return 0;
        }

        @Override
        protected int computeLimit(final int variant, final boolean mode) {
            // Variants 0 and 1 give 0x51 (81); others give 0x8e (142).
            return (variant == 0 || variant == 1) ? 0x51 : 0x8e;
        }

        @Override
        protected void configure() {
            super.configure();
            setMargin(40);
            // Unlike the other two profiles, this one is inverted. Its preference defaults are 34,
            // 94 and 64 from pulseCount 0x80.
            setInverted(true);
            PrefStore p = PrefStore.getInstance(null);
            leftValue = p.getInt(keyLeft(), (params.pulseCount / 2 - 30));
            rightValue = p.getInt(keyRight(), (params.pulseCount / 2 + 30));
            centerValue = p.getInt(keyCenter(), (params.pulseCount / 2));
        }

        @Override
        public BufferFlip createFlip() {
            BufferFlip flip = super.createFlip();
            // With lineCount 512, reverseRowOrder mirrors 512-byte rows and extractReversedRange
            // moves 256-byte blocks. halfScale stays off, so offset and length are used as given.
            flip.rowBytes = params.lineCount;
            flip.columnBytes = params.lineCount / 2;
            flip.flipRows = true;
            flip.reverseColumns = true;
            flip.halfScale = false;
            return flip;
        }

        @Override
        public FrameBuffer createBuffer() {
            return super.createBuffer();
        }

        @Override
        public boolean isSplit() {
            // Only ModeB overrides isSplit.
            return true;
        }

        @Override
        public boolean isWideMode() {
            return true;
        }

        @Override
        public ProbeStatus createStatus() {
            // Only the count is set here; the rest stays as super.createStatus() returns it.
            ProbeStatus stat = super.createStatus();
            stat.setCount(2);
            return stat;
        }

        @Override
        public BaseDevice createSession() {
            return super.createSession();
        }

        @Override
        public BeamFormer createTimer() {
            float[] labels = new float[4];
            // The scale collection and filter setup are the same as in PaoffMode's timer.
            for (int i = 0; i < labels.length; labels[i] = getScaleFor(i++)) {
                ;
            }
            int pulseCount = getPulseCount();
            int lineCount = getLineCount();
            BeamFormer timer = new BeamFormer();
            timer.initAltFilters(pulseCount, lineCount, 45.0, 0.8709192967451703,
                0.12217304763960307, labels);
            return timer;
        }
    }
}
