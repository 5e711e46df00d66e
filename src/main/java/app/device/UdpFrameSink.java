/*
 * Streams frames over a socket. A 50 ms timer drives poll, which reconnects while disconnected and
 * otherwise writes whatever frame the sink's readFrame returns. Received bytes are copied and
 * queued for a worker thread that feeds the FrameAssembler, and onFrame passes images and whole
 * frames on to the FrameSink. Connection changes toggle streaming, notify the sink, and start or
 * stop the worker. setSink must come before data arrives, or packets are dropped.
 */
package app.device;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UdpFrameSink extends FrameSinkBase implements FrameAssembler.FrameListener {

	private Object lock = new Object();
	private Timer timer;
	boolean running;
	boolean streaming;
	protected static String ipAddress = "192.168.1.1";
	
	SocketClient socket;

	public UdpFrameSink(ScanBase scan) {
		super(scan);
	}

	FrameAssembler sink;

	private int tick2;

	@Override
	public void onFrame(byte[] packet) {

		int endXPos = packet.length;

		// Packets under 525 bytes are dropped. A 0xFF at byte 8 marks an embedded 512-byte image
		// at offset 12, and packets of 1050 bytes or more are also forwarded whole.
		if (endXPos < 525) {
			return;
		}

		if ((packet[8] & 0xFF) == 0xFF) {
			byte[] image = new byte[512];
			System.arraycopy(packet, 12, image, 0, image.length);
			if (frameSink != null)
				frameSink.onImage(image);
		}

		if (packet.length >= 1050) {
			if (frameSink != null)
				frameSink.onFrame(packet);
		}

	}

	@Override
	protected void connectLinks() {
		if (socket == null) {
			socket = new SocketClient(this);
		}

		// Uses port 52001 with a 1000 ms connect timeout; connect is skipped while already
		// connected.
		if (!socket.isConnected())
			socket.connect(probeHost(ipAddress), 52001, 1000);		
	}

	@Override
	protected void closeLinks() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	@Override
	public boolean isConnected() {
		return streaming;
	}

	@Override
	public void onLinkStatus(SocketClient client) {
			
		// Only the first link-up after a loss acts; repeated calls return early.
		if (streaming)
			return;
		
		streaming = true;

		if (frameSink != null)
			frameSink.onStateChanged(true);			
		
		synchronized (lock) {
			if (sendThread == null) {
				sendThread = new SendThread();
				sendThread.setPriority(Thread.NORM_PRIORITY);
				sendThread.start();
			}
		}
		
		// A 5000 ms read timeout is set here and again after every packet.
		socket.setReadTimeout(5000);
		
	}

	@Override
	public void onPacket(SocketClient client, byte[] data, int len) {
		if (sink != null && len > 0) {
			byte[] buff = new byte[len];
			System.arraycopy(data, 0, buff, 0, buff.length); 
			if (sendThread != null)
				sendThread.enqueue(buff);
		}
		
		socket.setReadTimeout(5000);
	}

	@Override
	public void onLinkLost(SocketClient client) {
		
		if (streaming) {
			streaming = false;
					
			if (frameSink != null)
				frameSink.onStateChanged(false);
				
			synchronized (lock) {
				// Clearing the queue also stops the worker; a later link-up starts a fresh thread.
				if (sendThread != null) {
					sendThread.clearQueue();
					sendThread = null;
				}
				
			}
		}
	}

	@Override
	protected void poll() {
		if (!running)
			return;

		tick2++;

		// retry the connection every 20 ticks while disconnected
		if (!isConnected()) {
			// At 50 ms per tick, every 20 ticks means a retry about once a second.
			if (tick2 % 20 == 0)
				connectLinks();
		} else {
			if (frameSink != null) {
				byte[] envelope = frameSink.readFrame(tick2);
				if (envelope != null) {
					socket.writeBytes(envelope, 5000);
				}
			}
		}

	}

	private SendThread sendThread = null;
	
	// hands received packets to the assembler off the socket thread
	private class SendThread extends Thread {

		protected ArrayList queue = new ArrayList();
		protected int queuedBytes = 0; 
		private volatile boolean stopped = false;

		protected void enqueue(byte[] data) {
			boolean pause = false;
			synchronized(queue) {
				queue.add(data);
				queuedBytes += data.length; 
				// Past 84000 queued bytes (3500*24), the socket thread sleeps 10 ms after adding,
				// which slows intake; the data is still queued.
				pause = (queuedBytes > 3500 * 24);
			}
			
			if (pause)				
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					e.printStackTrace();
				}
		
		}

		protected void clearQueue() {
			synchronized(queue) {
				queue.clear();
				queuedBytes = 0;
			}
			stopped = true;
		}
		
		@Override
		public void run() {
			super.run();
			while(!stopped) {
				// Drains the whole queue, then sleeps 5 ms before checking again.
				while (queue.size() > 0) {
					byte[] buff = null;
					synchronized(queue) {
						if (queue.size() > 0) {							
							buff = (byte[]) queue.get(0);
							queue.remove(0);
							queuedBytes -= buff.length;
						} else {
							
						}
					}
					if (buff != null)
						sink.feed(buff);
				}
				
				try {
					Thread.sleep(5);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}

		
	};

	
	/**
	 * Restarting cancels any old timer, resets the tick count and closes the socket, so poll
	 * reconnects from scratch.
	 */
	@Override
	public void startPolling() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			tick2 = 0;
		}

		closeLinks();

		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				poll();
			}
		};

		timer.schedule(task, 0, 50);
		running = true;

	}

	@Override
	public void stopPolling() {
		running = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		closeLinks();
	}

	public void setIpAddress(String ip) {
		ipAddress = ip;
	}

	public void setSink(FrameAssembler sink) {
		this.sink = sink;
		// Registers this object as the assembler's listener, so assembled output comes back to it.
		this.sink.listener = this;
	}

}
