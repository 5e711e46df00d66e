package com.mimero.measurekit;

/**
 * A mark with a label box on screen.
 */
public interface MarkItem
{
    /**
     * MeasureMark returns its own field, not a copy, so changing the box moves the label.
     */
    MeasureMark.Bounds getBounds();
}
