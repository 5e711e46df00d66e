/*
 * Focus node holding a grid of float rows and two positions: focusPosition, which setFocusPosition
 * changes only when ready, and targetPosition, which only bindTo changes after construction.
 * getActivePosition reads targetPosition when flagB is set and focusPosition otherwise. Each node
 * takes its level from a static serial at construction time. bindTo copies state only between
 * nodes of equal level, so calling advanceSerial between constructions separates nodes into groups
 * that can no longer bind.
 */
package app.probe;

public class FocusControl extends ProbeNode {
    /**
     * Shared by all instances and changed only by advanceSerial; it starts at 0.
     */
    private static int nextSerial;
    private float[][] focusGrid;
    private int gridWidth;
    private int gridHeight;
    private int focusPosition;
    private int targetPosition;

    public FocusControl(final float[][] focusGrid, final int gridWidth, final int gridHeight, final boolean ready, final boolean flagB, final int focusPosition) {
        this.type = ProbeConstants.ImageFeature.FOCUS.toString();
        this.focusGrid = focusGrid;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.ready = ready;
        this.flagB = flagB;
        this.focusPosition = focusPosition;
        this.targetPosition = focusPosition;
        this.order = 0;
        this.flagH = false;
        // Nodes built before the next advanceSerial call get the same level, and so can bind to
        // one another.
        this.level = this.serial();
        if (ready) {
            this.active = true;
        }
    }

    public static void advanceSerial() {
        ++FocusControl.nextSerial;
    }

    @Override
    public void bindTo(final ProbeConstants other) {
        if (other == null || other == this) {
            return;
        }
        // The cast throws ClassCastException if other is a different node type.
        final FocusControl focusControl = (FocusControl)other;
        if (focusControl.level != this.level) {
            return;
        }
        if (this.ready && focusControl.ready) {
            this.focusPosition = focusControl.focusPosition;
        }
        if (this.flagB && focusControl.flagB) {
            this.targetPosition = focusControl.targetPosition;
        }
        this.activate();
    }

    int serial() {
        return FocusControl.nextSerial;
    }

    public float averageDistance(final int n) {
        final float[] row = this.rowAt(n);
        float sum = 0.0f;
        int count = 0;
        // For an out-of-range n, rowAt returns null and this loop throws NullPointerException. An
        // empty row leaves count at 0, so the result is 0f/0 = NaN.
        for (final float value : row) {
            sum += value;
            ++count;
        }
        return sum / count;
    }

    public int getActivePosition() {
        if (this.flagB) {
            return this.targetPosition;
        }
        return this.focusPosition;
    }

    public float[] rowAt(final int n) {
        if (n < 0 || n >= this.focusGrid.length) {
            return null;
        }
        return this.focusGrid[n];
    }

    public int getGridHeight() {
        return this.gridHeight;
    }

    public int getGridWidth() {
        return this.gridWidth;
    }

    public int getFocusPosition() {
        return this.focusPosition;
    }

    public void setFocusPosition(final int focusPosition) {
        if (this.ready) {
            this.focusPosition = focusPosition;
            this.activate();
        }
        // The owner is told only when flagB is clear. With flagB set, the position is still stored
        // but no result is reported.
        if (this.ready && !this.flagB && this.owner != null) {
            this.owner.onResult(this);
        }
    }
}
