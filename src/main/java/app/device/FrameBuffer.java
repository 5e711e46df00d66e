/*
 * Extracts image lines from assembled frames. parseFrame checks the record count, then copies the
 * 512-byte line at offset 12 of each record after the header into a primary block and, when
 * present, a second block. getFrame and getSecondFrame return new arrays, optionally averaged and
 * reversed by line.
 */
package app.device;

import java.util.Date;

/**
 * Frame buffer: one header record and N records of 525 bytes, each carrying a 512-byte line.
 */
public class FrameBuffer {
    public Date timestamp;
    public int lineCount;
    public int secondLineCount;
    public int bufferSize;
    public int secondBufferSize;
    public int mode;
    public boolean mirror;
    public boolean averageLines;
    byte[] frameData;
    byte[] secondFrameData;
    byte sequence = 0;

    public FrameBuffer(int lines, int secondLines) {
        this.lineCount = lines;
        this.secondLineCount = secondLines;
        int primary = this.lineCount;
        // frameData holds five times the 512-byte lines of both blocks, though only the first
        // lineCount lines are filled.
        this.bufferSize = (primary + secondLines) * 512 * 5;
        this.frameData = new byte[this.bufferSize];
        this.secondBufferSize = (primary + secondLines) * 512;
        this.secondFrameData = new byte[this.secondBufferSize];
    }

    public FrameBuffer(int lines, int secondLines, int mode) {
        this.lineCount = lines;
        this.secondLineCount = secondLines;
        int primary = this.lineCount;
        this.bufferSize = (primary + secondLines) * 512 * 5;
        this.frameData = new byte[this.bufferSize];
        this.secondBufferSize = (primary + secondLines) * 512;
        this.secondFrameData = new byte[this.secondBufferSize];
        this.mode = mode;
    }

    public int parseFrame(byte[] data) {
        // Integer division ignores a trailing partial record. With 128 lines and no second block,
        // a frame needs 129 records, which is 67725 to 68249 bytes.
        if (data.length / 525 != this.lineCount + this.secondLineCount + 1 && data.length / 525 != this.lineCount + 1) {
            return 0;
        }
        this.timestamp = new Date();
        // Byte 56 of the header record is kept as the sequence number.
        this.sequence = data[56];
        for (int i = 1; i <= this.lineCount; i++) {
            System.arraycopy(data, (i * 525) + 12, this.frameData, (i - 1) * 512, 512);
        }
        // The second block is filled only when the frame carries both blocks; otherwise its old
        // contents stay.
        if (this.secondLineCount > 0 && data.length / 525 == this.lineCount + this.secondLineCount + 1) {
            for (int line = this.lineCount + 1; line <= this.lineCount + this.secondLineCount; line++) {
                System.arraycopy(data, (line * 525) + 12, this.secondFrameData, ((line - this.lineCount) - 1) * 512, 512);
            }
        }
        // 2 means a frame was stored, and the timestamp is updated only in that case.
        return 2;
    }

    public byte getSequence() {
        return this.sequence;
    }

    public byte[] getFrame() {
        byte[] copy = new byte[this.lineCount * 512];
        System.arraycopy(this.frameData, 0, copy, 0, this.lineCount * 512);
        // Lines are averaged in the copy, before mirroring; frameData keeps the frame as received.
        if (this.averageLines) {
            // deinterlace works in place on copy, so the pre-average array it returns is
            // discarded.
            deinterlace(copy, this.lineCount, 512);
        }
        return this.mirror ? mirrorLines(copy, this.lineCount, 512) : copy;
    }

    public byte[] getSecondFrame() {
        if (this.secondLineCount <= 0) {
            return null;
        }
        byte[] copy = new byte[this.secondLineCount * 512];
        System.arraycopy(this.secondFrameData, 0, copy, 0, this.secondLineCount * 512);
        return this.mirror ? mirrorLines(copy, this.secondLineCount, 512) : copy;
    }

    // Reverses the order of the lines.
    byte[] mirrorLines(byte[] data, int lines, int lineLength) {
        byte[] out = new byte[lines * lineLength];
        for (int line = 0; line < lines; line++) {
            System.arraycopy(data, line * lineLength, out, (lines - 1 - line) * lineLength, lineLength);
        }
        return out;
    }

    // Writes the average of each line and the next one back into data; returns the copy taken before.
    byte[] deinterlace(byte[] data, int lines, int lineLength) {
        // The buffer size and row start use 512, so lineLength must be 512, as every call here
        // passes.
        byte[] copy = new byte[lines * 512];
        System.arraycopy(data, 0, copy, 0, lines * lineLength);
        for (int line = 0; line < lines - 1; line++) {
            int rowStart = line * 512;
            for (int col = 0; col < lineLength; col++) {
                // Each byte is the mean of two unsigned values, rounded down: 10 and 21 give 15.
                // The last line has no successor and stays as it was.
                data[rowStart + col] = (byte) ((((copy[(line * lineLength) + col] & 255) + (copy[((line + 1) * lineLength) + col] & 255)) / 2) & 255);
            }
        }
        return copy;
    }

}
