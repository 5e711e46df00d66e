/*
 * Lazily builds a one-entry mode table keyed by a fixed model name, registers it under id 0, and
 * maps level indices to fixed values.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

class DeviceModelMap extends UsbDeviceBase {
    @Override
    public Map getTables() {
        final String modelName = "SS-6H";

        if (properties == null) {
            properties = new HashMap<String, ModeTable>();
            properties.put(modelName, new ModeTable(512, 128, 32));
            tableIds.put(0, modelName);
        }

        return properties;
    }

    @Override
    protected int computeLevel(int i, boolean isMax) {
        // Only indices 0 and 1 depend on isMax; every other index, listed or not, gives a fixed
        // value.
        switch (i) {
            case 0:
            case 1:
                return isMax ? 100 : 80;
            case 2:
                return 161;
            case 3:
                return 161;
            case 4:
                return 111;
        }

        return 161;
    }
}
