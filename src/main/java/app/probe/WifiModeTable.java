/*
 * Supplies a map of mode tables, built lazily with one table under a fixed name, and a level value
 * for each mode. getTables fills properties only while it is null, so later calls return the same
 * map. computeLevel picks its value from the mode id and the mirror flag, and for other mode ids
 * from getStatus.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

class WifiModeTable extends UsbDeviceBase {

    @Override
    public Map getTables() {
        // The map is built once; the table stored under the fixed name is also recorded in
        // tableIds under id 0.
        if (this.properties == null) {
            this.properties = new HashMap();
            ModeTable table0 = new ModeTable();
            table0.addMode(0, 512, 256, 0);
            table0.addMode(1, 512, 256, 0);
            table0.addMode(2, 512, 128, 32);
            table0.addMode(3, 512, 128, 32);
            table0.addMode(4, 512, 128, 32);
            this.properties.put("UL-1HS", table0);
            this.tableIds.put(0, "UL-1HS");
        }
        return this.properties;
    }

    @Override
    protected int computeLevel(int modeId, boolean mirror) {
        int value = 50;
        switch (modeId) {
            case 0:
            case 1:
                value = mirror ? 83 : 66;
                break;
            case 2:
            case 3:
                value = 125;
                break;
            default:
                // Any mode id outside 0 to 3 depends on getStatus: below 4 gives 111, otherwise
                // 50, so the starting value of 50 is overwritten in every branch.
                value = this.getStatus() < 4 ? 111 : 50;
                break;
        }
        return value;
    }
}
