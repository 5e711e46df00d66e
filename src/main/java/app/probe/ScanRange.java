/*
 * Base-keyed node holding a start and end depth and a start and end gain, set once in the
 * constructor and exposed only through getters; it is marked ready on creation.
 */
package app.probe;

public class ScanRange extends ProbeNode {
  public float getStartGain() {
    return startGain;
  }

  public int getStartDepth() {
    return startDepth;
  }

  private int startDepth;
  private int endDepth;

  private float startGain;
  private float endGain;

  public int getEndDepth() {
    return endDepth;
  }

  public float getEndGain() {
    return endGain;
  }

  public ScanRange(int start, int end, float gain0, float gain1) {
    this.type = ProbeConstants.SystemKey.BASE.toString();
    startDepth = start;
    endDepth = end;
    startGain = gain0;
    endGain = gain1;
    this.ready = true;
  }
}
