/*
 * Queues frames passed to onFrame and hands them, on a worker thread, to frameSource under the
 * "socket" key; it also sends a periodic heartbeat over the same SocketConnection. connect opens
 * the socket and sets connecting. start4 then marks the link connected, notifies the state
 * listener and starts the SendQueue thread, while stop reverses these steps and cancels the queue.
 * startHeartbeat runs a Timer that calls sendHeartbeat every 50 ms and pushes back the socket
 * timeout.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class TcpLink extends Config implements FrameSink {
    final String host = "192.168.1.1";
    final int port = 52001;

    private SendQueue writer;
    private Timer heartbeatTimer;
    private int beatCount;
    private boolean heartbeatActive;

    private SocketConnection sender;
    private StateListener listener;
    private DataListener frameSource;

    private boolean connecting;
    private boolean connected;

    /**
     * Serialises start4 and stop around creating and cancelling writer, so only one SendQueue
     * exists at a time.
     */
    private final Object lock = new Object();

    public TcpLink() {
        writer = null;
        hostAddress = host;
        connecting = false;
        connected = false;
    }

    @Override
    public void start4() {
        // Acts only after connect has set connecting, so a repeated call, or one made without a
        // pending connect, does nothing.
        if (!connecting)
            return;

        connecting = false;
        if (!connected) {
            connected = true;
            if (listener != null)
                listener.onConnected();
        }

        synchronized (lock) {
            if (writer == null) {
                writer = new SendQueue();
                writer.start();
            }
        }
    }

    @Override
    public void stop() {
        // A pending connect is aborted here; connect has left connected false, so the listener
        // hears onDisconnected and the return below skips the rest.
        if (connecting) {
            connecting = false;
            connected = false;
            if (listener != null)
                listener.onDisconnected();
        }

        if (!connected)
            return;

        stopHeartbeat();


        connecting = false;
        connected = false;
        if (listener != null)
            listener.onDisconnected();

        synchronized (lock) {
            if (writer != null) {
                writer.cancel();
                writer = null;
            }
        }
    }

    /**
     * Worker between onFrame and frameSource: enqueue appends copies, and run removes them in
     * arrival order and delivers each one.
     */
    private class SendQueue extends Thread {
        protected ArrayList queue = new ArrayList();
        protected int queuedBytes = 0;

        private volatile boolean stopped = false;

        /**
         * The sleep runs after the lock is released, so run keeps draining meanwhile; once more
         * than 84000 bytes wait, every further enqueue costs its caller 10 ms.
         */
        protected void enqueue(byte[] data) {
            boolean needSleep = false;
            synchronized (queue) {
                queue.add(data);
                queuedBytes += data.length;
                if (queuedBytes > 84000)
                    needSleep = true;
            }
            // slow the producer down while the backlog is large
            if (needSleep) {
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        protected void cancel() {
            // The queue is cleared here under its lock.
            synchronized (queue) {
                queue.clear();
            }
            // stopped is volatile, so run sees it at its next loop check and exits; a frame
            // already taken out is still delivered.
            stopped = true;
        }

        public void run() {
            super.run();
            int counter = 0;
            while (!stopped) {
                byte[] data = null;
                synchronized (queue) {
                    // Only the removal holds the lock; delivery to frameSource happens outside it,
                    // so a slow listener does not block enqueue.
                    if (queue.size() > 0) {
                        data = (byte[]) queue.get(0);
                        queue.remove(0);
                        queuedBytes -= data.length;
                    }
                }

                if (data != null) {
                    if (frameSource != null) {
                        Map ext = new HashMap();
                        ext.put("socket", data);
                        frameSource.applyParams(ext);
                    }
                }

                // idle: sleep 10ms; busy: sleep 1ms after every 10 packets
                int streamSpeed = 1;
                int sleepTime = 10;
                // Example: for ten frames back to back, the first nine pass with no pause, the
                // tenth is followed by 1 ms of sleep and counter returns to 0; an empty poll
                // resets counter and sleeps 10 ms.
                if (data == null) {
                    counter = 0;
                } else {
                    counter++;
                    if (counter >= 10) {
                        counter = 0;
                        sleepTime = 1;
                    } else {
                        streamSpeed = 0;
                    }
                }

                if (streamSpeed != 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    private String hostAddress;

    @Override
    public void onFrame(byte[] frame, long timestamp, int timillis) {
        // The first timillis bytes are copied into a new array; a zero or negative length queues
        // nothing, and frames are dropped while writer is null, which is before start4 or after
        // stop.
        if (timillis > 0) {
            byte[] content = new byte[timillis];
            System.arraycopy(frame, 0, content, 0, timillis);
            if (writer != null)
                writer.enqueue(content);
        }
        if (heartbeatActive) {
            sender.setTimeout(5000);
        }
    }

    @Override
    public void connect(int timeoutMillis) {
        // Does nothing when already connected or when the existing SocketConnection reports itself
        // connected; that connection is reused until closeSocket clears it.
        if (connected)
            return;

        if (sender == null)
            sender = new SocketConnection(this);
        if (sender.isConnected())
            return;

        connecting = true;
        connected = false;

        sender.connect(hostAddress, port, timeoutMillis);
    }

    @Override
    public void closeSocket() {
        if (sender != null) {
            sender.disconnect();
            sender = null;
        }
    }

    public TcpLink(String address) {
        writer = null;
        hostAddress = address;
        connecting = false;
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public void startHeartbeat() {
        // Shares the lock on this with stopHeartbeat, so the active check and timer replacement
        // happen as one step.
        synchronized (this) {
            if (heartbeatActive)
                return;

            heartbeatActive = true;
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
                heartbeatTimer = null;
                beatCount = 0;
            }

            heartbeatTimer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    sendHeartbeat();
                }

            };

            // First tick after 500 ms, then every 50 ms; because only every second tick asks for
            // HEART_BEAT, one goes out every 100 ms.
            heartbeatTimer.schedule(task, 500, 50L);
            sender.setTimeout(5000);
        }
    }

    @Override
    public void setListener(StateListener l) {
        listener = l;
    }

    @Override
    public void setFrameSource(DataListener l) {
        frameSource = l;
    }

    /**
     * Runs on the Timer thread. Example: beatCount 0 gives (0+1)%2 = 1, so typeStr stays
     * unchanged; beatCount 1 gives 2%2 = 0, so HEART_BEAT is requested. The data is sent only when
     * it is non-empty and sender still exists.
     */
    public void sendHeartbeat() {
        if (frameSource != null) {
            String typeStr = "";
            // every second tick carries a heartbeat
            if ((beatCount + 1) % 2 == 0)
                typeStr = MessageKind.HEART_BEAT.toString();
            beatCount++;
            byte[] data = frameSource.loadData(typeStr);
            if (sender != null) {
                if (data != null && data.length > 0)
                    sender.send(data, 1000);
            }
        }
    }

    public void stopHeartbeat() {
        synchronized (this) {
            // beatCount is reset with the timer, so the next startHeartbeat begins on a tick
            // without HEART_BEAT.
            if (heartbeatActive) {
                if (heartbeatTimer != null) {
                    heartbeatTimer.cancel();
                    heartbeatTimer = null;
                    beatCount = 0;
                }

                heartbeatActive = false;
            }
        }
    }
}
