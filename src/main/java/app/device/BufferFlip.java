/*
 * Reorders raw byte buffers block by block, each step switched on by its own flag: reverseRowOrder
 * mirrors whole rows of rowBytes, and extractReversedRange copies an inclusive range of
 * columnBytes-sized blocks in reverse. Either method returns the input array itself when its flag
 * is off or its checks fail.
 */
package app.device;

public class BufferFlip {

    protected boolean flipRows = false;
    protected boolean reverseColumns = false;
    protected boolean halfScale = false;

    protected int rowBytes = 512;
    protected int columnBytes = 256;

    public byte[] reverseRowOrder(byte[] input) {
        if (!flipRows) return input;
        if (input == null) return null;
        if (input.length <= rowBytes) return input;
        int rows = input.length / rowBytes;
        byte[] output = new byte[input.length];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(input, i * rowBytes, output, (rows - 1 - i) * rowBytes, rowBytes);
        }
        return output;
    }

    public byte[] extractReversedRange(byte[] input, int offset, int length) {
        if (!reverseColumns) return input;
        int total = input.length / columnBytes;
        if (halfScale) {
            offset /= 2;
            length /= 2;
        }
        // The range is inclusive, so offset 2 and length 4 give count 3, and blocks 4, 3 and 2 are
        // copied in that order.
        int count = length - offset + 1;
        if (count <= 0 || offset < 0 || total < offset + count) return input;

        byte[] output = new byte[columnBytes * count];
        for (int i = 0; i < count; i++) {
            // Blocks are taken from the requested range of input and written in reverse order.
            System.arraycopy(input, (offset + count - 1 - i) * columnBytes, output, i * columnBytes, columnBytes);
        }
        return output;
    }
}
