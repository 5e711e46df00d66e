/*
 * Runs a USB probe over the connection held by ConnectionManager, using endpoint 0 of interface 0
 * for commands and endpoint 2 for data. A poll thread watches the status request and turns changes
 * into 5A A5 packets for the callback. While streaming, it sends the callback's queued packets,
 * reads one frame of 512-byte packets, and queues it for a writer thread that passes it to
 * callback.onData. Create it while a device is open, call startThreads, then setStreaming(true) to
 * start frames; stopThreads halts both threads and sends the stream request with value 0.
 */
package app.device;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import app.connection.ConnectionManager;

public class UsbFrameReader {
    ScanBase callback;
    private UsbDeviceConnection connection;
    private UsbEndpoint cmdEndpoint;
    private UsbEndpoint dataEndpoint;
    /**
     * Request codes used as the bRequest of control transfers.
     */
    final int cmdReset = 0xC1;
    final int cmdSetStream = 0xC2;
    final int cmdStatus = 0xC3;
    final int cmdSensorPower = 0xC5;
    final int cmdSensorReset = 0xC6;
    final int cmdStreamStop = 0xC7;
    /**
     * Set by setPendingByte and consumed by the poll thread, which sends the byte and then resets
     * the device.
     */
    private boolean pendingSend = false;
    private byte pendingByte = 0x00;
    FramePollThread frameThread = null;
    FrameWriterThread writerThread = null;
    private Object bufferLock = new Object();
    /**
     * Number of 512-byte data packets that make up one frame; it is read and written under
     * bufferLock.
     */
    private int frameCount = 128;
    private boolean streaming = false;


    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    protected void sendPowerControl(boolean on) {
        if (on) {
            // Both branches use request 0xC2 with request type 0, since USB_DIR_OUT is 0; only the
            // value, 1 or 0, differs.
            this.connection.controlTransfer(0x00, cmdSetStream, 0x01, 0x00, null, 0, 100);
        } else {
            connection.controlTransfer(UsbConstants.USB_DIR_OUT, cmdSetStream, 0x00, 0x00, null, 0, 100);
        }
    }

    public boolean isDeviceAvailable() {
        return ConnectionManager.getInstance(null).getOpenDevice() != null;
    }

    public UsbFrameReader(ScanBase scanBase) {
        this.callback = scanBase;
        // Without an open device the connection stays null. startThreads then starts only the
        // writer thread, and resetDevice is the only transfer method that checks for null.
        ConnectionManager.OpenDevice pair = ConnectionManager.getInstance(null).getOpenDevice();
        if (pair != null) {
            this.connection = pair.connection;
            UsbInterface usbInterface = pair.device.getInterface(0);
            this.cmdEndpoint = usbInterface.getEndpoint(0);
            this.cmdEndpoint.getDirection();
            this.dataEndpoint = usbInterface.getEndpoint(2);
            this.dataEndpoint.getDirection();
        }
    }

    protected boolean readStatus() {
        byte[] data = new byte[1];
        connection.controlTransfer(UsbConstants.USB_DIR_IN, cmdStatus, 0x00, 0x00, data, 1, 100);
        // A failed transfer leaves the byte at 0, which reads as status off.
        return data[0] != 0;
    }

