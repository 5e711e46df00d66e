/*
 * Builds one mode table on first use, stores it under the key "SL-7C" with table id 0, and maps a
 * mode index and a flag to a fixed level number.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

class CameraModelTable extends UsbDeviceBase {
    @Override
    public Map getTables() {
        // The map is built only on the first call and reused afterwards, so the tableIds entry for
        // id 0 is added only once.
        if (this.properties == null) {
            this.properties = new HashMap();
            final ModeTable value = new ModeTable();
            value.addMode(0, 512, 256, 0);
            value.addMode(1, 512, 256, 0);
            value.addMode(2, 512, 128, 32);
            value.addMode(3, 512, 128, 32);
            value.addMode(4, 512, 128, 32);
            this.properties.put("SL-7C", value);
            this.tableIds.put(0, "SL-7C");
        }
        return this.properties;
    }

    @Override
    protected int computeLevel(final int i, final boolean _initialized) {
        // Indexes 0 and 1 give 100 when the flag is set and 80 otherwise. Index 4 gives 111. Every
        // other index gives 161, whatever the flag, and that includes negative indexes.
        if (i == 0 || i == 1) {
            if (_initialized) {
                return 100;
            }
            return 80;
        }
        else {
            if (i == 4) {
                return 111;
            }
            return 161;
        }
    }
}
