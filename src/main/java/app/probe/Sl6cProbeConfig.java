/*
 * Builds the property map lazily on the first getTables call: one mode table of five entries under
 * a fixed name, with table id 0 registered to that name. Later calls return the cached map
 * unchanged.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class Sl6cProbeConfig extends UsbDeviceBase {//SL-6C
    @Override
    public Map getTables() {
        if(this.properties == null) {
            this.properties = new HashMap();
            ModeTable mt = new ModeTable();
            mt.addEntry(0, 512, 256, 0);
            mt.addEntry(1, 512, 256, 0);
            mt.addEntry(2, 512, 128, 32);
            mt.addEntry(3, 512, 128, 32);
            mt.addEntry(4, 512, 128, 32);
            this.properties.put("SL-6C", mt);
            this.tableIds.put(Integer.valueOf(0), "SL-6C");
        }

        return this.properties;
    }

    @Override
    protected int computeLevel(int mode, boolean enabled) {
        if((mode == 0) || (mode == 1)) {
            if(enabled) {
                return 100;
            }
            return 80;
        }if(mode == 4) {
            return 111;
        }
        return 161;
    }
}
