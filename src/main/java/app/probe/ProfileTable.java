package app.probe;

import java.util.HashMap;
import java.util.Map;

class ProfileTable extends UsbDeviceBase {

    /**
     * Builds a single mode table lazily on the first call and returns the same map afterwards.
     */
    @Override
    public Map getTables() {
        if (properties == null) {
            properties = new HashMap<>();
            properties.put("UL-1E", new ModeTable(512, 160, 32));
            tableIds.put(0, "UL-1E");
        }
        return properties;
    }

    @Override
    protected int computeLevel(int mode, boolean enabled) {
        // Modes 0 and 1 give 100 or 80; mode 4 gives 111; any other, such as 2, gives 161.
        if (mode != 0 && mode != 1) {
            return mode == 4 ? 111 : 161;
        }
        return enabled ? 100 : 80;
    }
}
