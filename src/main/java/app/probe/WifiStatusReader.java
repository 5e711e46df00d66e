/*
 * Works out which probe the phone is connected to over Wi-Fi, preferring details from UDP packets
 * and falling back to the SSID the system reports. Each processFrame call restarts the shared
 * UdpListener on a fixed port. onData checks a packet's header and checksum, caches the device
 * name and SSID, and for host config packets a mode byte, then stops the listener. resolveStatus
 * uses the cached values for up to 3000 ms, otherwise reads the system SSID, and builds a
 * ConnectionTarget only when the name before the first space is in the given list.
 */
package app.probe;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Date;
import java.util.List;

public class WifiStatusReader implements FrameProcessor3, UdpListener.DataCallback {
    private String lastSsidInfo = "";
    private String lastDeviceName = "";
    private String lastMac = "";
    private Date lastUpdate = new Date();
    private ConnectionTarget status = ConnectionTarget.NONE;
    private boolean ready = false;
    private int mode;
    private UdpListener connection;
    private Context context;

    /**
     * The context parameter is a ConnectionTarget and hides the Android Context field. When it is
     * not NONE and onlyWhenIdle is set, NONE is returned, but the listener has already been
     * restarted.
     */
    @Override
    public ConnectionTarget processFrame(List shift, ConnectionTarget context, boolean state, boolean onlyWhenIdle) {
        this.refresh();
        if (context != ConnectionTarget.NONE && onlyWhenIdle)
            return ConnectionTarget.NONE;
        ConnectionTarget result = this.resolveStatus(shift);
        return result;
    }

    @Override
    public void flush() {
        if (this.connection != null)
            this.connection.stop();
    }

    public WifiStatusReader(Context context) {
        this.context = context;


    }


    private void startSession() {
        this.getConnection().setPort(52012);
        this.getConnection().start3();
    }

    private void refresh() {
        this.startSession();
    }

    /**
     * Holds the lock on this; with no Context it returns the empty result. Android wraps an SSID
     * it can decode as UTF-8 in double quotes, and those are removed here.
     */
    private String currentSsid() {
        String result = "";

        synchronized (this) {
            if (this.context != null) {
                WifiManager manager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                String ssidInfo = info.getSSID();
                ssidInfo = ssidInfo.replace("\"", "");
                return ssidInfo;
            }
        }

        return result;
    }

    private String decodeMac(byte[] data) {
        return "";
    }

    private ConnectionTarget resolveStatus(List shift) {
        ConnectionTarget result = ConnectionTarget.NONE;

        // lastUpdate does not move when the cache is cleared, so once 3000 ms have passed every
        // call clears it again until a new packet arrives.
        long duration = System.currentTimeMillis() - lastUpdate.getTime();
        if (duration > 3000) {
            //更超时，则需要重新判断
            lastSsidInfo = "";
            lastDeviceName = "";
            lastMac = "";
        }

        String ssidInfo = lastSsidInfo;
        String source = ConnectionTarget.Source.UDP.toString();//UDP优先
        String mac = lastMac;
        // An empty cached SSID, whether cleared by the timeout or never filled, switches to the
        // system SSID and marks the source as SSID.
        if (ssidInfo.length() == 0) {
            ssidInfo = currentSsid();
            source = ConnectionTarget.Source.SSID.toString();
        }
        String deviceName = "";
        // Example: SSID "AB 12" gives deviceName "AB"; an SSID with no space, or one starting with
        // a space, gives none.
        int firstBlankPos = ssidInfo.indexOf(" ");
        if (firstBlankPos > 0)
            deviceName = ssidInfo.substring(0, firstBlankPos);

        if (shift.contains(deviceName)) {
            String mode = ConnectionTarget.Mode.WIFI_AP.toString();
            // this.mode is the byte stored by onHostConfig; 2 selects WIFI_DIRECT and every other
            // value keeps WIFI_AP.
            if (this.mode == 2)//直连
                mode = ConnectionTarget.Mode.WIFI_DIRECT.toString();
            // A target with a MAC needs a non-empty lastMac; otherwise a non-empty SSID gives an
            // SSID-only target, and an empty one leaves NONE.
            if (mac != null && mac.length() > 0) {
                result = ConnectionTarget.ofDevice(ssidInfo, source, mode, deviceName, mac);
            } else {
                if (ssidInfo.length() > 0)
                    result = ConnectionTarget.ofSsid(ssidInfo, source, mode, deviceName);
            }

        }
        return result;
    }

