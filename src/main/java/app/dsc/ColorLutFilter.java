package app.dsc;

import android.graphics.Bitmap;

/**
 * Provides LUT-based color manipulation operations.
 * Implements highlights, shadows and custom LUT transformations.
 */
public class ColorLutFilter {
    // Singleton instance
    private static ColorLutFilter instance;

    // Active color lookup table
    private int[][] lut;

    // Predefined processing tables
    private int[][] shadowHighTable;
    private int[][] shadowLowTable;
    private int[][] highlightTable;

    private ColorLutFilter() {
        lut = null;
        shadowHighTable = LutProvider.getInstance().getPositiveTable();
        shadowLowTable = LutProvider.getInstance().getNegativeTable();
        highlightTable = LutProvider.getInstance().getMidTable();
    }

    /**
     * Returns the singleton instance of ColorLutFilter.
     * Creates it if necessary (lazy initialization).
     *
     * @return The singleton ColorLutFilter instance
     */
    public static ColorLutFilter getInstance() {
        // Lazy creation is unsynchronized, so concurrent first calls can build two instances.
        if (instance == null) {
            instance = new ColorLutFilter();
        }
        return instance;
    }

    /**
     * Applies a custom LUT to a bitmap.
     *
     * @param source Input bitmap
     * @return Processed bitmap
     */
    public Bitmap applyLut(Bitmap source) {
        // With no LUT set, the source itself is returned, not a copy.
        if (lut == null) {
            return source;
        }
        if (source == null) {
            return null;
        }

        byte[] inputData = BitmapUtil.toBytes(source);
        int width = source.getWidth();
        int height = source.getHeight();
        // Assumes 4 bytes per pixel from toBytes; a shorter array throws out of bounds.
        int dataLength = width * height * 4;
        byte[] resultData = new byte[dataLength];

        for (int i = 0; i < dataLength; i += 4) {
            // Indexes by the first channel only, so the LUT needs 256 rows of at least 3 entries,
            // and the output is gray-keyed.
            int lutIndex = inputData[i] & 0xff;
            int[] colors = lut[lutIndex];
            resultData[i] = (byte) colors[0];
            resultData[i + 1] = (byte) colors[1];
            resultData[i + 2] = (byte) colors[2];
            resultData[i + 3] = inputData[i + 3];
        }

        return BitmapUtil.toBitmap(resultData, width, height);
    }

    /**
     * Applies shadow processing using predefined tables.
     *
     * @param source Input bitmap
     * @return Processed bitmap
     */
    public Bitmap applyShadows(Bitmap source) {
        if (source == null) {
            return null;
        }

        byte[] inputData = BitmapUtil.toBytes(source);
        int width = source.getWidth();
        int height = source.getHeight();
        int dataLength = width * height * 4;
        byte[] resultData = new byte[dataLength];

        for (int i = 0; i < dataLength; i += 4) {
            // Fully transparent pixels are skipped and stay all zero in the output, so any color
            // they had is lost.
            if (inputData[i + 3] == 0) {
                continue;
            }

            byte value = inputData[i];
            // The signed byte picks the table: 0..127 index shadowHighTable, -1..-128 index
            // shadowLowTable by magnitude, so the low table needs 129 rows.
            if (value >= 0) {
                int[] colors = shadowHighTable[value];
                resultData[i] = (byte) colors[0];
                resultData[i + 1] = (byte) colors[1];
                resultData[i + 2] = (byte) colors[2];
            } else {
                int[] colors = shadowLowTable[-value];
                resultData[i] = (byte) colors[0];
                resultData[i + 1] = (byte) colors[1];
                resultData[i + 2] = (byte) colors[2];
            }
            resultData[i + 3] = inputData[i + 3];
        }

        return BitmapUtil.toBitmap(resultData, width, height);
    }

    /**
     * Applies highlight processing using predefined tables.
     *
     * @param source Input bitmap
     * @return Processed bitmap
     */
    public Bitmap applyHighlights(Bitmap source) {
        if (source == null) {
            return null;
        }

        byte[] inputData = BitmapUtil.toBytes(source);
        int width = source.getWidth();
        int height = source.getHeight();
        int dataLength = width * height * 4;
        byte[] resultData = new byte[dataLength];

        for (int i = 0; i < dataLength; i += 4) {
            if (inputData[i + 3] == 0) {
                continue;
            }

            byte value = inputData[i];
            // The first channel holds power/2 as a signed byte; its low 7 bits are the table's row.
            int[] colors = highlightTable[value & 0x7f];
            resultData[i] = (byte) colors[0];
            resultData[i + 1] = (byte) colors[1];
            resultData[i + 2] = (byte) colors[2];
            resultData[i + 3] = inputData[i + 3];
        }

        return BitmapUtil.toBitmap(resultData, width, height);
    }

    /**
     * Sets the active LUT table.
     *
     * @param table 2D array representing the LUT
     */
    public void setLut(int[][] table) {
        // Stored by reference; later edits to the array change the results.
        lut = table;
    }

    /**
     * Sets the shadow processing tables.
     *
     * @param highShadows Table for non-negative values
     * @param lowShadows Table for negative values
     */
    public void setTables(int[][] highShadows, int[][] lowShadows) {
        // Replaces the LutProvider defaults; both tables are assumed to be non-null.
        shadowHighTable = highShadows;
        shadowLowTable = lowShadows;
    }
}
