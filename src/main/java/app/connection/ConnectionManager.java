/*
 * Keeps one process-wide manager over UsbManager. getConnection scans the attached devices and
 * records the first vendor-1204 probe it has permission for. getOpenDevice then opens that
 * recorded device once and caches the connection, and the static name and serial getters read the
 * same recorded device. getConnection must run first, because getOpenDevice opens nothing while no
 * device is recorded. When a scan finds no probe after one was recorded, close drops the cached
 * connection, forgets the device and calls onDisconnected on each listener.
 */
package app.connection;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/**
 * The USB link to a probe (vendor 1204) over Android's UsbManager: finds the attached probe, opens
 * it, and tells the listeners when it goes away.
 */
public class ConnectionManager {

    public static class UsbConnection {
        public String serial;
        public UsbDevice usbDevice;
    }

    public static class OpenDevice {
        public UsbDeviceConnection connection;
        public UsbDevice device;
    }

    public interface ConnectionListener {
        void onDisconnected();

        void onIdle();
    }

    private static ConnectionManager instance;
    private final UsbManager usbManager;
    private UsbDevice device;
    private OpenDevice openDevice;
    private final ArrayList<ConnectionListener> listeners = new ArrayList<>();

    /**
     * A null context before the first creation returns null; once the manager exists, later
     * contexts are ignored. The application context is kept so the singleton holds no activity.
     */
    public static synchronized ConnectionManager getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new ConnectionManager(context.getApplicationContext());
        }
        return instance;
    }

    protected ConnectionManager(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * The attached probe that may be used, or null; a probe that was there and is gone is closed
     * and reported to the listeners.
     */
    public synchronized UsbConnection getConnection() {
        UsbDevice found = null;
        if (usbManager != null) {
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                // Devices without permission are skipped, so a probe not yet granted reads as
                // absent. With several matches, the first in the map's iteration order wins.
                if (d.getVendorId() == 1204 && usbManager.hasPermission(d)) {
                    found = d;
                    break;
                }
            }
        }
        if (found == null) {
            // Only a previously recorded device triggers close, so listeners hear one
            // onDisconnected per loss rather than one per empty scan.
            if (device != null) {
                close();
            }
            return null;
        }
        device = found;
        UsbConnection conn = new UsbConnection();
        // serial carries getDeviceName, the system device path, not the USB serial number that
        // getSerialNumber reads.
        conn.serial = found.getDeviceName();
        conn.usbDevice = found;
        return conn;
    }

    public synchronized OpenDevice getOpenDevice() {
        if (openDevice == null && device != null) {
            UsbDeviceConnection connection = usbManager.openDevice(device);
            // A failed open leaves openDevice null, so the next call tries again.
            if (connection != null) {
                openDevice = new OpenDevice();
                openDevice.connection = connection;
                openDevice.device = device;
            }
        }
        return openDevice;
    }

    private void close() {
        if (openDevice != null) {
            openDevice.connection.close();
            openDevice = null;
        }
        device = null;
        // Iterates over a copy so a listener may remove itself inside onDisconnected.
        for (ConnectionListener l : new ArrayList<>(listeners)) {
            l.onDisconnected();
        }
    }

    public static String getChannelName() {
        // Not synchronized; returns an empty string when there is no manager, no recorded device
        // or no product name.
        UsbDevice d = instance != null ? instance.device : null;
        String name = d != null ? d.getProductName() : null;
        return name != null ? name : "";
    }

    public static String getSerialNumber() {
        UsbDevice d = instance != null ? instance.device : null;
        String serial = d != null ? d.getSerialNumber() : null;
        return serial != null ? serial : "";
    }

    public synchronized void addListener(ConnectionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }
}
