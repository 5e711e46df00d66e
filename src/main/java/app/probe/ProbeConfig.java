/*
 * Provides one shared instance, INSTANCE, whose public fields hold a gain curve, a parameter
 * provider and a map listener.
 */
package app.probe;

import java.util.Map;

class ProbeConfig {

    public static final ProbeConfig INSTANCE = new ProbeConfig();

    public GainCurve decoder;
    public ParamsProvider store;
    public DataListener listener;

    interface DataListener {
        void onData(Map data);
    }

    void storeBytes(byte[] raw, String key) {
    }
}
