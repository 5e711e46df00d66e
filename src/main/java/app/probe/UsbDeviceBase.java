/*
 * Drives a USB device through Android's UsbDeviceConnection: the constructor opens it and picks
 * the endpoints, and start2 runs two threads. ReadThread polls the device's ready state and runs
 * any pending command sequence. At most once per throttleMs it also sends config bytes taken from
 * the listener and reads a full set of data blocks. Each full set is queued on QueueThread, which
 * hands frames one at a time to the listener as a map under "socket_data". applyConfig also sets
 * mode and, through updateMode, the block count and throttle from the subclass's getTables and
 * computeLevel.
 */
package app.probe;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class UsbDeviceBase {

    /**
     * Request codes passed to controlTransfer; REQ_RESET, REQ_SET_STREAM and REQ_STATUS are the
     * ones sent below.
     */
    final int REQ_RESET = 0xc1;     // 193
    final int REQ_SET_STREAM = 0xc2; // 194
    final int REQ_STATUS = 0xc3;     // 195
    final int REQ_FLAG = 0xc5;       // 197
    final int REQ_MODE = 0xc6;       // 198
    final int REQ_INIT = 0xc7;       // 199

    /**
     * Bytes per data block; sendCommand and readPacket also use it as their packet length.
     */
    final int BUFFER_SIZE = 512;

    DeviceLink listener;
    public Map properties;

    /**
     * Maps a table index, as set by setTableIndex, to the key of a ModeTable in getTables().
     */
    Map tableIds = new HashMap();
    protected int mode;
    int timeoutMs = 5000;
    int pollIntervalMs = 1000;

    public int status;

    protected boolean closed;

    public int channelCount;
    public boolean dualChannel;

    public boolean enabled;
    public UsbDeviceConnection connection;
    public UsbEndpoint outEndpoint;
    public UsbEndpoint inEndpoint;
    public boolean commandPending;
    public byte pendingCommand = 0;
    /**
     * Minimum gap in milliseconds between read cycles; setThrottleMs keeps it within 20..200.
     */
    protected int throttleMs = 200;
    public byte[] configBytes = new byte[512];
    /**
     * Static, so one lock is shared by every instance; it guards the resizing of dataBuffer.
     */
    private static final Object configLock = new Object();

    public boolean ready;
    private ReadThread readThread = null;
    public UsbDeviceBase.QueueThread writeThread = null;
    public byte[] commandBuffer;
    byte[] responseBuffer = new byte[512];
    private int maxBlocks = 160;
    /**
     * Holds one frame of maxBlocks blocks, 160 * 512 = 81920 bytes by default; updateMode may
     * resize it.
     */
    byte[] dataBuffer = new byte[maxBlocks * BUFFER_SIZE];
    protected boolean prevReady = false;

    /**
     * Each bulk read asks for 32 blocks, 16384 bytes.
     */
    int chunkSize = 32 * BUFFER_SIZE;
    byte[] chunkBuffer = new byte[chunkSize];


    private class ReadThread extends Thread {

        private boolean stopped = false;

        public void requestStop() {
            stopped = true;
        }

        @Override
        public void run() {
            super.run();

            // Starting at 1 makes the first elapsed time far above throttleMs, so the first cycle
            // is not delayed.
            long nextTime = 1;
            // Clearing prevReady makes the first updateReady that finds the device ready send the
            // ready packet.
            prevReady = false;
            int error_cnt = 0;

            while (!stopped) {

                // Runs on every pass, before any skip below, so a readiness change is reported
                // without waiting for the throttle.
                updateReady();
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The pending command runs once: send it, wait 800 ms, reset, wait 2 s, turn
                // streaming back on, wait 100 ms; the loop does nothing else for about 2.9 s.
                if (commandPending) {
                    commandPending = false;
                    sendCommand(pendingCommand);

                    try {
                        Thread.sleep(800);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    resetDevice();

                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    sendStreamControl(true);

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Skips the cycle while the listener is absent or reports not ready.
                if (!isReady()) {
                    continue;
                }

                // No reading while there is no write thread or while more than 100 KiB wait in its
                // queue.
                if (writeThread == null || writeThread.isFull()) {
                    continue;
                }

                long elapsed = System.currentTimeMillis() - nextTime;
                if (elapsed < throttleMs) {
                    continue;
                }

                // Keeps the average period at throttleMs. With throttleMs 200 and elapsed 250,
                // delta is 50 and nextTime is set 50 ms back, so the next cycle can start 150 ms
                // later. Late by more than a whole period (elapsed 450, delta 250), delta becomes
                // 0 and no catch-up burst follows.
                if (nextTime != 0) {
                    long delta = elapsed - throttleMs;
                    if (delta > throttleMs)
                        delta = 0;
                    nextTime = System.currentTimeMillis() - delta;
                } else {
                    nextTime = System.currentTimeMillis();
                }

                byte[] configData = fetchData();
                // One retry after 5 ms. A success on the retry goes on to read but leaves
                // error_cnt as it is, so the count of 10 covers failed cycles since the last
                // first-try success.
                int ret = applyConfig(configData);

                if (ret < 0) {
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ret = applyConfig(configData);
                    if (ret < 0) {
                        error_cnt++;
                        if (error_cnt >= 10) {

                            // Ten such failures end the thread, which then calls onIdle; start2
                            // makes no new one while readThread still refers to this thread.
                            break;
                        }

                        continue;
                    }
                } else {
                    error_cnt = 0;
                }

                // readBlocks returns a copy of the shared dataBuffer, so each queued frame keeps
                // its own data.
                byte[] blockData = readBlocks();
                // writeThread is read again because stop may have cleared it while the blocks were
                // read.
                if (blockData != null && writeThread != null) {
                    writeThread.enqueue(blockData);
                }
            }

            onIdle();
        }
    }


    /**
     * ReadThread queues frames here, and this thread delivers them on its own in arrival order.
     */
    public class QueueThread extends Thread {

        private ArrayList queue;
        private boolean stopped;
        /**
         * Total bytes of queued frames, kept under the queue's lock; isFull compares it with 100 *
         * 1024 = 102400. With the default 81920-byte frame one queued frame is not full but two
         * (163840) are, so reading pauses once two frames wait.
         */
        private int queuedBytes;

        public QueueThread() {
            stopped = false;
            queue = new ArrayList();
            queuedBytes = 0;
        }

        /**
         * Takes the oldest frame, or null when the queue is empty; queuedBytes is floored at 0.
         */
        private byte[] poll() {
            synchronized (queue) {
                byte[] frame = null;
                if (queue.size() > 0) {
                    frame = (byte[]) queue.get(0);
                    queue.remove(0);
                    queuedBytes -= frame.length;
                    if (queuedBytes < 0)
                        queuedBytes = 0;
                }
                return frame;
            }
        }

        public void requestStop() {
            stopped = true;
        }

        public boolean isFull() {
            synchronized (queue) {
                return queuedBytes > 100 * 1024;
            }
        }

        /**
         * Has no size limit itself; the bound comes from ReadThread checking isFull before it
         * reads.
         */
        public void enqueue(byte[] frame) {
            if (frame == null)
                return;
            synchronized (queue) {
                queue.add(frame);
                queuedBytes += frame.length;
            }
        }

        @Override
        public void run() {
            super.run();

            // Sleeps 5 ms when idle; each frame goes to onEvent in a new map, which passes it to
            // listener.applyParams.
            while (!stopped) {
                byte[] frame = poll();

                if (frame == null) {
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Map event = new HashMap();
                    event.put("socket_data", frame);
                    onEvent(event);
                }
            }
        }
    }


    public UsbDeviceBase() {
        // If no device opens, connection stays null and start2 returns at once.
        initUsb();
    }

    /**
     * Sends a zeroed 512-byte packet carrying cmd at offset 24, with a 10 ms timeout, and returns
     * the bulkTransfer result: bytes sent or a negative value.
     */
    int sendCommand(byte cmd) {
        byte[] data = new byte[BUFFER_SIZE];
        data[24] = cmd;
        int ret = connection.bulkTransfer(outEndpoint, data, data.length, 10);
        return ret;
    }

    /**
     * Stores the same array in configBytes and writes byte 6 of the caller's array; the array must
     * hold at least 74 bytes, since byte 73 is read.
     */
    public int applyConfig(byte[] configData) {
        configBytes = configData;

        enabled = (configData[2] == 1);
        channelCount = configData[3];
        dualChannel = (configData[16] == 1);

        byte modeByte = configData[60];

        // Byte 60 maps 0 to mode 0, 2 to mode 4 and any other value to mode 2; mode is the key
        // updateMode uses for the ModeTable entry and for computeLevel.
        if (modeByte == 0) {
            mode = 0;
        } else if (modeByte == 2) {
            mode = 4;
        } else {
            mode = 2;
        }

        status = configData[73];
        configData[6] = 0;
        // updateMode runs before the send, so the block count and throttle already follow the new
        // mode when this cycle's blocks are read.
        updateMode();
        return sendBulk(configData);
    }

    public void setListener(DeviceLink listener) {
        this.listener = listener;
    }

    /**
     * blocks is a block count, giving blocks * 512 bytes; the buffer is reallocated only when that
     * size changes.
     */
    public void setBufferSize(int blocks) {
        synchronized (configLock) {
            maxBlocks = blocks;
            if (dataBuffer.length != maxBlocks * BUFFER_SIZE) {
                dataBuffer = new byte[maxBlocks * BUFFER_SIZE];
            }
        }
    }

    public void setPending(boolean yes) {
        commandPending = yes;
    }

    public void setPendingCommand(byte cmd) {
        pendingCommand = cmd;
    }

    /**
     * Chooses, through tableIds, which ModeTable updateMode reads.
     */
    public int tableIndex = 0;

    public void setTableIndex(int index) {
        tableIndex = index;
    }

    public void notifyStatus(int lv) {
        if (listener != null) {
            listener.setLevel(lv);
        }
    }

    protected void setThrottleMs(int ms) {
        // Clamps to 20..200 ms: 10 becomes 20 and 500 becomes 200.
        if (ms < 20) {
            ms = 20;
        } else if (ms > 200) {
            ms = 200;
        }
        throttleMs = ms;
    }

    /**
     * Each thread is made only once. The queue thread starts first, and the device is reset and
     * streaming turned on before reading starts. After stop, connection is null and this returns
     * without starting anything.
     */
    public void start2() {
        if (connection == null) {
            return;
        }
        if (writeThread == null) {
            writeThread = new QueueThread();
            writeThread.start();
        }
        if (readThread == null) {
            resetDevice();
            sendStreamControl(true);
            readThread = new ReadThread();
            readThread.start();
        }
    }

    public void updateMode() {
        ModeTable currentTable;

        ProbeConstants.ScanMode scanMode = ProbeConstants.ScanMode.MODE_B;
        scanMode.toString();

        switch (mode) {
            case 0:
            case 1:
                scanMode.toString();
                break;
            case 2: {
                scanMode = ProbeConstants.ScanMode.MODE_BC;
                String tag = scanMode.toString();
                break;
            }
            case 3:
                scanMode = ProbeConstants.ScanMode.MODE_BP;
                scanMode.toString();
                break;
            case 4:
                scanMode = ProbeConstants.ScanMode.MODE_BD;
                scanMode.toString();
                break;
        }

        // Reads the entry for mode from the table chosen by tableIndex. The key is an autoboxed
        // Integer, so the map needs Integer keys. Example: base 100 and length 60 give 160 blocks,
        // 81920 bytes.
        currentTable = getTable(tableIndex);
        Map tableMap = currentTable.entries;
        if (tableMap != null) {
            tableMap.containsKey(mode);
            ModeTable.ModeEntry entry = (ModeTable.ModeEntry) tableMap.get(mode);
            if (entry != null) {
                int bufSize = entry.base + entry.length;
                setBufferSize(bufSize);
            }
        }

        // computeLevel's result becomes the throttle after clamping to 20..200 ms.
        int level = computeLevel(mode, dualChannel);
        setThrottleMs(level);
    }

    public void setPair(byte a, byte b) {
        if (listener != null) {
            listener.setPair(a, b);
        }
    }

    /**
     * Two-step lookup: tableIds maps the index to a key and getTables maps that key to the
     * ModeTable; a missing key gives null.
     */
    ModeTable getTable(int index) {
        Map tables = getTables();
        return (ModeTable) tables.get(tableIds.get(index));
    }

    /**
     * Uses interface 0, taking endpoint 0 for output and endpoint 2 for input; if opening fails,
     * the connection and both endpoints stay null.
     */
    void initUsb() {
        UsbSupport.UsbDeviceRegistry.UsbOpenResult result = UsbSupport.UsbDeviceRegistry.getInstance(null).openDevice();
        if (result == null) {
            return;
        }

        connection = result.connection;
        UsbInterface intf = result.device.getInterface(0);
        outEndpoint = intf.getEndpoint(0);
        int dir = outEndpoint.getDirection();
        inEndpoint = intf.getEndpoint(2);
        dir = inEndpoint.getDirection();
    }

    /**
     * Clamps rate to 1..25 and returns the period in ms: 10 gives 100, 0.5 gives 1000 and 40 gives
     * 40.
     */
    public int computeIntervalMs(double rate) {
        if (rate <= 1) {
            rate = 1;
        }
        if (rate >= 25) {
            rate = 25;
        }
        return (int) (1000 / rate);
    }

    /**
     * Resets the device, turns streaming on and then calls listener.start.
     */
    public void restart() {
        resetDevice();
        sendStreamControl(true);
        onCycle();
    }

    /**
     * sendStreamControl(false) is sent and both threads are asked to stop before connection is set
     * to null; the empty catch hides any error.
     */
    public void stop() {
        try {
            // closed is set first; clearing readThread and writeThread lets start2 make new
            // threads, though start2 also needs a connection again.
            closed = true;

            if (readThread != null) {
                readThread.requestStop();
                readThread = null;
                // Streaming is turned off only when a read thread existed.
                sendStreamControl(false);
            }

            if (writeThread != null) {
                writeThread.requestStop();
                writeThread = null;
            }

            connection = null;
            inEndpoint = null;
            outEndpoint = null;
        } catch (Exception e) {
        }
    }

    /**
     * Request type 0x00, with value 1 turning streaming on and 0 turning it off; no data stage and
     * a 100 ms timeout.
     */
    protected void sendStreamControl(boolean start) {
        if (connection == null) {
            return;
        }
        if (start) {
            connection.controlTransfer(0x00, REQ_SET_STREAM, 0x0001, 0, null, 0, 100);
        } else {
            connection.controlTransfer(0x00, REQ_SET_STREAM, 0x0000, 0, null, 0, 100);
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Sends a 4-byte packet through the listener only on a change: third byte 0x02 when the device
     * becomes ready and 0x01 when it stops being ready. The first two bytes are the same in both
     * cases and the last stays 0.
     */
    public void updateReady() {
        boolean ready = queryReady();

        if (prevReady) {
            if (!ready) {
                commandBuffer = new byte[4];
                commandBuffer[0] = (byte) 90;
                commandBuffer[1] = (byte) 165;
                commandBuffer[2] = (byte) 0x01;
                sendCommandBytes(commandBuffer);
            }
        } else {
            if (ready) {
                commandBuffer = new byte[4];
                commandBuffer[0] = (byte) 90;
                commandBuffer[1] = (byte) 165;
                commandBuffer[2] = (byte) 0x02;
                sendCommandBytes(commandBuffer);
            }
        }

        prevReady = ready;
    }

    public boolean isConnected() {
        if (listener != null) {
            return listener.isActive();
        }
        return false;
    }

    public byte[] fetchData() {
        if (listener != null) {
            return listener.readBytes();
        }
        return new byte[0];
    }

    public int getPacketCount() {
        if (listener != null) {
            return listener.getStatus();
        }
        return 0;
    }

    public boolean isReady() {
        if (listener != null) {
            return listener.isReady();
        }
        return false;
    }

    protected boolean queryReady() {
        boolean ready = false;
        byte[] buffer = new byte[1];
        UsbDeviceConnection conn = connection;
        if (conn == null)
            return false;
        // Reads one status byte (request type 0x80, device to host), and any nonzero value means
        // ready; a failed transfer leaves the byte at 0, which reads as not ready.
        int len = conn.controlTransfer(0x80, REQ_STATUS, 0, 0, buffer, 1, 100);
        if (buffer[0] != 0) {
            ready = true;
        }
        return ready;
    }

    void sendCommandBytes(byte[] data) {
        if (listener != null) {
            listener.sendBytes(data);
        }
    }

    public void onCycle() {
        if (listener != null) {
            listener.start();
        }
    }

    public void onData(byte[] data) {
        if (listener != null) {
            listener.writeBytes(data);
        }
    }

    public void onIdle() {
        if (listener != null) {
            listener.reset();
        }
    }

    public void onPacket(byte[] data) {
        if (listener != null) {
            listener.loadBytes(data);
        }
    }

    public void onReset() {
        if (listener != null) {
            listener.stop();
        }
    }

    public void onEvent(Map info) {
        if (listener != null) {
            listener.applyParams(info);
        }
    }

    /**
     * Reads chunks until maxBlocks data blocks are collected, with at most 21 bulk reads of 5 ms
     * timeout each. A negative result is retried and a short read ends the loop; null is returned
     * unless every block arrived. By default, 160 blocks need at least 5 full chunks of 32.
     */
    protected byte[] readBlocks() {
        int received = 0;
        int retries = 0;
        int target = maxBlocks;

        int length = 0;
        UsbDeviceConnection conn = connection;
        UsbEndpoint endpoint = inEndpoint;
        if (conn == null || endpoint == null)
            return null;
        while (received < target && retries <= 20) {
            retries++;
            length = conn.bulkTransfer(endpoint, chunkBuffer, chunkSize, 5);
            if (length < 0)
                continue;
            if (length != chunkSize)
                break;

            for (int idx = 0, count = chunkSize / BUFFER_SIZE; idx < count; idx++) {
                // a block with the 0xAA 0x55 marker at every 64-byte step carries no data and is skipped
                boolean hasData = false;
                // The check covers four 64-byte steps, the first 256 bytes of each block.
                for (int p = 0; p < 64 * 4; p += 64) {
                    if ((chunkBuffer[p + idx * BUFFER_SIZE] == (byte) 0xaa) && (chunkBuffer[p + idx * BUFFER_SIZE + 1] == (byte) 0x55))
                        continue;
                    else {
                        hasData = true;
                        break;
                    }
                }

                if (!hasData)
                    continue;
                if (received < target) {
                    System.arraycopy(chunkBuffer, idx * BUFFER_SIZE, dataBuffer, received * BUFFER_SIZE, BUFFER_SIZE);
                }
                received++;

                // Once the frame is full, one more chunk is read with a 100 ms timeout and its
                // data dropped.
                if (received >= target) {
                    length = conn.bulkTransfer(endpoint, chunkBuffer, chunkSize, 100);
                    break;
                }
            }
        }

        if (received < target)
            return null;
        return dataBuffer.clone();
    }

    /**
     * Reads one 512-byte block with a 100 ms timeout and returns null on failure; without an in
     * endpoint it returns a zeroed block without reading.
     */
    protected byte[] readPacket() {
        byte[] block = new byte[BUFFER_SIZE];
        if (inEndpoint != null) {
            int got = connection.bulkTransfer(inEndpoint, block, BUFFER_SIZE, 100);
            if (got < 0) {
                return null;
            }
        }
        return block;
    }

    /**
     * Sends control request REQ_RESET with no data and a 100 ms timeout; nothing is sent without a
     * connection.
     */
    protected void resetDevice() {
        if (connection != null) {
            connection.controlTransfer(0x00, REQ_RESET, 0x0000, 0x0000, null, 0, 100);
        }
    }

    /**
     * Uses a 1000 ms timeout and returns the bytes sent, a negative value on transfer failure, or
     * -1 without a connection or out endpoint.
     */
    protected int sendBulk(byte[] data) {
        if (connection == null)
            return -1;
        if (outEndpoint == null)
            return -1;

        int sent = connection.bulkTransfer(outEndpoint, data, data.length, 1000);
        return sent;
    }

    /**
     * Maps the keys stored in tableIds to the ModeTable objects that getTable returns.
     */
    public abstract Map getTables();

    /**
     * Returns the read throttle in ms for a mode and dual flag; updateMode clamps it to 20..200.
     */
    protected abstract int computeLevel(int mode, boolean dualChannel);

}
