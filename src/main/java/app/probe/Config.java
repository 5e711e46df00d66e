package app.probe;

import java.util.Map;

/**
 * A connection to the probe. The session asks it for outgoing packets and gets the bytes it
 * receives through DataListener; StateListener hears when the link comes up or drops.
 */
public abstract class Config {

    public interface DataListener {
        /**
         * Returns the bytes of the outgoing packet of the given kind.
         */
        byte[] loadData(String kind);

        /**
         * Takes the parameters read from received bytes.
         */
        void applyParams(Map params);
    }

    public interface StateListener {
        void onConnected();

        void onDisconnected();
    }

    /** Packet kinds a heartbeat tick asks the session for. */
    public enum MessageKind {
        HEART_BEAT,
        MAGNETIC_PARAMS_CONTROL
    }

    /**
     * How long to wait, in milliseconds, for the link to come up.
     */
    public abstract void connect(int timeoutMillis);

    public abstract void closeSocket();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public abstract void startHeartbeat();

    public abstract void stop();

    public abstract void setListener(StateListener l);

    public abstract void setFrameSource(DataListener l);

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void open() {
    }
}
