package com.mimero.measurekit;

/**
 * The text note of the PW screen.
 */
public class ScaleMark extends AreaMark
{
}
