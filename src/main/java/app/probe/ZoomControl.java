/*
 * Zoom node with per-index arrays (ratios, codes, values) read for indexes 0 to zoomCount - 1, and
 * two indexes into them. targetZoom is set by setTargetZoom when ready, and currentZoom is set
 * through onIndex when flagB is set. flagB decides which index getActiveZoom returns and whether
 * asAdjustable exposes this node. bindTo copies either index from another node when both nodes
 * share the matching flag and the value is in range, then activates and runs updateAll.
 */
package app.probe;

public class ZoomControl extends ProbeNode implements IndexListener {
    public int zoomCount;
    public float[] zoomRatios;
    public int[] zoomCodes;
    public float[] zoomValues;
    public int targetZoom;
    public int currentZoom;

    public ZoomControl(final int zoomCount, final float[] zoomRatios, final int[] zoomCodes, final float[] zoomValues, final boolean ready, final boolean flagB, final int currentZoom) {
        this.type = SystemKey.ZOOM.toString();
        this.zoomCount = zoomCount;
        this.zoomRatios = zoomRatios;
        this.zoomCodes = zoomCodes;
        this.zoomValues = zoomValues;
        this.ready = ready;
        this.flagB = flagB;
        this.targetZoom = currentZoom;
        this.currentZoom = currentZoom;
        if (ready) {
            this.active = true;
        }
    }

    @Override
    public void onIndex(final int n) {
        // Repeated and out-of-range indexes are ignored, and so is everything while flagB is
        // clear. With zoomCount 4, n = 3 is taken if it differs from currentZoom, while n = 4 or
        // -1 does nothing.
        if (this.flagB && this.currentZoom != n && n >= this.minZoomIndex() && n <= this.maxZoomIndex()) {
            this.currentZoom = n;
            this.updateAll();
            if (this.owner != null) {
                this.owner.onResult(this);
            }
        }
    }

    @Override
    public void bindTo(final ProbeConstants other) {
        if (other == null || other == this) {
            return;
        }
        // The cast throws ClassCastException if other is a different node type.
        final ZoomControl zoomControl = (ZoomControl)other;
        if (this.ready && zoomControl.ready && zoomControl.targetZoom >= this.minZoomIndex() && zoomControl.targetZoom <= this.maxZoomIndex()) {
            this.targetZoom = zoomControl.targetZoom;
        }
        if (this.flagB && zoomControl.flagB && zoomControl.currentZoom >= this.minZoomIndex() && zoomControl.currentZoom <= this.maxZoomIndex()) {
            this.currentZoom = zoomControl.currentZoom;
        }
        this.activate();
        this.updateAll();
    }

    public int zoomCodeAt(final int n) {
        // An out-of-range index returns 0 instead of throwing. The array must still hold at least
        // zoomCount entries.
        if (n >= 0 && n < this.zoomCount) {
            return this.zoomCodes[n];
        }
        return 0;
    }

    public int maxZoomIndex() {
        // With zoomCount 0 this is -1, so every range check fails and no index is ever accepted.
        return this.zoomCount - 1;
    }

    public int minZoomIndex() {
        return 0;
    }

    public float exposureTimeAt(final int n) {
        // For example, a ratio of 2 gives 385000. An out-of-range n yields ratio 0, and 770000f /
        // 0 is Infinity.
        return 770000.0f / this.zoomRatioAt(n);
    }

    public int getTargetZoom() {
        return this.targetZoom;
    }

    public float zoomValueAt(final int n) {
        if (n >= 0 && n < this.zoomCount) {
            return this.zoomValues[n];
        }
        return 0.0f;
    }

    public IndexListener asAdjustable() {
        if (this.flagB) {
            return this;
        }
        return null;
    }

    public float zoomRatioAt(final int n) {
        if (n >= 0 && n < this.zoomCount) {
            return this.zoomRatios[n];
        }
        return 0.0f;
    }

    public void setTargetZoom(final int targetZoom) {
        // An out-of-range target is dropped silently: nothing is stored and the owner is not
        // notified.
        if (targetZoom >= 0 && targetZoom < this.zoomCount) {
            if (this.ready) {
                this.targetZoom = targetZoom;
                this.activate();
            }
            if (this.ready && !this.flagB && this.owner != null) {
                this.owner.onResult(this);
            }
        }
    }

    public int getActiveZoom() {
        if (this.flagB) {
            return this.currentZoom;
        }
        return this.targetZoom;
    }
}