    /**
     * Created once from the shared UdpListener instance with this as its callback; startSession
     * sets the port again before each start.
     */
    private UdpListener getConnection() {
        if (this.connection == null) {
            this.connection = UdpListener.getInstance(this);
            this.connection.setPort(52012);
        }
        return this.connection;
    }

    @Override
    public void onData(byte[] content) {
        if (!isValidFrame(content))
            return;

        // Byte 7 picks the handler: 0x80 response, 0x00 host config, 0x81 broadcast, and other
        // values are ignored. Any valid packet then stops the listener until the next processFrame
        // restarts it.
        int ordinal = content[7] & 0xff;
        if (ordinal == 0x80)
            onResponse(content);
        else if (ordinal == 0x00)
            onHostConfig(content);
        else if (ordinal == 0x81)
            onBroadcast(content);
        this.connection.stop();
    }

    /**
     * Zero bytes are skipped rather than ending the string, so padding anywhere is dropped:
     * "AB\0\0" gives "AB". Each byte is cast to char directly.
     */
    private String bytesToString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0)
                continue;
            char c = (char) data[i];
            sb.append(c);
        }
        String name = sb.toString();
        return name;
    }

    private void onResponse(byte[] content) {
        // Needs 56 bytes: the device name comes from bytes 16 to 31 and the SSID from bytes 32 to
        // 55.
        if (content.length < 32 + 24)
            return;
        byte[] data = null;
        data = new byte[16];
        System.arraycopy(content, 16, data, 0, data.length);
        this.lastDeviceName = this.bytesToString(data);
        data = new byte[24];
        System.arraycopy(content, 32, data, 0, data.length);
        this.lastSsidInfo = this.bytesToString(data);
        this.lastUpdate = new Date();
    }

    private boolean isValidFrame(byte[] content) {
        if (content == null || content.length < 8)
            return false;

        // Bytes 0 to 3 must match the fixed header. For the checksum: bytes before the last that
        // add up to 0x300 leave a low byte of 0 and pass, while 0x301 fails.
        if (content[0] != 0x55 || content[1] != (byte) 0xAA || content[2] != (byte) 0xFF || content[3] != 0x00)
            return false;

        // the low byte of the sum over all bytes but the last must be zero
        int sum = 0;
        for (int i = 0; i < content.length - 1; i++) {
            sum = sum + (content[i] & 0xff);
        }
        sum = (byte) sum & 0xff;
        if (sum != 0)
            return false;
        return true;

    }

    private void onHostConfig(byte[] content) {
        // Needs 96 bytes: the mode comes from byte 11, the device name from bytes 48 to 63 and the
        // SSID from bytes 64 to 95.
        if (content.length < 64 + 32)
            return;
        byte[] data = null;
        this.mode = content[11] & 0xff;
        data = new byte[16];
        System.arraycopy(content, 48, data, 0, data.length);
        this.lastDeviceName = this.bytesToString(data);
        data = new byte[32];
        System.arraycopy(content, 64, data, 0, data.length);
        this.lastSsidInfo = this.bytesToString(data);

        this.lastUpdate = new Date();
    }


    private void onBroadcast(byte[] content) {
        // Same layout as onResponse; in addition, six bytes from offset 8 go to decodeMac, whose
        // result becomes lastMac.
        if (content.length < 32 + 24)
            return;
        byte[] data = null;
        data = new byte[16];
        System.arraycopy(content, 16, data, 0, data.length);
        this.lastDeviceName = this.bytesToString(data);
        data = new byte[24];
        System.arraycopy(content, 32, data, 0, data.length);
        this.lastSsidInfo = this.bytesToString(data);

        //mac地址
        data = new byte[6];
        System.arraycopy(content, 8, data, 0, data.length);

        this.lastMac = this.decodeMac(data);
        this.lastUpdate = new Date();
    }


}
