/*
 * Reorders byte rasters. flipRows reverses the order of fixed-size rows when enabled, and
 * flipColumns reverses fixed-size blocks when reverseColumns is set. Each returns a new array, or
 * the same input when its switch is off. The package-visible fields must be set by callers before
 * use, and a shared INSTANCE is provided.
 */
package app.probe;

public class RasterFlipper implements ByteTransform
{
    public static final RasterFlipper INSTANCE = new RasterFlipper();
    boolean enabled;
    int rows;
    int rowStride;
    boolean reverseColumns;
    int columnStride;

    @Override
    public byte[] flipRows(byte[] data)
    {
        if (!this.enabled)
        {
            return data;
        }
        else if (data == null)
        {
            return null;
        }
        else if (data.length <= this.rowStride)
        {
            return data;
        }
        else
        {
            byte[] flipped = new byte[data.length];

            for (int row = 0; row < this.rows; ++row)
            {
                // Row r goes to slot rows-1-r; with rows 3 and rowStride 4, bytes 0-3 land at
                // 8-11. Bytes past rows*rowStride stay zero in the copy.
                System.arraycopy(data, row * this.rowStride, flipped, (this.rows - 1 - row) * this.rowStride, this.rowStride);
            }

            return flipped;
        }
    }

    @Override
    public byte[] flipColumns(byte[] data)
    {
        if (!this.reverseColumns)
        {
            return data;
        }
        else
        {
            // Integer division drops a partial block: length 10 with stride 4 gives 2 blocks,
            // which are swapped, and bytes 8-9 of the result stay zero.
            int columns = data.length / this.columnStride;
            byte[] flipped = new byte[data.length];

            for (int column = 0; column < columns; ++column)
            {
                System.arraycopy(data, (columns - 1 - column) * this.columnStride, flipped, column * this.columnStride, this.columnStride);
            }

            return flipped;
        }
    }
}
