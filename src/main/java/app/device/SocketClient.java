/*
 * Keeps one TCP connection to the device on a ReaderThread, which connects, reports onLinkStatus
 * and then loops. Each pass sends bytes queued by writeBytes and performs one read each time
 * setReadTimeout has armed one, passing the data to the listener's onPacket. The loop ends on peer
 * close, 4000 ms of consecutive read timeouts, interruption or another exception; a still-current
 * reader then calls close, which reports onLinkLost. connect replaces any earlier socket and
 * reader. No data is read until setReadTimeout is called after the socket exists.
 */
package app.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Manages the raw socket connection to the device.
 */
public class SocketClient {
    protected ReaderThread readerThread;
    protected Socket        socket;
    protected InputStream   input;
    protected OutputStream  output;
    /**
     * socketLock guards socket, input and output; threadLock guards readerThread and the host,
     * port and timeout handed to it.
     */
    protected Object        socketLock  = new Object();
    protected Object        threadLock  = new Object();
    protected DataPipeline  listener;
    protected String        host;
    protected int           port;
    protected int           timeoutMs;

    public int status;

    /**
     * TCP reading thread.
     */
    public class ReaderThread extends Thread {
        /**
         * Holds the last timeout applied to the socket, -1 until setSoTimeout runs; it is also the
         * amount added to idleMillis for each timed-out read.
         */
        protected volatile int soTimeout = -1;
        protected byte[]      readBuffer;
        /**
         * Each setSoTimeout call arms exactly one read; the run loop clears the flag before
         * reading and re-arms it only after a timeout.
         */
        protected volatile boolean readPending = false;
        protected volatile int idleMillis = 0;
        public void setSoTimeout(int timeout) {
            synchronized (socketLock) {
                // only set the read pending flag if there is a socket.
                if (socket != null) {
                    if (soTimeout != timeout) {
                        soTimeout = timeout;
                        try { socket.setSoTimeout(timeout); }
                        catch (Exception e) { e.printStackTrace(); }
                    }
                    readPending = true;
                }
            }
        }

        protected byte[] writeBuffer = new byte[8192];
        protected int writeLength = 0;

        /**
         * Copies the whole array from index 0, and only if the queued total stays below 8192
         * bytes; with 8000 bytes queued, 191 more fit but 192 are dropped without notice.
         */
        public synchronized void appendWrite(byte[] output, int start) {
            synchronized (writeBuffer) {
                if (output.length + writeLength < writeBuffer.length) {
                    System.arraycopy(output, 0, writeBuffer, writeLength, output.length);
                    writeLength += output.length;
                }
            }
        }

