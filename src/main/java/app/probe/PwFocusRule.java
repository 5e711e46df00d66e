/*
 * Keeps a table of float rows and a selected index for a probe node. setIndex acts only when the
 * node was built with max set. It stores the index, refreshes and activates the node, and tells
 * the owner unless undo was set. With undo set, getIndex keeps returning the index given at
 * construction. bindTo copies index fields from another instance wherever both share the matching
 * flag.
 */
package app.probe;

public class PwFocusRule extends ProbeNode {
    private float[][] matrix;
    private int rowCount;
    private int colCount;
    private int currentIndex;
    private int savedIndex;

    public PwFocusRule(float[][] focuses, int numTotalScanlines, int numTxScanlines, boolean max, boolean undo, int index) {
        type = ProbeConstants.PowerKey.PW_FOCUS.toString();
        this.matrix = focuses;
        this.rowCount = numTotalScanlines;
        this.colCount = numTxScanlines;
        this.ready = max;
        this.flagB = undo;
        this.currentIndex = index;
        this.savedIndex = index;

        if (max)
            active = true;
    }

    /**
     * Averages the row returned by rowAt; for an empty row the float division 0/0 yields NaN.
     */
    public float averageAt(int position) {
        float[] values = rowAt(position);
        float total = 0;
        float count = 0;
        for (float v : values) {
            total += v;
            count++;
        }

        return total / count;
    }

    public int getIndex() {
        if (flagB)
            return savedIndex;
        return currentIndex;
    }

    /**
     * The bound is matrix.length, not rowCount, and the argument selects a row of matrix.
     */
    public float[] rowAt(int col) {
        if (col >= 0 && col < matrix.length)
            return matrix[col];
        return null;
    }

    public int getColCount() {
        return colCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setIndex(int val) {
        if (!ready)
            return;
        currentIndex = val;
        refresh();
        activate();

        if (ready && !flagB) {
            if (owner != null)
                owner.onResult(this);
        }
    }

    @Override
    public void bindTo(ProbeConstants proto) {
        if (proto == null || proto == this)
            return;
        // The cast throws ClassCastException when proto is any other ProbeConstants type.
        PwFocusRule priority = ((PwFocusRule) proto);

        if (ready && priority.ready) {
            currentIndex = priority.currentIndex;
        }

        if (flagB && priority.flagB) {
            savedIndex = priority.savedIndex;
        }
        activate();
    }

    void refresh() {
        updateAll();
    }
}
