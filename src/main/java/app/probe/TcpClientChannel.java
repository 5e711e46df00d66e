/*
 * Runs a TCP client link whose socket and server address live in static fields shared by all
 * instances. connect opens or reuses that socket and sets connecting. start4 then marks the link
 * connected and starts one write thread, and stop tears this down again. Frames given to onFrame
 * are copied onto a queue, and the write thread drains it in order, handing each packet to the
 * heartbeat provider's onData. While the heartbeat runs, a timer asks the same provider for a
 * packet and sends it over the socket.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TcpClientChannel extends Config implements FrameSink {
    String defaultHost;
    Config.StateListener listener;
    Config.DataListener heartbeatProvider;
    int port;
    private final Object lock;
    private WriteThread writer;
    boolean connecting;
    boolean connected;
    /**
     * Shared by every instance, so closeSocket clears it for all of them and connect reuses
     * whatever socket exists.
     */
    static SocketConnection socket = null;
    static final Object SHARED_LOCK = new Object();
    /**
     * Static too, so each constructor call replaces the address that connect uses for every
     * instance.
     */
    static String serverAddress;
    private Timer heartbeatTimer;
    private int heartbeatCount;
    private boolean heartbeatRunning;

    protected TcpClientChannel(String address) {
        this.defaultHost = "192.168.1.1";
        this.port = 52001;
        this.lock = new Object();
        this.writer = null;
        serverAddress = address;
        this.connecting = false;
        this.connected = false;
    }

    @Override
    public void start4() {
        // Acts only while a connect attempt is pending; a second call finds connecting cleared and
        // starts no extra writer.
        if (this.connecting) {
            this.connecting = false;
            if (!this.connected) {
                this.connected = true;
                if (this.listener != null) {
                    this.listener.onConnected();
                }
            }

            // Creating the writer under lock keeps at most one write thread; stop drops it under
            // the same lock.
            synchronized(this.lock) {
                if (this.writer == null) {
                    this.writer = new WriteThread();
                    this.writer.start();
                }

            }
        }
    }

    @Override
    public void stop() {
        // A pending attempt is reported as a disconnect; connected is false afterwards, so the
        // teardown below is skipped in this case.
        if (this.connecting) {
            this.connecting = false;
            this.connected = false;
            if (this.listener != null) {
                this.listener.onDisconnected();
            }
        }

        // Full teardown of an established link; dropping the writer lets the next start4 create a
        // fresh one.
        if (this.connected) {
            this.stopHeartbeat();
            this.connecting = false;
            this.connected = false;
            if (this.listener != null) {
                this.listener.onDisconnected();
            }

            synchronized(this.lock) {
                if (this.writer != null) {
                    this.writer.stopWriting();
                    this.writer = null;
                }

            }
        }
    }

    @Override
    public void onFrame(byte[] data, long timestamp, int length) {
        // Only the first length bytes are queued, in a copy the queue owns; with no writer, before
        // start4 or after stop, the frame is dropped.
        if (length > 0) {
            byte[] copy = new byte[length];
            System.arraycopy(data, 0, copy, 0, length);
            if (this.writer != null) {
                this.writer.enqueue(copy);
            }
        }

        if (this.heartbeatRunning) {
            socket.setTimeout(5000);
        }

    }

    @Override
    public void connect(int timeout) {
        if (this.connected) {
            return;
        }

        if (socket == null) {
            socket = new SocketConnection(this);
        }

        if (!socket.isConnected()) {
            this.connecting = true;
            this.connected = false;
            socket.connect(serverAddress, this.port, timeout);
        }

    }

    @Override
    public void closeSocket() {
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }

    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public void startHeartbeat() {
        synchronized(this) {
            if (!this.heartbeatRunning) {
                this.heartbeatRunning = true;
                if (this.heartbeatTimer != null) {
                    this.heartbeatTimer.cancel();
                    this.heartbeatTimer = null;
                    this.heartbeatCount = 0;
                }

                this.heartbeatTimer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        TcpClientChannel.this.sendHeartbeat();
                    }
                };
                // First tick after 500 ms, then every 50 ms; with the alternation in
                // sendHeartbeat, the HEART_BEAT kind goes out every 100 ms.
                this.heartbeatTimer.schedule(task, 500L, 50);
                socket.setTimeout(5000);
            }

        }
    }

    @Override
    public void setListener(Config.StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void setHeartbeatProvider(Config.DataListener provider) {
        this.heartbeatProvider = provider;
    }

    void sendHeartbeat() {
        if (this.heartbeatProvider != null) {
            String kind = "";
            // Even ticks use HEART_BEAT and odd ticks leave the kind blank: ticks 1 to 4 give
            // blank, HEART_BEAT, blank, HEART_BEAT.
            if (++this.heartbeatCount % 2 == 0) {
                kind = Config.MessageKind.HEART_BEAT.toString();
            }

            if (socket != null) {
                byte[] packet = this.heartbeatProvider.createHeartbeat(kind);
                // socket is read again after createHeartbeat, because the static field can be
                // cleared by closeSocket in between.
                if (packet != null && packet.length > 0 && socket != null) {
                    socket.send(packet, 2000);
                }
            }
        }

    }

    public void stopHeartbeat() {
        synchronized(this) {
            if (this.heartbeatRunning) {
                if (this.heartbeatTimer != null) {
                    this.heartbeatTimer.cancel();
                    this.heartbeatTimer = null;
                    // Resetting the count restarts the alternation on the next startHeartbeat.
                    this.heartbeatCount = 0;
                }

                this.heartbeatRunning = false;
            }

        }
    }

    private class WriteThread extends Thread {
        protected ArrayList buffer = new ArrayList();
        protected int bufferedBytes = 0;
        private volatile boolean stopped = false;

        /**
         * Always adds the packet. Above 84000 queued bytes, the caller sleeps 10 ms outside the
         * lock, which lets the writer drain meanwhile.
         */
        protected void enqueue(byte[] data) {
            boolean overloaded;
            synchronized(this.buffer) {
                this.buffer.add(data);
                this.bufferedBytes += data.length;
                overloaded = this.bufferedBytes > 84000;
            }

            if (overloaded) {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * The loop polls the volatile flag and ends after finishing any packet it already took.
         */
        protected void stopWriting() {
            synchronized(this.buffer) {
                this.buffer.clear();
            }
            this.stopped = true;
        }

        @Override
        public void run() {
            super.run();
            int handledInRow = 0;

            while(!this.stopped) {
                byte[] packet = null;
                synchronized(this.buffer) {
                    if (this.buffer.size() > 0) {
                        packet = (byte[])this.buffer.get(0);
                        this.buffer.remove(0);
                        this.bufferedBytes -= packet.length;
                    }
                }

                boolean shouldSleep;
                int delay;
                if (packet != null) {
                    // With no provider set, the dequeued packet is discarded.
                    if (TcpClientChannel.this.heartbeatProvider != null) {
                        Map map = new HashMap();
                        map.put("socket", packet);
                        TcpClientChannel.this.heartbeatProvider.onData(map);
                    }
                    // pause briefly after every ten packets handled in a row
                    delay = 1;
                    shouldSleep = ++handledInRow >= 10;
                    if (shouldSleep) {
                        handledInRow = 0;
                    }
                } else {
                    // An empty poll resets the run count and waits 10 ms. With 25 packets queued,
                    // 1 ms pauses follow the 10th and 20th, then a 10 ms wait once the queue is
                    // empty.
                    handledInRow = 0;
                    shouldSleep = true;
                    delay = 10;
                }

                if (shouldSleep) {
                    try {
                        Thread.sleep((long)delay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
