/*
 * Connects a USB device socket to a session. The constructor registers a close listener with the
 * USB registry, and stop removes it. attachSocket installs a DeviceLink that forwards device data
 * to dataSink and reports an open connection. When dataSink is a ProbeSession, the link also reads
 * the LIVE setting and reads and writes the TRANSDUCER setting. connected turns true when the link
 * starts and false when the link resets or the registry reports a close; both of those paths call
 * closeSession. attachSocket must run before onFrameRate, stop, flush or closeSession, which all
 * dereference socket.
 */
package app.probe;

import app.probe.UsbDeviceRegistry;
import java.util.HashMap;
import java.util.Map;

public class SessionController extends Config {
    public boolean connected = false;
    private boolean closed = false;
    public Config.StateListener openCallback;
    public Config.DataListener dataSink;
    public UsbDeviceBase socket;
    public CloseListener stateListener = new CloseListener();

    /**
     * The listener stays registered until stop removes it.
     */
    public SessionController() {
        UsbDeviceRegistry.getInstance(null).addListener(stateListener);
    }

    @Override
    public void onFrameRate(int rate) {
        this.socket.restart();
    }

    @Override
    public void stop() {
        this.socket.stop();
        UsbDeviceRegistry.getInstance(null).removeListener(stateListener);
        closed = true;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void flush() {
        socket.start2();
    }

    @Override
    public void setOpenCallback(Config.StateListener callback) {
        openCallback = callback;
    }

    @Override
    public void setDataSink(Config.DataListener sink) {
        dataSink = sink;
    }

    public void attachSocket(final UsbDeviceBase sock) {
        socket = sock;
        socket.setListener(new DeviceLink() {
            @Override
            public void applyParams(Map p) {
                // A null map or an unset sink drops the data.
                if (p != null && dataSink != null) {
                    dataSink.onData(p);
                }
            }

            @Override
            public void loadBytes(byte[] state) {
            }

            @Override
            public void stop() {
            }

            @Override
            public byte[] readBytes() {
                return dataSink != null ? dataSink.encode("") : null;
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public boolean isReady() {
                // Ready only when the sink is a ProbeSession whose LIVE setting is an enabled
                // ChannelSwitch.
                if (dataSink instanceof ProbeSession) {
                    ProbeSession px = (ProbeSession) dataSink;
                    ProbeConstants s = px.getSetting(ProbeConstants.SystemKey.LIVE.toString());
                    if (s instanceof ChannelSwitch) {
                        return ((ChannelSwitch) s).isEnabled();
                    }
                }
                return false;
            }

            @Override
            public void setLevel(int idx) {
                // Writes the index into the TRANSDUCER setting when it is a ValueHolder; otherwise
                // the call does nothing.
                if (dataSink instanceof ProbeSession) {
                    ProbeSession p = (ProbeSession) dataSink;
                    ProbeConstants s = p.getSetting(ProbeConstants.SystemKey.TRANSDUCER.toString());
                    if (s instanceof ValueHolder) {
                        ((ValueHolder) s).setValue(idx);
                    }
                }
            }

            @Override
            public void setPair(byte payload, byte code) {
            }

            @Override
            public int getStatus() {
                // Returns the current TRANSDUCER index, or 0 when it can't be read, so 0 does not
                // on its own show that a real index was found.
                if (dataSink instanceof ProbeSession) {
                    ProbeSession p = (ProbeSession) dataSink;
                    ProbeConstants s = p.getSetting(ProbeConstants.SystemKey.TRANSDUCER.toString());
                    if (s instanceof ValueHolder) {
                        return ((ValueHolder) s).getCurrentIndex();
                    }
                }
                return 0;
            }

            @Override
            public void start() {
                // connected is set before the callback, so onOpen already sees isConnected as
                // true.
                connected = true;
                if (openCallback != null) {
                    openCallback.onOpen();
                }
            }

            @Override
            public void sendBytes(byte[] state) {
                // State is forwarded only while the socket has a pending commandBuffer, which is
                // then cleared, so later states are dropped until another command is pending.
                if (sock.commandBuffer != null) {
                    Map p = new HashMap();
                    p.put("socket_state", state);
                    dataSink.onData(p);
                    sock.commandBuffer = null;
                }
            }

            @Override
            public void writeBytes(byte[] payload) {
            }

            @Override
            public void reset() {
                connected = false;
                closeSession();
            }
        });
    }

    /**
     * Does not change connected itself; both callers clear it first.
     */
    public void closeSession() {
        socket.stop();
        if (openCallback != null) {
            openCallback.onClose();
        }
    }

    private class CloseListener implements UsbDeviceRegistry.ConnectionListener {
        @Override
        public void onOpen() {

        }

        @Override
        public void onClose() {
            connected = false;
            closeSession();
        }
    }
}