    protected byte[] readFrame() {
        int sectorSize = 0x4000;
        int frameCount;
        byte[] response;
        synchronized (bufferLock) {
            // frameCount is read once under the lock, so a setFrameCount call during a read
            // affects only the next frame.
            frameCount = this.frameCount;
            response = new byte[frameCount * 512];
        }
        byte[] sector = new byte[sectorSize];
        int receivedPackets = 0;
        int retryCount = 0;
        // At most 21 bulk reads of 16 KB, 32 packets each, are tried. A negative result uses up an
        // attempt, and a read of any other length ends the frame early.
        while (receivedPackets < frameCount && retryCount <= 20) {
            retryCount++;
            int received = connection.bulkTransfer(dataEndpoint, sector, sector.length, 100);
            if (received < 0) continue;
            if (received != sectorSize) break;
            for (int packet = 0; packet < sectorSize / 512; packet++) {
                // a 512-byte packet whose first four 64-byte blocks all start with 0xAA 0x55 is filler
                boolean hasData = false;
                // Only offsets 0, 64, 128 and 192 are checked; if each starts with AA 55, the
                // whole packet is skipped as filler.
                for (int offset = 0; offset < 256; offset += 64) {
                    int offsetStart = packet * 512 + offset;
                    if ((sector[offsetStart] == (byte) 0xAA)
                            && (sector[offsetStart + 1] == 0x55)) {
                        continue;
                    }
                    hasData = true;
                    break;
                }
                if (hasData) {
                    if (receivedPackets < frameCount) {
                        System.arraycopy(sector, packet * 512, response, receivedPackets * 512, 512);
                    }
                    receivedPackets++;
                    if (receivedPackets >= frameCount) {
                        // After the last needed packet, one more sector is read and thrown away
                        // before returning.
                        connection.bulkTransfer(dataEndpoint, sector, sector.length, 100);
                        break;
                    }
                }
            }
        }
        // With frameCount 128, the frame needs 128 non-filler packets (at least four sectors),
        // giving 65536 bytes; fewer packets give null.
        if (receivedPackets < frameCount) {
            return null;
        }
        return response;
    }

    protected void resetDevice() {
        if (this.connection != null) {
            this.connection.controlTransfer(0x00, cmdReset, 0x00, 0x00, null, 0, 100);
        }
    }

    public void startThreads() {
        if (writerThread == null) {
            writerThread = new FrameWriterThread();
            writerThread.start();
        }
        if (frameThread == null && connection != null) {
            // The device is reset and the stream request is switched on before the poll thread
            // starts.
            resetDevice();
            sendPowerControl(true);
            frameThread = new FramePollThread();
            frameThread.start();
        }
    }

    protected int sendBytes(byte[] bytes) {
        int result = connection.bulkTransfer(cmdEndpoint, bytes, bytes.length, 10);
        return result;
    }

    protected int sendCommand(byte value) {
        byte[] command = new byte[512];
        // Only byte 24 carries the value; the rest of the 512-byte packet is zero.
        command[24] = value;
        int result = connection.bulkTransfer(cmdEndpoint, command, command.length, 10);
        return result;
    }

    protected void setFrameCount(int count) {
        synchronized (bufferLock) {
            frameCount = count;
        }
    }

    protected void setPollInterval(int interval) {
        // Intervals are clamped to 20..200 ms and are dropped if no poll thread exists; a new
        // thread starts at 100 ms.
        if (interval < 20) {
            interval = 20;
        } else if (interval > 200) {
            interval = 200;
        }
        if (frameThread != null) {
            frameThread.setInterval(interval);
        }
    }


    private class FramePollThread extends Thread {
        private boolean stopped = false;
        private int interval = 100;
        private boolean lastStatus = false;

        private void sendStatusIfChanged() {
            boolean status = readStatus();
            // A falling status sends byte 2 = 0x01 and a rising one 0x02. The first poll sends
            // 0x02 if the status is already on, since lastStatus starts false.
            if (lastStatus && !status) {
                byte[] data = new byte[]{0x5A, (byte) 0xA5, 0x01, 0x00};
                callback.onCommand(data);
            } else if (!lastStatus && status) {
                byte[] data = new byte[]{0x5A, (byte) 0xA5, 0x02, 0x00};
                callback.onCommand(data);
            }
            lastStatus = status;
        }

