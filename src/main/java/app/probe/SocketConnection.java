/*
 * Runs one TCP connection through three threads: a background connector, a sender that flushes
 * queued bytes every 25 ms, and a receiver that hands each read to the FrameSink. connect tears
 * down any previous socket and workers, then connects asynchronously and calls start4 only once
 * both workers are running; disconnect closes everything and calls stop. connectLock guards the
 * socket and the worker references. Each worker loops only while it is still the registered one,
 * so workers from an earlier connection retire by themselves. Reads are armed by setTimeout, and
 * each non-empty read disarms them.
 */
package app.probe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnection {
    protected FrameSink callback;
    /**
     * A value of 2 makes the receiver poll available() before reading and pace its reads
     * adaptively; any other value uses plain blocking reads.
     */
    public int state;
    protected Socket socket;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected final Object connectLock = new Object();
    protected final Object receiveLock = new Object();
    protected final Object sendLock = new Object();
    protected final Object timeoutLock = new Object();
    protected int port;
    protected int timeout;
    protected SendThread sendThread;
    protected ReceiveThread receiveThread;
    /**
     * Also sets the size of the receiver's read array, so a single onFrame call delivers at most
     * this many bytes.
     */
    int receiveBufferSize = 65536;
    protected String host;

    public SocketConnection(FrameSink sink) {
        callback = sink;
        state = 0;
        socket = null;
    }

    /**
     * Returns at once; success is signalled only through start4, and failure through stop by way
     * of disconnect.
     */
    public void connect(final String ip, final int port, final int timeout) {
        synchronized (connectLock) {
            if ((socket != null) && (socket.isConnected())) {
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                socket = null;
            }

            if (sendThread != null) {
                sendThread.interrupt();
                sendThread = null;
            }

            if (receiveThread != null) {
                receiveThread.interrupt();
                receiveThread = null;
            }

            // The background thread reads these fields rather than the arguments, so a later
            // connect call replaces the target before an older thread runs.
            this.host = ip;
            this.port = port;
            this.timeout = timeout;
        }

        // Connecting can block for up to the timeout, so it runs off the caller's thread.
        new Thread(new Runnable() {
            public void run() {
                boolean b = false;
                synchronized (connectLock) {
                    // Another connect may have created a socket between the two locked blocks, so
                    // any socket present is closed before it is replaced.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    socket = new Socket();
                    InetSocketAddress socketAddress = new InetSocketAddress(host, SocketConnection.this.port);

                    try {
                        // Set before connect so the size is in place while the connection is set
                        // up; afterwards the code asks for double the size.
                        socket.setReceiveBufferSize(receiveBufferSize);
                        socket.connect(socketAddress, SocketConnection.this.timeout);
                        // Grow the receive buffer once connected
                        if (socket.getReceiveBufferSize() != 2 * receiveBufferSize)
                            socket.setReceiveBufferSize(2 * receiveBufferSize);
                    } catch (Exception e) {
                        // disconnect nulls the socket, so the stream setup below is skipped. The
                        // lock is re-entrant, so calling it here does not deadlock.
                        disconnect();
                        e.printStackTrace();
                    }

                    if ((socket != null) && (socket.isConnected())) {
                        try {
                            inputStream = socket.getInputStream();
                            outputStream = socket.getOutputStream();
                        } catch (Exception e1) {
                            disconnect();
                            e1.printStackTrace();
                        }

                        // The workers start while connectLock is still held, so their first check
                        // waits until the socket and the thread references are in place.
                        sendThread = new SendThread();
                        sendThread.start();
                        receiveThread = new ReceiveThread();
                        receiveThread.start();
                        b = true;
                    }
                }

                // start4 is called outside the lock, so the sink may call back into this object.
                if (b)
                    callback.start4();
            }
        }).start();
    }

    /**
     * Can be called by any thread, by the worker threads themselves and while connectLock is
     * already held. stop runs on every call, even when nothing was open.
     */
    public void disconnect() {
        synchronized (connectLock) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                socket = null;
            }

            // A worker that has already ended keeps its reference, but its loop has stopped
            // anyway.
            if ((sendThread != null) && (sendThread.isAlive())) {
                sendThread.interrupt();
                sendThread = null;
            }

            if ((receiveThread != null) && (receiveThread.isAlive())) {
                receiveThread.interrupt();
                receiveThread = null;
            }
        }

        callback.stop();
    }

    public synchronized boolean isConnected() {
        return (socket != null) && (!socket.isClosed()) && (socket.isConnected());
    }

    /**
     * Has no effect before the receiver exists; when it does exist, the call also arms the next
     * read.
     */
    public void setTimeout(final int timeoutMs) {
        synchronized (timeoutLock) {
            if (receiveThread != null) {
                receiveThread.setSocketTimeout(timeoutMs);
            }
        }
    }

    /**
     * Bytes sent while no sender thread exists are silently discarded.
     */
    public void send(final byte[] buffer, final int readLen) {
        synchronized (sendLock) {
            if (sendThread != null) {
                sendThread.append(buffer, readLen);
            }
        }
    }

    public class SendThread extends Thread {
        protected byte[] buffer;
        protected int bufferLength;

        public SendThread() {
            this.buffer = new byte[8192];
            this.bufferLength = 0;
        }

        /**
         * The whole array is copied, and only if it fits strictly under capacity, so at most 8191
         * bytes queue up. With 8000 bytes queued, 191 more are accepted, while 192 are dropped
         * whole.
         */
        public synchronized void append(final byte[] data, int offset) {
            synchronized (this.buffer) {
                if (data.length + this.bufferLength < this.buffer.length) {
                    System.arraycopy(data, 0, this.buffer, this.bufferLength, data.length);
                    this.bufferLength += data.length;
                }
            }
        }

        public void run() {
            boolean socketConnect = false;
            synchronized (connectLock) {
                if ((!this.isInterrupted()) && (socket != null) && (socket.isConnected())) {
                    socketConnect = true;
                }
            }

            byte[] bytes = null;

            while (socketConnect) {
                // The queue is copied out and emptied under the buffer lock, so append is blocked
                // only for the copy and never during the network write.
                if (bytes == null) {
                    synchronized (this.buffer) {
                        if ((outputStream != null) && (bufferLength > 0)) {
                            bytes = new byte[bufferLength];
                            System.arraycopy(this.buffer, 0, bytes, 0, bufferLength);
                            bufferLength = 0;
                        }
                    }
                }

                if (bytes != null) {
                    try {
                        // While the output stream is missing, the snapshot is kept and written on
                        // a later pass instead of being lost.
                        if (outputStream != null) {
                            outputStream.write(bytes);
                            bytes = null;
                        }
                    } catch (SocketTimeoutException st) {
                        st.printStackTrace();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // This pause sets the batching: appends made within one 25 ms window go out in a
                // single write.
                try {
                    Thread.sleep(25L);
                } catch (Exception e) {
                }

                synchronized (connectLock) {
                    // The sendThread == this check retires a sender once connect or disconnect has
                    // replaced or cleared it.
                    if ((!this.isInterrupted()) && (socket != null) && (socket.isConnected()) && (sendThread == this)) {
                        socketConnect = true;
                        continue;
                    }
                    socketConnect = false;
                }
            }

            boolean current;
            synchronized (connectLock) {
                current = (sendThread == this);
            }
            // Only the registered sender tears down, so an old thread cannot close a newer
            // connection.
            if (current)
                disconnect();
        }
    }

    /**
     * Reads only when armed by setSocketTimeout and delivers every non-empty read to the sink.
     */
    private class ReceiveThread extends Thread {
        protected byte[] buffer;
        protected volatile boolean pending = false;
        /**
         * Starts at -1, so the first setSocketTimeout call always applies its value to the socket.
         */
        protected volatile int soTimeout = -1;
        /**
         * Milliseconds of consecutive read timeouts since the last read that completed.
         */
        protected volatile int counter = 0;

        /**
         * The socket timeout is written only when the value changes, but every call with an open
         * socket arms one read.
         */
        public void setSocketTimeout(int timeoutMs) {
            synchronized (connectLock) {
                if (socket != null) {
                    if (soTimeout != timeoutMs) {
                        soTimeout = timeoutMs;
                        try {
                            socket.setSoTimeout(timeoutMs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    pending = true;
                }
            }
        }

        public void run() {
            // The same array is reused for every read, so each onFrame call receives data that the
            // next read overwrites.
            buffer = new byte[receiveBufferSize];

            boolean socketConnect = false;
            synchronized (connectLock) {
                if ((!this.isInterrupted()) && (socket != null) && (socket.isConnected())) {
                    socketConnect = true;
                }
            }

            long nowtime = System.currentTimeMillis();
            int av = 0;
            long len = 0L;
            int i = 0;
            int j = 0;
            int k = 0;
            // The initial delay in milliseconds between paced reads; later measurements adjust it.
            int l = 13;
            boolean throttling = true;

            while (socketConnect) {
                if (pending) {
                    try {
                        if (inputStream != null) {
                            av = inputStream.available();
                            // In state 2 the read is made only when data is already waiting, so an
                            // empty poll returns 0 instead of blocking.
                            if (state == 2) {
                                if (av > 0) {
                                    av = inputStream.read(buffer);
                                }
                            } else {
                                av = inputStream.read(buffer);
                            }

                            // A negative count means the peer closed the stream, which ends the
                            // receiver.
                            if (av < 0)
                                break;

                            if (av > 0) {
                                // Disarmed before the sink is called, so another read needs
                                // another setSocketTimeout call.
                                pending = false;
                                callback.onFrame(buffer, state, av);

                                // In state 2, pace reads with a delay adapted to the measured throughput (KB/s)
                                if ((state == 2) && (throttling)) {
                                    Thread.sleep(l);
                                    // Throughput is measured only from the tenth paced read
                                    // onwards, over windows of ten reads.
                                    ++i;
                                    if (i >= 10) {
                                        k = k + av;
                                        if (i % 10 == 0) {
                                            int m = 0;
                                            if (len > 0L) {
                                                // The division by elapsed milliseconds is done
                                                // first, in whole numbers. For example, 1,000,000
                                                // bytes in 500 ms gives 2000, then 2,000,000, then
                                                // 1953 after dividing by 1024, which selects a 13 ms
                                                // delay. A value of exactly 2100 leaves the delay
                                                // unchanged.
                                                m = (int) ((k / (System.currentTimeMillis() - len) * 1000L) / 1024L);

                                                if (m < 800)
                                                    l = 35;
                                                else if (m < 1000)
                                                    l = 30;
                                                else if (m < 1200)
                                                    l = 20;
                                                else if (m < 2100)
                                                    l = 13;
                                                else if (m > 2100) {
                                                    l = 8;
                                                }
                                            }

                                            // At the first window boundary (i == 10) len is still
                                            // 0, so the code only records the start time and no
                                            // rate is computed.
                                            len = System.currentTimeMillis();
                                            k = 0;
                                        }
                                        if (av > j) {
                                            j = av;
                                        }

                                        // After more than 30 reads, pacing stops for good if no
                                        // single read has reached 20000 bytes.
                                        if ((i > 30) && (j < 20000)) {
                                            throttling = false;
                                        }
                                    }
                                }
                            }
                            // Reached whenever the stream exists and no exception was thrown, even
                            // after an empty poll, which clears the timeout tally.
                            counter = 0;
                        }
                    } catch (SocketTimeoutException st) {
                        st.printStackTrace();
                        pending = true;
                        // Each timeout stays armed and adds the current timeout to the tally. With
                        // a 1000 ms timeout, the fourth timeout in a row ends the receiver.
                        counter += soTimeout;

                        if (counter >= 4000)
                            break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                } else {
                    try {
                        // While disarmed, the thread waits in 5 ms steps instead of spinning.
                        Thread.sleep(5L);
                    } catch (Exception e) {
                    }
                }

                synchronized (connectLock) {
                    // The receiver stops as soon as it is interrupted, the socket goes away or
                    // another receiver replaces it.
                    if ((!this.isInterrupted()) && (socket != null) && (socket.isConnected()) && (receiveThread == this)) {
                        socketConnect = true;
                        continue;
                    }
                    socketConnect = false;
                }
            }

            boolean current;
            synchronized (connectLock) {
                current = (receiveThread == this);
            }
            // As with the sender, only the registered receiver may tear the connection down.
            if (current)
                disconnect();
        }
    }
}
