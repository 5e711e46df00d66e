/*
 * Keeps two socket links to a probe, a command link and a data link, and moves bytes between them
 * and a ScanBase. A PollThread calls poll every 100 ms. While disconnected, poll retries
 * connectLinks every tenth tick. Once connected, it sends a poll packet on the command link and
 * any frame the scanner offers on the data link. The on* methods receive the reporting
 * SocketClient, and packets they get are copied and queued to a WriteThread, which hands them to
 * the scanner's onData and onCommand off the socket thread. stopPolling ends the loop and closes
 * both links.
 */
package app.device;

import java.util.ArrayList;

public class DataPipeline {
    /**
     * The two links are told apart by the status tag set in connectLinks (2 for commLink, 3 for
     * dataLink), not by identity.
     */
    protected SocketClient commLink;
    protected SocketClient dataLink;

    protected int tick = 0;

    protected PollThread pollThread = null;
    /**
     * Four zero bytes, written on the command link on every connected poll.
     */
    private byte[] pollPacket = new byte[4];

    /**
     * Set true only in onLinkStatus once both links report connected, and cleared in onLinkLost.
     */
    protected boolean connected = false;
    protected ScanBase scanner;
    private WriteThread writer = null;
    /**
     * Guards creation and teardown of the writer so onLinkStatus and onLinkLost cannot both act on
     * it at once.
     */
    private Object lock = new Object();

    public DataPipeline(ScanBase scanner) {
        this.scanner = scanner;
    }

    /**
     * Creates missing clients lazily and reconnects only the links that are not connected, so a
     * half-up pair retries just the missing side.
     */
    protected void connectLinks() {
        if (this.commLink == null) {
            this.commLink = new SocketClient(this);
            // onPacket routes by comparing this tag, so the two links must keep distinct tags.
            this.commLink.status = 2;
        }
        if (!this.commLink.isConnected()) {
            this.commLink.connect(probeHost("192.168.1.1"), 5002, 990);
        }
        if (this.dataLink == null) {
            this.dataLink = new SocketClient(this);
            this.dataLink.status = 3;
        }
        if (!this.dataLink.isConnected()) {
            this.dataLink.connect(probeHost("192.168.1.1"), 5003, 990);
        }
    }

    /**
     * The probe's address: the setting PROBE_HOST when it is set, else the given address.
     */
    public static String probeHost(String address) {
        return PrefStore.getInstance(null).getString("PROBE_HOST", address);
    }

    public String getModel() {
        return "DF";
    }

    /**
     * Nulls both references so the next connectLinks builds fresh clients rather than reusing
     * closed ones.
     */
    protected void closeLinks() {
        if (this.commLink != null) {
            this.commLink.close();
            this.commLink = null;
        }
        if (this.dataLink != null) {
            this.dataLink.close();
            this.dataLink = null;
        }
    }

    public synchronized boolean isConnected() {
        return this.connected;
    }

    /**
     * A single link coming up leaves connected false. The read timeouts are reapplied on every
     * call while connected. On the false-to-true edge, the scanner is told it is active and one
     * WriteThread is started under the lock; later calls while connected start no second writer.
     */
    public void onLinkStatus(SocketClient conn_) {
        boolean proc;
        proc = this.connected;
        if (this.dataLink != null && this.dataLink.isConnected() && this.commLink != null && this.commLink.isConnected()) {
            this.connected = true;
        }
        if (this.connected) {
            if (this.commLink != null) {
                this.commLink.setReadTimeout(0);
            }
            if (this.dataLink != null) {
                this.dataLink.setReadTimeout(5000);
            }
        }
        if (proc != this.connected) {
            this.scanner.setActive(this.connected);
        }
        if (!proc && this.connected) {
            synchronized (lock) {
                if (this.writer == null) {
                    this.writer = new WriteThread();
                    this.writer.setPriority(5);
                    this.writer.start();
                }
            }
        }
    }

    /**
     * The queued array holds exactly size bytes: size 3 of an 8-byte array gives a 3-byte copy. If
     * size exceeds the array, the array is queued whole. Size 0 or less queues nothing but still
     * resets the timeout.
     */
    public void onPacket(SocketClient conn_, byte[] paket, int size) {
        if (size > 0) {
            if (size <= paket.length) {
                byte[] trimmed = new byte[size];
                System.arraycopy(paket, 0, trimmed, 0, size);
                paket = trimmed;
            }
        } else {
            paket = null;
        }
        // Command-link packets go to the video queue and data-link packets to the control queue.
        // Packets are dropped while no writer exists, before connection or after a loss.
        if (this.commLink != null && conn_.status == this.commLink.status) {
            if (paket != null && this.scanner != null && this.writer != null) {
                this.writer.enqueueVideo(paket);
            }
            conn_.setReadTimeout(0);
        } else if (this.dataLink != null && conn_.status == this.dataLink.status) {
            if (paket != null && this.scanner != null && this.writer != null) {
                this.writer.enqueueControl(paket);
            }
            conn_.setReadTimeout(5000);
        }
    }

