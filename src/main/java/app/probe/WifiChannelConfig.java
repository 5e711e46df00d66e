/*
 * Holds the Wi-Fi channel setting for a probe node. The constructor builds the selectable channel
 * list from the module type: channels 1–13, followed by a module-specific set of higher-numbered
 * channels. It also records the starting channel. setChannel changes the value only when the node
 * is ready, and then reports to the owner unless flagB is set.
 */
package app.probe;

public class WifiChannelConfig extends ProbeNode {

    private int channel;

    private int initialChannel;
    private int[] allChannels;

    /**
     * Only the module-specific channels, or null when the module type adds none.
     */
    private int[] bandChannels;

    private boolean extendedBand = false;

    public WifiChannelConfig(boolean ready, boolean flagB, String moduleType, int currentChannel) {
        this.type = ProbeConstants.ConfigKey.WIFI_CHANNEL.toString();
        this.ready = ready;
        this.flagB = flagB;
        this.channel = currentChannel;
        this.initialChannel = currentChannel;
        int[] normal = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        int[] special = null;
        // moduleType must be non-null, or equals throws.
        if (moduleType.equals(ProbeConstants.ModuleType.WIFI_MODUAL_3200.toString())) {
            special = null;
        } else if (moduleType.equals(ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString())) {
            special = new int[]{40, 44, 48, 149, 153, 157, 161, 165};
        } else if (moduleType.equals(ProbeConstants.ModuleType.WIFI_MODUAL_3235.toString())) {
            special = new int[]{36, 40, 44, 48, 149, 153, 157, 161, 165};
            this.extendedBand = true;
        }
        // 13 matches normal.length. Example: BM23 gives 13 + 8 = 21 channels and 3235 gives 13 + 9
        // = 22. 3200 or any unlisted type gives 13, with bandChannels null.
        int size = 13;
        if (special != null) {
            size += special.length;
        }
        int[] allChannels = new int[size];
        System.arraycopy(normal, 0, allChannels, 0, normal.length);
        if (special != null) {
            System.arraycopy(special, 0, allChannels, normal.length, special.length);
        }
        this.allChannels = allChannels;
        this.bandChannels = special;
    }


    public int getChannel() {
        return this.channel;
    }

    public void setChannel(int channel) {
        // When not ready, the call does nothing at all. When ready, the owner is notified only if
        // flagB is false.
        if (this.ready) {
            this.channel = channel;
            activate();
        }
        if (this.ready && !this.flagB) {
            if (owner != null) {
                owner.onResult(this);
            }
        }
    }


    // Channel given at construction.
    public int getInitialChannel() {
        return initialChannel;
    }
}
