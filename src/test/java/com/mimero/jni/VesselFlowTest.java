package com.mimero.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VesselFlowTest {
	@Test
	public void vesselAlongTheDiagonalGivesItsEndsAndAngle() {
		byte[] window = new byte[20 * 20];
		for (int i = 0; i < 20; i++)
			window[i * 20 + i] = 5;
		assertTrue(VesselFlow.setROI(window, 20, 20, 10, 10));
		assertEquals(-Math.PI / 4, VesselFlow.getAngle(), 1e-6);
		assertEquals(0, VesselFlow.getStartCenterX());
		assertEquals(0, VesselFlow.getStartCenterY());
		assertEquals(19, VesselFlow.getEndCenterX());
		assertEquals(19, VesselFlow.getEndCenterY());

		assertFalse(VesselFlow.setROI(new byte[20 * 20], 20, 20, 10, 10));
		assertFalse(VesselFlow.setROI(window, 20, 20, 25, 10));
	}

	@Test
	public void envelopeGivesPeakSystoleEndDiastoleAndPeaks() {
		// 6 lines; the flow reaches rows 40, 10, 30, 50, 12, 45 above the baseline row 64
		int[] top = { 40, 10, 30, 50, 12, 45 };
		int[] lines = new int[6 * 128];
		for (int n = 0; n < 6; n++)
			for (int r = top[n]; r < 64; r++)
				lines[n * 128 + r] = 200;
		assertArrayEquals(top, VesselFlow.GenCurve(lines, lines.length, 64));
		assertArrayEquals(new int[] { 1, 3 }, VesselFlow.findSD());
		assertArrayEquals(new int[] { 1, 4 }, VesselFlow.findPeak());

		assertNull(VesselFlow.GenCurve(new int[6 * 128], 6 * 128, 64));
		assertNull(VesselFlow.findSD());
	}
}
