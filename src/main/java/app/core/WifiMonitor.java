/*
 * Watches which network the device is on and reports it to a listener. MonitorThread polls once a
 * second for a name. When a USB connection exists it uses the connection's channel name; otherwise
 * it uses getSsid, which prefers a name announced over UDP and falls back to the Wi-Fi SSID. The
 * listener gets 2 for a blocked name, and 1 for an allowed name or for any name while a USB
 * connection exists. ReceiverThread fills currentKey and currentSsid from announcement packets and
 * clears them after 3 s of silence. Both lists must be set before enabling.
 */
package app.core;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.connection.ConnectionManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class WifiMonitor {
    /**
     * Created on the first getInstance call that passes a non-null context; contexts passed on
     * later calls are ignored.
     */
    private static WifiMonitor instance = null;
    private List allowedSsids;
    private List blockedSsids;
    private Context context;
    /**
     * Key from the last announcement packet. setEnabled clears it, and so does the receiver after
     * 3 s without packets.
     */
    private String currentKey = "";
    public String currentSsid = "";
    private MonitorThread monitorThread = null;
    private SsidListener listener;

    public interface SsidListener {
        void onChange(int i);
    }

    private class MonitorThread extends Thread {
        private boolean running = true;
        private ReceiverThread receiver = null;
        private String lastSsid = "";

        /**
         * Clearing running ends the polling loop after its current pass, and closing the
         * receiver's socket breaks a blocked receive.
         */
        public void stopMonitor() {
            this.running = false;
            if (this.receiver != null) {
                this.receiver.stopReceiving();
                this.receiver = null;
            }
        }

        @Override
        public void run() {
            if (this.receiver == null) {
                this.receiver = new ReceiverThread();
                this.receiver.start();
            }
            while (this.running) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ConnectionManager.UsbConnection connectionInfo = ConnectionManager.getInstance(context).getConnection();
                String ssid = null;
                // If no connection is returned, or the channel name is null, the name comes from
                // getSsid instead.
                if (connectionInfo != null) {
                    ssid = ConnectionManager.getChannelName();
                }
                if (ssid == null) {
                    // Only the part before the first space is used
                    String wifiSsid = getSsid();
                    int index = wifiSsid.indexOf(" ");
                    // A name that starts with a space gives no name at all, so that pass reports
                    // nothing.
                    if (index > 0) {
                        ssid = wifiSsid.substring(0, index);
                    } else if (index < 0) {
                        ssid = wifiSsid;
                    }
                }
                if (ssid != null) {
                    // Blocked is tested first, so a name that appears in both lists counts as
                    // blocked.
                    if (blockedSsids.contains(ssid)) {
                        if (listener != null) {
                            // Calling setEnabled(false) from inside this thread clears the cached
                            // values and stops this monitor and its receiver. The loop therefore
                            // ends after the callback, and each started monitor reports at most
                            // once.
                            setEnabled(false);
                            listener.onChange(2);
                        }
                    } else if (allowedSsids.contains(ssid)) {
                        if (listener != null) {
                            setEnabled(false);
                            if (!currentSsid.isEmpty()) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e2) {
                                    e2.printStackTrace();
                                }
                            }
                            listener.onChange(1);
                        }
                    } else if (connectionInfo != null && listener != null) {
                        setEnabled(false);
                        listener.onChange(1);
                    }
                }
            }
        }
    }

    private class ReceiverThread extends Thread {
        private DatagramSocket socket;
        private Date lastReceived;
        boolean stopped;

        public ReceiverThread() {
            this.lastReceived = new Date();
            this.stopped = false;
        }

        public void stopReceiving() {
            this.stopped = true;
            if (this.socket != null) {
                this.socket.disconnect();
                this.socket.close();
                this.socket = null;
            }
        }

        @Override
        public void run() {
            super.run();
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The 500 ms timeout lets the loop recheck stopped and the silence limit. If
                // binding fails, the socket stays null, nothing is received, and the values are
                // cleared after 3 s.
                this.socket = new DatagramSocket(52012);
                this.socket.setSoTimeout(500);
            } catch (SocketException e2) {
                e2.printStackTrace();
            }
            while (!this.stopped) {
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                boolean received = false;
                try {
                    DatagramSocket receiveSocket = this.socket;
                    if (receiveSocket != null) {
                        receiveSocket.receive(packet);
                        received = true;
                    }
                } catch (IOException e) {
                }
                if (received) {
                    // Trims the buffer to the received length so that parsePacket sees the
                    // packet's true size.
                    buffer = Arrays.copyOf(buffer, packet.getLength());
                    parsePacket(buffer);
                    this.lastReceived = new Date();
                } else if (System.currentTimeMillis() - this.lastReceived.getTime() > 3000) {
                    // Nothing received for a while: forget the announced values
                    currentSsid = "";
                    currentKey = "";
                }
            }
        }
    }

    private WifiMonitor(Context context) {
        this.context = context;
    }

    /**
     * Turns each nonzero byte into one char by value and skips zero bytes wherever they sit. For
     * example, {'A', 0, 'B'} gives "AB".
     */
    private String bytesToString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != (byte) 0) {
                stringBuilder.append((char) bytes[i]);
            }
        }
        return stringBuilder.toString();
    }

    private String readWifiSsid() {
        // getSSID wraps a decodable name in double quotes; those quotes are stripped here.
        return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"", "");
    }

    public static WifiMonitor getInstance(Context context) {
        if (context != null && instance == null) {
            instance = new WifiMonitor(context);
        }
        return instance;
    }

    private void parsePacket(byte[] packet) {
        // Packets shorter than 8 bytes, or without the four fixed header bytes, are ignored.
        if (packet == null || packet.length < 8) {
            return;
        }
        if (packet[0] == (byte) 85 && packet[1] == (byte) -86 && packet[2] == (byte) -1 && packet[3] == (byte) 0) {
            int i;
            for (i = 0; i < packet.length - 1; i++) {
            }
            // Byte 7 selects the packet layout
            int type = packet[7] & 255;
            String ssid = "";
            // Type 0 needs 96 bytes: the key is read from bytes 48–63 and the name from bytes
            // 64–95.
            if (type == 0) {
                if (packet.length < 96) {
                    return;
                }
                byte level = packet[8];
                byte count = packet[11];
                byte channel = packet[12];
                byte[] temp = new byte[16];
                System.arraycopy(packet, 16, temp, 0, 16);
                bytesToString(temp);
                temp = new byte[16];
                System.arraycopy(packet, 32, temp, 0, 16);
                bytesToString(temp);
                temp = new byte[16];
                System.arraycopy(packet, 48, temp, 0, 16);
                currentKey = bytesToString(temp);
                temp = new byte[32];
                System.arraycopy(packet, 64, temp, 0, 32);
                ssid = bytesToString(temp);
            } else if (type == 128) {
                if (packet.length < 56) {
                    return;
                }
                byte[] temp2 = new byte[16];
                System.arraycopy(packet, 16, temp2, 0, 16);
                currentKey = bytesToString(temp2);
                temp2 = new byte[24];
                System.arraycopy(packet, 32, temp2, 0, 24);
                ssid = bytesToString(temp2);
            } else if (type == 129) {
                if (packet.length < 56) {
                    return;
                }
                byte[] temp3 = new byte[16];
                System.arraycopy(packet, 16, temp3, 0, 16);
                currentKey = bytesToString(temp3);
                temp3 = new byte[24];
                System.arraycopy(packet, 32, temp3, 0, 24);
                ssid = bytesToString(temp3);
            } else {
                // Unknown types, like packets too short for their type, leave currentKey and
                // currentSsid as they were.
                return;
            }
            currentSsid = ssid;
        }
    }

    public String getSsid() {
        if (context == null) {
            return "";
        }
        String ssid = getCachedSsid();
        if (!ssid.isEmpty()) {
            return ssid;
        }
        return readWifiSsid();
    }

    public String getCachedSsid() {
        return currentSsid;
    }

    /**
     * Both cached values are cleared on every call. Enabling while a monitor runs keeps that
     * monitor, and after a stop a new MonitorThread is created because a Thread cannot be
     * restarted.
     */
    public void setEnabled(boolean enabled) {
        this.currentSsid = "";
        this.currentKey = "";
        if (enabled) {
            if (this.monitorThread == null) {
                this.monitorThread = new MonitorThread();
                this.monitorThread.start();
            }
            return;
        }
        if (this.monitorThread != null) {
            this.monitorThread.stopMonitor();
            this.monitorThread = null;
        }
    }

    public void setListener(SsidListener listener) {
        this.listener = listener;
    }

    public void setBlockedSsids(List ssids) {
        this.blockedSsids = ssids;
    }

    public void setAllowedSsids(List ssids) {
        this.allowedSsids = ssids;
    }
}