        public void requestStop() {
            stopped = true;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            super.run();
            if (callback != null) {
                callback.setActive(true);
            }

            int index = 0;
            int failures = 0;
            // timestamp starts at 1, far in the past, so the first frame is requested immediately.
            long timestamp = 1;
            lastStatus = false;
            while (!stopped) {
                sendStatusIfChanged();
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (pendingSend) {
                    // The command byte is followed by a reset and a power-on, with pauses of 800,
                    // 800 and 100 ms, before polling goes on.
                    pendingSend = false;
                    sendCommand(pendingByte);
                    try {
                        Thread.sleep(800);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    resetDevice();
                    try {
                        Thread.sleep(800);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendPowerControl(true);
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!streaming) continue;
                if (writerThread == null) continue;
                // Polling pauses while the writer holds more than 100 KB, which bounds the queued
                // memory.
                if (writerThread.isBacklogFull()) continue;
                long elapsed = System.currentTimeMillis() - timestamp;
                if (elapsed < interval) continue;
                long delay = 0;
                if (timestamp != 0) {
                    // Lateness carries over to keep the cadence: at interval 100 and elapsed 130,
                    // the next request comes 70 ms later. If a request is more than one interval
                    // late, the schedule restarts from now.
                    delay = elapsed - interval;
                    if (delay > interval) {
                        delay = 0;
                    }
                    timestamp = System.currentTimeMillis() - delay;
                } else {
                    timestamp = System.currentTimeMillis();
                }
                ++index;
                byte[] frameData = callback.getFrame(index);
                int sent = sendBytes(frameData);
                // A failed send is retried once after 5 ms; if that fails too, no frame is read
                // this round.
                if (sent < 0) {
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sent = sendBytes(frameData);
                    if (sent < 0) continue;
                }
                byte[] frame = readFrame();
                if (frame != null) {
                    if (writerThread != null) {
                        writerThread.enqueueChunk(frame);
                    }
                    failures = 0;
                } else {
                    failures += 1;
                    // Twenty consecutive failed reads end the thread, which then calls
                    // setActive(false).
                    if (failures >= 20) break;
                }
            }
            if (callback != null) {
                callback.setActive(false);
            }
        }
    }

    private class FrameWriterThread extends Thread {
        private boolean stopped = false;
        /**
         * FIFO of frames awaiting delivery. queuedBytes tracks their total size for isBacklogFull,
         * and both are guarded by the queue's lock.
         */
        private ArrayList queue = new ArrayList();
        private int queuedBytes = 0;
        private byte[] takeChunk() {
            synchronized (queue) {
                int index = queue.size();
                if (index > 0) {
                    byte[] chunk = (byte[]) queue.get(0);
                    queue.remove(0);
                    queuedBytes -= chunk.length;
                    if (queuedBytes < 0) {
                        queuedBytes = 0;
                    }
                    return chunk;
                }
            }
            return null;
        }

        public void requestStop() {
            stopped = true;
        }

        public boolean isBacklogFull() {
            synchronized (queue) {
                if (queuedBytes > 100 * 1024) {
                    return true;
                }
            }
            return false;
        }

        public void enqueueChunk(byte[] data) {
            if (data != null) {
                synchronized (queue) {
                    queue.add(data);
                    queuedBytes += data.length;
                }
            }
        }

        @Override
        public void run() {
            super.run();

            while (!stopped) {
                byte[] chunk = takeChunk();
                if (chunk == null) {
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (streaming) {
                    callback.onData(chunk);
                }
            }
        }
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context appContext;

    public void setPendingByte(byte value) {
        // The poll thread picks this up on its next pass and then spends about 1.7 s on the
        // command, reset and power-on.
        pendingSend = true;
        pendingByte = value;
    }

    public void stopThreads() {
        if (frameThread != null) {
            // Threads only see the stop flag at their next loop check, so the stream request with
            // value 0 can go out while the poll thread is still finishing a pass.
            frameThread.requestStop();
            frameThread = null;
            sendPowerControl(false);
        }
        if (writerThread != null) {
            writerThread.requestStop();
            writerThread = null;
        }
    }
}
