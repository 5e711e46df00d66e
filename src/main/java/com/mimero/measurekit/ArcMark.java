package com.mimero.measurekit;

/**
 * A freehand arc drawn by touch, ended by finish.
 */
public class ArcMark extends MeasureMark
{
    /**
     * Marks this measurement as an arc. Everything else comes from MeasureMark.
     */
    @Override
    public boolean isArc() {
        return true;
    }
}
