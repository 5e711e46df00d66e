/*
 * Buffers incoming bytes as a rolling list of 128-byte chunks and returns them packed into one
 * array of capacity * 128 bytes. fillFromChunks appends chunks and drops the oldest once the list
 * exceeds capacity. setTargetSize and configure recompute capacity as targetSize / scale *
 * multiplier and refill the list with zeroed chunks. Every list access locks on chunks.
 */
package app.core;

import java.util.ArrayList;

public class JitterBuffer {

	private static JitterBuffer instance = new JitterBuffer();

	private int scale = 8;
	private int multiplier = 4;

	/**
	 * Starts at 2000, the same value that targetSize 4000 with scale 8 and multiplier 4 gives.
	 */
	private int capacity = 500 * multiplier;

	private int targetSize = 4000;

	private byte[] output;
	private ArrayList chunks = new ArrayList();

	private boolean resizing = false;

	public static JitterBuffer getInstance() {
		return instance;
	}
	public byte[] fillFromChunks(byte[] data) {

		// While resizing is set, input is skipped and the current chunks are returned unchanged.
		if (!resizing) {

			// Input is read in 512-byte groups of four chunks, and any trailing part under 512
			// bytes is ignored. For example, 1300 bytes give 8 chunks.
			int count = data.length / 512;
			int itemsRead = 0;
			for (int i = 0; i < count * 4; i++) {
				boolean showOk = true;
				int zeros = 0;
				// A chunk with 120 or more 0xFF bytes is dropped
				for (int j = 0; j < 128; j++) {

					if (data[i * 128 + j] == -1) {

						zeros += 1;
						if (zeros >= 120) {
							showOk = false;
							break;
						}

					}

				}

				if (showOk) {

					byte[] chunk = new byte[128];
					synchronized (chunks) {

						System.arraycopy(data, i * 128, chunk, 0, 128);
						chunks.add(chunk);

						// Dropping the oldest chunk keeps the list from growing past capacity.
						if (chunks.size() > capacity) {
							chunks.remove(0);
						}
					}
					// The first good chunk is added four more times
					if (itemsRead == 0) {
						synchronized (chunks) {

							for (int j = 0; j < 4; j++) {

								chunk = new byte[128];
								System.arraycopy(data, i * 128, chunk, 0, 128);
								chunks.add(chunk);

								if (chunks.size() > capacity) {
									chunks.remove(0);
								}
							}

							itemsRead = 1;
						}
					}

				}

			}
		}

		// A fresh array is built on each call; when fewer than capacity chunks are held, its tail
		// stays zero.
		output = new byte[capacity * 128];

		synchronized (chunks) {
			for (int i = 0; i < chunks.size(); i++) {

				byte[] chunk = (byte[]) chunks.get(i);
				System.arraycopy(chunk, 0, output, i * 128, 128);
			}
		}

		return output;
	}

	public int getCapacity () {
		return capacity;
	}
	public void resetChunks () {

		synchronized (chunks) {
			chunks.clear();

			// Integer division happens before the multiply. For example, targetSize 1000, scale 3
			// and multiplier 4 give 333 * 4 = 1332.
			capacity = targetSize / scale * multiplier;

			for (int i = 0; i < capacity; i++) {

				byte[] chunk = new byte[128];
				chunks.add(chunk);
			}
		}
	}

	public void setTargetSize (int targetSize) {
		int prevCapacity = capacity;
		this.targetSize = targetSize;
		capacity = targetSize / scale * multiplier;

		if (prevCapacity == capacity) {
			return;
		}

		// For about a second after a size change, new input is ignored while the list holds only
		// zeroed chunks.
		resizing = true;
		resetChunks();
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				resizing = false;
			}
		}.start();
	}

	public synchronized void configure (int scale, int multiplier) {
		int prevCapacity = capacity;
		this.scale = scale;
		this.multiplier = multiplier;
		capacity = targetSize / scale * multiplier;
		if (prevCapacity == capacity) {
			return;
		}
		resetChunks();
	}
}
