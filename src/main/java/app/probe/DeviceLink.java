/*
 * Contract for a byte-level device connection: start, stop and reset, status queries, parameter
 * and level settings, and raw byte transfer.
 */
package app.probe;

import java.util.Map;

public interface DeviceLink {
    void applyParams(Map params);

    int getStatus();

    boolean isActive();

    boolean isReady();

    void loadBytes(byte[] data);

    byte[] readBytes();

    void reset();

    void sendBytes(byte[] data);

    void setLevel(int level);

    void setPair(byte first, byte second);

    void start();

    void stop();

    void writeBytes(byte[] data);
}