    /**
     * Any link's loss clears connected, and the scanner is notified only if it had been connected.
     * Queued packets are discarded and the writer is released, so the next onLinkStatus edge
     * starts a new one.
     */
    public void onLinkLost(SocketClient conn_) {
        boolean changed;
        changed = this.connected;
        this.connected = false;
        if (changed) {
            this.scanner.setActive(false);
        }
        if (!this.connected) {
            synchronized (lock) {
                if (this.writer != null) {
                    this.writer.clearQueues();
                    this.writer = null;
                }
            }
        }
    }

    /**
     * Shares the pipeline monitor with isConnected, startPolling and stopPolling, so those calls
     * wait for a poll in progress.
     */
    protected synchronized void poll() {
        this.tick++;
        if (!this.isConnected()) {
            // 未连接时每 10 次轮询重连一次
            if (this.tick % 10 == 0) {
                // With the 100 ms sleep between polls, this retries about once a second at most.
                this.connectLinks();
            }
            return;
        }
        SocketClient link = this.commLink;
        if (link != null) {
            link.writeBytes(this.pollPacket, 2000);
        }
        ScanBase host = this.scanner;
        if (host != null) {
            // The base getFrame returns null, so nothing is sent on the data link unless the
            // session overrides it.
            byte[] cmd = host.getFrame(this.tick);
            if (cmd != null) {
                SocketClient sink = this.dataLink;
                if (sink != null) {
                    sink.writeBytes(cmd, 2000);
                }
            }
        }
    }

    /**
     * Starts a new thread when there is none or the old one has been told to stop, so a repeat
     * call while running does nothing.
     */
    public synchronized void startPolling() {
        if (this.pollThread == null || !this.pollThread.isRunning()) {
            this.pollThread = new PollThread();
            this.pollThread.start();
            return;
        }
    }

    /**
     * shutdown only clears the loop flag; the old thread leaves after its current poll and sleep.
     */
    public synchronized void stopPolling() {
        if (this.pollThread != null) {
            this.pollThread.shutdown();
        }
        this.pollThread = null;
        this.closeLinks();
    }

    /**
     * Each pass polls and then sleeps 100 ms; running is checked before each poll.
     */
    protected class PollThread extends Thread {

        private boolean running = true;

        public void shutdown() {
            this.running = false;
        }

        public boolean isRunning() {
            return this.running;
        }

        @Override
        public void run() {
            while (this.running) {
                DataPipeline.this.poll();
                try {
                    Thread.sleep((long) 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Two FIFO queues, each locked on itself. queuedBytes counts only bytes waiting in videoQueue.
     */
    private class WriteThread extends Thread {
        protected ArrayList<byte[]> videoQueue = new ArrayList();
        protected int queuedBytes = 0;
        protected ArrayList<byte[]> controlQueue = new ArrayList();
        private volatile boolean stopped = false;

        /**
         * The chunk is always queued, never dropped. Above 84000 queued bytes the producing thread
         * itself sleeps 10 ms: a 1000-byte chunk arriving at 84500 makes the caller pause.
         */
        protected void enqueueVideo(byte[] chunk) {
            boolean flooded = false;
            synchronized (this.videoQueue) {
                this.videoQueue.add(chunk);
                this.queuedBytes += chunk.length;
                if (this.queuedBytes > 84000) {
                    flooded = true;
                }
            }
            // 积压过多时让出一点时间给写线程
            if (flooded) {
                try {
                    Thread.sleep((long) 10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        protected void enqueueControl(byte[] chunk) {
            synchronized (this.controlQueue) {
                this.controlQueue.add(chunk);
            }
        }

        protected void clearQueues() {
            // Clears under the queue locks and then stops the loop; anything still being
            // handled is finished first.
            synchronized (this.videoQueue) {
                this.videoQueue.clear();
            }
            synchronized (this.controlQueue) {
                this.controlQueue.clear();
            }
            this.stopped = true;
        }

        /**
         * Each inner pass takes at most one video chunk and then one control chunk, so the two
         * queues advance in turn. When both are empty it sleeps 5 ms and leaves the inner loop, so
         * stopped is rechecked only between batches; once set, run returns.
         */
        @Override
        public void run() {
            super.run();

            while (true) {
                while (this.stopped == false) {
                    while (true) {
                        if (this.videoQueue.size() <= 0 && this.controlQueue.size() <= 0) {
                            try {
                                Thread.sleep((long) 5);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }

                        byte[] videoChunk = null;
                        synchronized (this.videoQueue) {
                            if (this.videoQueue.size() > 0) {
                                videoChunk = this.videoQueue.get(0);
                                this.videoQueue.remove(0);
                                this.queuedBytes -= videoChunk.length;
                            }
                        }
                        if (videoChunk != null) {
                            DataPipeline.this.scanner.onData(videoChunk);
                        }

                        byte[] cmdChunk = null;
                        synchronized (this.controlQueue) {
                            if (this.controlQueue.size() > 0) {
                                cmdChunk = this.controlQueue.get(0);
                                this.controlQueue.remove(0);
                            }
                        }
                        if (cmdChunk != null) {
                            DataPipeline.this.scanner.onCommand(cmdChunk);
                        }
                    }
                }
                return;
            }
        }
    }
}