        @Override
        public void run() {
            boolean linked = false;
            synchronized (socketLock) {
                socket = new Socket();
                InetSocketAddress endpoint   = new InetSocketAddress(host, port);
                try {
                    // readBuffer matches the initial 14600-byte receive buffer, so one read
                    // delivers at most 14600 bytes even after the buffer is raised to 29200.
                    socket.setReceiveBufferSize(14600);
                    readBuffer = new byte[14600];

                    socket.connect(endpoint, timeoutMs);

                    if (socket.getReceiveBufferSize() != 29200) socket.setReceiveBufferSize(29200);
                } catch (Exception e){
                    e.printStackTrace();
                    try { socket.close(); } catch (Exception ex) { ex.printStackTrace(); }
                    socket = null;
                }
                if (socket != null && socket.isConnected()) {
                    // if we connect listen.
                    try {
                        input = socket.getInputStream();
                        output = socket.getOutputStream();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    linked = true;
                }
            }

            if (linked) {
                listener.onLinkStatus(SocketClient.this);

                byte[] nextWrite = null;

                boolean active = true;
                synchronized (socketLock) { active = !isInterrupted() && (socket != null && socket.isConnected()); }
                while (active) {
                    // write
                    if (nextWrite == null) {
                        // Everything queued so far is taken in one copy and the queue emptied, so
                        // appendWrite can refill it while this batch is sent.
                        synchronized (writeBuffer) {
                            if (output != null && writeLength > 0) {
                                nextWrite = new byte[writeLength];
                                System.arraycopy(writeBuffer, 0, nextWrite, 0, writeLength);

                                writeLength = 0;
                            }
                        }
                    }
                    try {
                        // Write outgoing
                        if (nextWrite != null && output != null) {
                            try {
                                output.write(nextWrite);
                                // nextWrite is cleared only after a full write; a timed-out write
                                // keeps it, and no new queued data is taken until it goes out.
                                nextWrite = null;
                            } catch (SocketTimeoutException ex) {
                                ex.printStackTrace();
                                // Write timed out; retried on the next pass
                            }
                        }

                        // Read incoming
                        if (readPending) {
                            readPending = false;
                            try {
                                if (input != null) {
                                    // readBuffer is reused for every read, so the listener must
                                    // use or copy the bytes before the next one arrives.
                                    int read = input.read(readBuffer);
                                    // -1: the peer closed the connection; the loop ends.
                                    if (read < 0) break;
                                    if (read > 0) listener.onPacket(SocketClient.this, readBuffer, read);
                                    idleMillis = 0;
                                }
                            } catch (SocketTimeoutException ex) {
                                // Read timed out
                                ex.printStackTrace();
                                readPending = true; // Retry
                                // With a 500 ms timeout, eight timeouts in a row reach 4000 and
                                // end the loop; a 1000 ms timeout ends it after four.
                                idleMillis += soTimeout;
                                if (idleMillis >= 4000) break;
                            }
                        } else {
                            Thread.sleep(5);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Thread was interrupted — exit loop.
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Other error — exit loop.
                        break;
                    } finally {
                        // This is re-checked after each pass, so a close from another thread,
                        // which clears socket and interrupts the reader, ends the loop.
                        synchronized (socketLock) { active = !isInterrupted() && socket != null && socket.isConnected(); }
                    }
                }

                // Every exit path of the current reader closes the client, which also reports
                // onLinkLost; a reader replaced by a later connect leaves the new link alone.
                boolean current;
                synchronized (threadLock) { current = readerThread == this; }
                if (current) SocketClient.this.close();
            }
        }
    }

    public SocketClient(DataPipeline listener) {
        this.listener = listener;
        this.status = 0;
        this.socket = null;
    }

    /**
     * Closes any connected socket, then starts a fresh reader with the new endpoint; starting the
     * thread after these writes makes them visible to its run.
     */
    public synchronized void connect(String ipAddress, int port, int timeout) {
        synchronized (socketLock) {
            if (this.socket != null && this.socket.isConnected()) {
                try { this.socket.close(); }
                catch (IOException ex) { ex.printStackTrace(); }
                this.socket = null;
            }
        }
        synchronized (threadLock) {
            host = ipAddress;
            this.port = port;
            this.timeoutMs = timeout;
            readerThread = new ReaderThread();
            readerThread.setPriority(Thread.NORM_PRIORITY);
            readerThread.start();
        }
    }

    /**
     * Closes the connection to the device.
     */
    public void close() {
        // The socket is closed and the reader interrupted while the locks are held, but onLinkLost
        // is called only after they are released.
        synchronized (this) {
            if (this.socket != null) {
                try { this.socket.close(); }
                catch (IOException ex) { ex.printStackTrace(); }
                this.socket = null;
            }
            synchronized (threadLock) {
                if (readerThread != null && readerThread.isAlive()) {
                    readerThread.interrupt();
                    this.readerThread = null;
                }
            }
        }
        listener.onLinkLost(this);
    }

    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed() && socket.isConnected();
    }

    /**
     * Does nothing without a reader; otherwise it applies the timeout and arms one read.
     */
    public void setReadTimeout(int timeout) {
        synchronized (threadLock) {
            if (readerThread != null) readerThread.setSoTimeout(timeout);
        }
    }

    /**
     * Queues bytes for the reader's next write pass; without a reader the bytes are discarded.
     */
    public void writeBytes( byte[] output, int start) {
        synchronized (threadLock) {
            if (readerThread != null) readerThread.appendWrite(output, start);
        }
    }
}
