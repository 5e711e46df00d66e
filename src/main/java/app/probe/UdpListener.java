/*
 * Polls a UDP port on a background thread and passes each datagram's bytes to a callback; once
 * 3000 ms pass without data, each failed poll passes null instead. start3 starts the thread only
 * when none is running, and stop shuts it down and clears it so a later start3 makes a new one.
 * getInstance caches the first instance it creates and ignores the callback on later calls.
 */
package app.probe;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;

public class UdpListener {
    private int port;
    private ReceiveThread receiver;
    private static UdpListener instance;
    private UdpListener.DataCallback callback;

    public UdpListener(UdpListener.DataCallback cb) {
        callback = cb;
    }

    public static UdpListener getInstance(UdpListener.DataCallback cb) {
        if (instance == null)
            instance = new UdpListener(cb);

        return instance;
    }

    public void start3() {
        if (receiver == null) {
            receiver = new ReceiveThread();
            receiver.start();
        }
    }

    /**
     * The port is read only when the receiver thread opens its socket, so set it before start3;
     * changing it later does not affect a running receiver.
     */
    public void setPort(int i) {
        port = i;
    }

    public void stop() {
        if (receiver != null) {
            receiver.shutdown();
            receiver = null;
        }
    }

    public interface DataCallback {
        void onData(byte[] data);
    }

    private class ReceiveThread extends Thread {
        private Date lastReceived;
        private DatagramSocket socket;

        boolean stopped;

        public ReceiveThread() {
            lastReceived = new Date();
            stopped = false;
        }

        public void shutdown() {
            // Closing the socket makes a pending receive fail, so the loop counts a failed poll
            // and then sees stopped.
            stopped = true;

            if (socket != null) {
                socket.close();
                socket = null;
            }
        }

        @Override
        public void run() {
            super.run();

            if (socket != null) {
                socket.close();
                socket = null;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            // If binding fails, the socket stays null and every loop pass counts as a failed
            // receive.
            try {
                socket = new DatagramSocket(port);
                // The 500 ms timeout keeps receive from blocking forever, so the stopped flag is
                // rechecked.
                socket.setSoTimeout(500);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            while (stopped == false) {
                boolean success = true;
                // The buffer holds 1024 bytes; DatagramSocket truncates longer datagrams to fit.
                byte[] temp = new byte[1024];

                DatagramPacket packet = new DatagramPacket(temp, temp.length);

                try {
                    if (socket != null) {
                        socket.receive(packet);
                    } else
                        success = false;
                } catch (IOException e) {
                    success = false;
                }

                if (success) {
                    // obtain data
                    final byte[] data = Arrays.copyOf(temp, packet.getLength());

                    if (callback != null)
                        callback.onData(data);

                    lastReceived = new Date();
                } else if (System.currentTimeMillis() - lastReceived.getTime() > 3000 && callback != null)
                    callback.onData(null);

                try {
                    // With a 500 ms timeout plus this 500 ms sleep, an idle cycle takes about one
                    // second.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            DatagramSocket s = socket;
            if (s != null) {
                s.close();
                socket = null;
            }
        }
    }
}
