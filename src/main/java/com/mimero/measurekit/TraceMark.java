package com.mimero.measurekit;

/**
 * A traced line: the points of one stroke, closed by finish.
 */
public class TraceMark extends MeasureMark
{
    /**
     * Always true for this class, whatever the MeasureMark default is.
     */
    @Override
    public boolean isTrace() {
        return true;
    }
}
