/*
 * Bridges a USB device to the Config transport. attach stores the device as link and installs a
 * DeviceLink callback on it. That callback reads and writes live settings on the data listener
 * when the listener is a ProbeSession, hands data maps to that listener, and keeps the connected
 * flag in step with the device. The constructor registers a reconnect handler with the shared USB
 * registry, and only stop removes it. A device reset and a registry reconnect both clear the flag
 * and then go through disconnect.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class DeviceConnection extends Config {
    public UsbDeviceBase link;
    /**
     * Raised by the device's start callback, and cleared by its reset callback or by a registry
     * reconnect.
     */
    public boolean connected = false;
    public Config.StateListener stateListener;
    public Config.DataListener dataListener;
    private boolean stopped = false;
    public ReconnectHandler reconnectHandler = new ReconnectHandler();

    public DeviceConnection() {
        // The same handler object is added here and removed in stop, which is why it is kept in a
        // field.
        UsbManager.UsbDeviceRegistry.getInstance(null).addListener(reconnectHandler);
    }

    @Override
    public void onTick(int tickCount) {
        // link is assigned only in attach, so attach must run before this, stop, startStreaming
        // and disconnect.
        link.restart();
    }

    @Override
    public void stop() {
        link.stop();
        UsbManager.UsbDeviceRegistry.getInstance(null).removeListener(reconnectHandler);
        this.stopped = true;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public void startStreaming() {
        link.startStreaming();
    }

    @Override
    public void setStateListener(Config.StateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setDataListener(Config.DataListener listener) {
        this.dataListener = listener;
    }

    public void attach(UsbDeviceBase device) {
        this.link = device;

        device.setListener(new DeviceLink() {

            @Override
            public void loadBytes(byte[] data) {
            }

            @Override
            public boolean isReady() {
                // True only when the listener is a ProbeSession whose LIVE setting is an enabled
                // ChannelSwitch. Any other listener or setting type gives false.
                boolean ready = false;
                if (DeviceConnection.this.dataListener instanceof ProbeSession) {
                    ProbeConstants setting = ((ProbeSession)DeviceConnection.this.dataListener).getSetting(ProbeConstants.SystemKey.LIVE.toString());
                    if (setting instanceof ChannelSwitch) {
                        ready = ((ChannelSwitch) setting).isEnabled();
                    }
                }
                return ready;
            }

            @Override
            public void start() {
                // The flag is raised before onConnected, so a listener that calls isConnected from
                // the callback already sees true.
                DeviceConnection.this.connected = true;
                if (DeviceConnection.this.stateListener != null) {
                    DeviceConnection.this.stateListener.onConnected();
                }
            }

            @Override
            public void stop() {
            }

            @Override
            public void reset() {
                // Clearing the flag first means isConnected is already false when disconnect fires
                // onDisconnected.
                DeviceConnection.this.connected = false;
                DeviceConnection.this.disconnect();
            }

            @Override
            public byte[] readBytes() {
                return DeviceConnection.this.dataListener != null ?
                        DeviceConnection.this.dataListener.read("") : null;
            }

            @Override
            public boolean isActive() {
                boolean active = false;
                if (DeviceConnection.this.dataListener instanceof ProbeSession) {
                    // Same pattern as isReady, but on the BUILD_IN_PA setting read as a
                    // ChannelGroup.
                    ProbeConstants setting = ((ProbeSession)DeviceConnection.this.dataListener).getSetting(ProbeConstants.SystemKey.BUILD_IN_PA.toString());
                    if (setting instanceof ChannelGroup) {
                        active = ((ChannelGroup) setting).isActive();
                    }
                }
                return active;
            }

            @Override
            public void sendBytes(byte[] data) {
                // Bytes go out only while the device holds a pending command buffer, wrapped in a
                // one-entry map under socket_state. Clearing the buffer afterwards drops later
                // calls until a new buffer is set.
                if (device.commandBuffer != null) {
                    Map packet = new HashMap();
                    packet.put("socket_state", data);
                    DeviceConnection.this.dataListener.onData(packet);
                    device.commandBuffer = null;
                }
            }

            @Override
            public int getStatus() {
                // Reads the TRANSDUCER setting that setLevel writes and returns its current index.
                // It returns 0 when the listener is not a ProbeSession or the setting is not a
                // ValueHolder.
                int level = 0;
                if (DeviceConnection.this.dataListener instanceof ProbeSession) {
                    ProbeConstants setting = ((ProbeSession)DeviceConnection.this.dataListener).getSetting(ProbeConstants.SystemKey.TRANSDUCER.toString());
                    if (setting instanceof ValueHolder) {
                        level = ((ValueHolder) setting).getCurrentIndex();
                    }
                }
                return level;
            }

            @Override
            public void setLevel(int level) {
                if (DeviceConnection.this.dataListener instanceof ProbeSession) {
                    ProbeConstants setting = ((ProbeSession)DeviceConnection.this.dataListener).getSetting(ProbeConstants.SystemKey.TRANSDUCER.toString());
                    if (setting instanceof ValueHolder) {
                        ((ValueHolder) setting).accept(level);
                    }
                }
            }

            @Override
            public void setPair(byte first, byte second) {
            }

            @Override
            public void writeBytes(byte[] data) {
            }

            @Override
            public void applyParams(Map params) {
                // A null map or a missing listener drops the params.
                if (params != null && DeviceConnection.this.dataListener != null) {
                    DeviceConnection.this.dataListener.onData(params);
                }
            }
        });
    }

    /**
     * Throws if link is still null. Reset and reconnect both come through here.
     */
    public void disconnect() {
        this.link.stop();
        if (this.stateListener != null)
            this.stateListener.onDisconnected();
    }

    private class ReconnectHandler implements UsbManager.UsbDeviceRegistry.ConnectionListener {
        @Override
        public void onReconnect() {
            // A reconnect tears down the current link and notifies the listener of disconnection,
            // and the connected flag is cleared.
            DeviceConnection.this.connected = false;
            DeviceConnection.this.disconnect();
        }

        @Override
        public void onReconnectFailed() {
        }
    }
}
