/*
 * Byte-array helpers: concat joins two arrays end to end, toBytes keeps the low eight bits of each
 * int (so 256 becomes 0 and 255 becomes -1), and buildPacket returns null for any session and
 * stage.
 */
package app.probe;

class BytesUtil {
    public final static BytesUtil INSTANCE = new BytesUtil();
    ToneMapper connection;

    // Returns the other array unchanged when one side is null or empty
    protected byte[] concat(byte[] data0, byte[] data1) {
        if (data1 != null && data1.length > 0) {
            if (data0 == null || data0.length <= 0) {
                return data1;
            }

            // Both arrays are non-empty here, so lengths 3 and 2 give a new array of 5.
            byte[] data = new byte[data0.length + data1.length];
            System.arraycopy(data0, 0, data, 0, data0.length);
            System.arraycopy(data1, 0, data, data0.length, data1.length);
            return data;
        }
        return data0;
    }

    protected static byte[] toBytes(int[] values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            data[i] = (byte) values[i];
        return data;
    }

    byte[] buildPacket(ProbeSession session, String stage) {
        return null;
    }
}
