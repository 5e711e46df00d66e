/*
 * Base for acquisition sessions. Subclasses decode data and control packets and report image size,
 * while the base keeps depth and state and forwards link activity to a DeviceManager. Factories
 * assign config before calling setDepth, since setDepth reads config.params.pulseCount.
 */
package app.device;

import java.io.Serializable;

import org.json.JSONObject;

import app.dsc.HistoryBuffer;

/**
 * 采集会话基类，持有帧缓冲、所属配置与控制器，并定义数据包与控制包的处理接口。
 *
 * <p>字段：{@code depth} 当前深度；{@code state} 当前采集状态。
 */
public abstract class ScanBase implements Serializable {

    /**
     * Starts at 64 and is then clamped by setDepth.
     */
    protected int depth = 64;

    protected int state = 0;

    /**
     * 参数配置引用，指向创建本会话的设备配置。
     */
    public ScanConfig config;

    /**
     * 帧缓冲区。
     */
    public FrameBuffer buffer;

    /**
     * Gets connection changes through setActive; while null, those changes are ignored.
     */
    public DeviceManager controller;

    public abstract boolean isReady();

    public abstract void onData(byte[] video);

    public abstract void onCommand(byte[] control);

    public void onStart() {
    }

    public void onStop() {
    }

    public void applyConfig(JSONObject params) {
    }

    public abstract void setGain(int value);

    public abstract void setZoom(int value);

    public abstract void setRate(int value);

    public abstract void open();

    public abstract void close();

    public abstract void reset();

    /**
     * Returns null when both inputs are null or empty. Otherwise it returns a new array with a
     * then b: 3 and 2 bytes give 5, and a null side is skipped.
     */
    protected static byte[] concatBytes(byte[] a, byte[] b) {
        int total = 0;
        if (a != null) total += a.length;
        if (b != null) total += b.length;
        if (total <= 0) return null;
        byte[] result = new byte[total];
        int offset = 0;
        if (a != null) {
            System.arraycopy(a, 0, result, offset, a.length);
            offset += a.length;
        }
        if (b != null) {
            System.arraycopy(b, 0, result, offset, b.length);
        }
        return result;
    }

    /** 获取当前深度。 */
    public int getDepth() {
        return depth;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * 返回本次轮询需发送的控制数据，默认没有。
     */
    public byte[] getFrame(int tick) {
        return null;
    }

    /**
     * Clamps into 0 to pulseCount-1: with 128 pulses, 200 becomes 127 and -5 becomes 0. Fails if
     * config is not yet set.
     */
    public void setDepth(int value) {
        if (value < 0) value = 0;
        else if (value >= config.params.pulseCount) value = config.params.pulseCount - 1;
        depth = value;
    }

    /**
     * 获取当前采集状态。
     *
     * @return 当前状态
     */
    public int getState() {
        return state;
    }

    /**
     * 切换采集状态；离开状态 1 时清空历史缓存。
     *
     * @param value 待切换的状态
     */
    public void setState(int value) {
        // Setting the current state again does nothing, so the history is cleared only on a real
        // change away from 1.
        if (state != value) {
            if (state == 1) {
                HistoryBuffer.getInstance().clear();
            }
            state = value;
        }
    }

    public boolean supportsDual() {
        return false;
    }

    public void setActive(boolean active) {
        if (controller != null) {
            controller.notifyConnectionState(active);
        }
    }
}
