/*
 * Declares two byte-array transforms, which RasterFlipper implements to reverse row order and
 * column order.
 */
package app.probe;

interface ByteTransform
{
    byte[] flipRows(byte[] data);

    byte[] flipColumns(byte[] data);
}
