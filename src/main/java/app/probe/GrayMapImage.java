/*
 * Probe node typed with the GRAY_MAP key that keeps the caller's int array by reference and
 * returns it as is.
 */
package app.probe;

public class GrayMapImage extends ProbeNode {
    private int[] map;
    public GrayMapImage(int[] mapArray) {
        super();
        this.type = ProbeConstants.SystemKey.GRAY_MAP.toString();
        map = mapArray;
    }
    public int[] getMap () {
        return map;
    }
}
