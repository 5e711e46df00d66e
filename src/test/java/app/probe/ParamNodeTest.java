/*
 * Checks that settings clamp what they are given, turn active again and notify their owner, and
 * that a probe-driven gain takes reports only when they lie within its range.
 */
package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ParamNodeTest {
    @Test
    public void settingsClampAndGoPendingForTheOwner() {
        ClampedValue gain = new ClampedValue(30, 105, true, false, 60);
        RangeSetting colorGain = new RangeSetting(0, 15, true, false, 8);
        ResultRegistry store = ResultRegistry.fromPipeline(ParamGraph.of(gain, colorGain));
        List<String> told = new ArrayList<>();
        // The registry's dispatch listener records, in order, the type of each node that tells its
        // owner.
        store.dispatch(node -> told.add(node.getType()));
        gain.deactivate();
        colorGain.deactivate();

        // 200 clamps to the maximum 105, and -3 clamps to the minimum 0.
        gain.setClamped(200);
        colorGain.setValue(-3);

        assertEquals(105, gain.getCurrentValue());
        assertEquals(0, colorGain.getValue3());
        assertTrue(gain.isActive() && colorGain.isActive());
        assertEquals(List.of("gain", "color_power_gain"), told);
        assertEquals(105, ((ClampedValue) store.peek("gain")).getCurrentValue());
    }

    @Test
    public void probeDrivenGainIgnoresOutOfRangeReports() {
        ClampedValue gain = new ClampedValue(30, 105, true, true, 60);
        List<String> told = new ArrayList<>();
        gain.setOwner(node -> told.add(node.getType()));

        // 120 lies above 105, so it is dropped and the value stays 60; 90 is taken and told, just
        // once.
        gain.asProvider().onValue(120);
        assertEquals(60, gain.getCurrentValue());
        gain.asProvider().onValue(90);
        assertEquals(90, gain.getCurrentValue());
        assertEquals(1, told.size());
        assertNull(new ClampedValue(30, 105, true, false, 60).asProvider());
    }
}
