package com.mimero.measurekit;

/**
 * A measurement that may still be added while a needle or an arc is being drawn.
 */
public class BiopsyMark extends MeasureMark
{
}
