/*
 * Reassembles a byte stream into frames made of 525-byte blocks and passes each finished frame to
 * listener. feed appends bytes to inBuffer and alignToSync drops anything before a doubled header.
 * Each whole block then moves to outBuffer, and a block whose byte 8 is 255 first delivers the
 * blocks gathered before it. A frame is therefore delivered only when the next frame's first block
 * arrives.
 */
package app.probe;

class FrameAssembler {
  private byte[] inBuffer = new byte[672000];
  private byte[] outBuffer = new byte[672000];
  public PacketListener listener;
  private int inCount = 0;
  private int outCount = 0;

  // Drops leading bytes up to the first doubled sync header.
  private void alignToSync() {
    if (this.inCount <= 525) {
      return;
    }
    int offset = 0;
    // Only start positions with more than 533 bytes after them are tried, so a whole block follows
    // any match. When no header is found, or it is already at 0, nothing is dropped.
    for (int i = 0; i < (this.inCount - 525) - 8; i++) {
      if (this.inBuffer[i] == 90
          && this.inBuffer[i + 1] == -91
          && this.inBuffer[i + 2] == -1
          && this.inBuffer[i + 3] == 0
          && this.inBuffer[i + 4] == 90
          && this.inBuffer[i + 5] == -91
          && this.inBuffer[i + 6] == -1
          && this.inBuffer[i + 7] == 0) {
        offset = i;
        break;
      }
    }
    if (offset > 0) {
      this.inCount -= offset;
      if (this.inCount > 0) {
        for (int i = 0; i < this.inCount; i++) {
          this.inBuffer[i] = this.inBuffer[i + offset];
        }
      }
    }
  }

  private void deliver(byte[] pkt) {
    PacketListener l = this.listener;
    if (l != null) {
      l.onPacket(pkt, 0);
    }
  }

  public void feed(byte[] data) {
    int start = 0;
    int len = data.length;
    // Input longer than the buffer keeps only its last 672000 bytes. Input that does not fit after
    // the held bytes discards them.
    if (len > this.inBuffer.length) {
      start = len - this.inBuffer.length;
      len = this.inBuffer.length;
    }
    if (len > this.inBuffer.length - this.inCount) {
      this.inCount = 0;
    }
    System.arraycopy(data, start, this.inBuffer, this.inCount, len);
    this.inCount += len;
    while (true) {
      alignToSync();
      if (this.inCount <= 525) {
        return;
      }
      int frameType = this.inBuffer[8] & 255;
      if (frameType == 255) {
        if (this.outCount > 0) {
          byte[] pkt = new byte[this.outCount];
          System.arraycopy(this.outBuffer, 0, pkt, 0, this.outCount);
          deliver(pkt);
        }
        this.outCount = 0;
      }
      if (this.outCount > this.outBuffer.length - 525) {
        this.outCount = 0;
      }
      System.arraycopy(this.inBuffer, 0, this.outBuffer, this.outCount, 525);
      this.outCount += 525;
      this.inCount -= 525;
      if (this.inCount > 0) {
        for (int i = 0; i < this.inCount; i++) {
          this.inBuffer[i] = this.inBuffer[i + 525];
        }
      }
    }
  }
}
