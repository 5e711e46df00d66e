/*
 * Abstract accessors of a colour/power box: four zone bounds, an indexed zone and angle table with
 * its current index, start and end lines, top, bottom and a step.
 */
package app.probe;

/** The colour/power box node. */
public abstract class ZoneItem extends ProbeNode {
    public abstract int zoneA();

    public abstract int zoneB();

    public abstract int zoneC();

    public abstract int zoneD();

    public abstract int zoneAt(int index);

    public abstract int getIndex();

    public abstract int getStartLine();

    public abstract int getEndLine();

    public abstract int getTop();

    public abstract int getBottom();

    public abstract int getAngleIndex();

    public abstract float angleAt(int index);

    public abstract int getStep();
}
