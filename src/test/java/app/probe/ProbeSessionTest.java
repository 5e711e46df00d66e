/*
 * Drives a ProbeSession over a local TcpLink whose parameters come from the given nodes, and tests
 * both directions: probe state arriving through onData updates the nodes and the listener, and
 * outgoing heartbeat and transducer packets are built from the nodes' values.
 */
package app.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ProbeSessionTest {
    final List<Object> results = new ArrayList<>();
    final List<Boolean> states = new ArrayList<>();

    /**
     * The listener adds each live change to states and each result list to results; JUnit makes a
     * new instance per test, so both start empty.
     */
    ProbeSession session(ProbeNode... nodes) {
        ProbeSession session = new ProbeSession(new TcpLink("127.0.0.1"));
        session.setParameterStore(ResultRegistry.fromPipeline(ParamGraph.of(nodes)));
        session.setListener(new ImagingSession.SessionListener() {
            public void onStateChanged(boolean live) { states.add(live); }
            public void onResults(List list) { results.addAll(list); }
            public void onData(Map map) { }
        });
        return session;
    }

    /**
     * A label item typed as the MODE system key, whose label and target value are both the given
     * string.
     */
    static LabelItem mode(String label) {
        return new LabelItem() {
            { type = ProbeConstants.SystemKey.MODE.toString(); }
            public String getLabel() { return label; }
            public String getTargetValue() { return label; }
        };
    }

    static ZoomControl zoom(boolean probeDriven) {
        return new ZoomControl(6, new float[6], new int[6], new float[6], true, probeDriven, 0);
    }

    @Test
    public void probeStateReachesNodesAndListener() {
        ProbeSession session = session(new AutoControl(true, true, false), new ClampedValue(30, 105, true, true, 60), zoom(true));
        Map state = new HashMap();
        state.put("live", true);
        state.put("gain", 80);
        state.put("zoom", 9);
        Map data = new HashMap();
        data.put("state", state);

        session.onData(data);

        assertTrue(session.isActive());
        assertEquals(80, ((ClampedValue) session.getSetting("gain")).getCurrentValue());
        // The probe sent zoom 9, yet the active zoom stays 0, and no zoom result reaches the
        // listener.
        assertEquals(0, ((ZoomControl) session.getSetting("zoom")).getActiveZoom());
        assertEquals(List.of(true), states);
        assertEquals(List.of("live", "gain"), results);
    }

    @Test
    public void heartbeatCarriesLiveModeZoomAndGain() {
        ZoomControl zoom = zoom(false);
        ClampedValue gain = new ClampedValue(30, 105, true, false, 60);
        ProbeSession session = session(new AutoControl(true, false, true), mode("mode_bc"), zoom, gain);
        zoom.setTargetZoom(4);
        gain.setClamped(80);
        ResultSink sink = new ResultSink();

        byte[] first = sink.buildPacket(session, Config.MessageKind.HEART_BEAT.toString());
        // The mode byte is 0x80 | 0x10 | 8 = 0x98, since a shift binds tighter than |, and the
        // gain byte is 0x80 | 80 = 0xD0.
        assertArrayEquals(new byte[]{0x5A, (byte) 0xA5, (byte) (0x80 | 0x10 | 2 << 2), (byte) (0x80 | 80)}, first);
        assertNull(sink.buildPacket(session, ""));
        // The tenth heartbeat carries 0x20 in place of 0x10, and the gain byte drops to plain 80.
        for (int i = 0; i < 8; i++)
            sink.buildPacket(session, Config.MessageKind.HEART_BEAT.toString());
        byte[] settled = sink.buildPacket(session, Config.MessageKind.HEART_BEAT.toString());
        assertArrayEquals(new byte[]{0x5A, (byte) 0xA5, (byte) (0x80 | 0x20 | 2 << 2), 80}, settled);
    }

    @Test
    public void transducerPacketCarriesTheIndexChosenLast() {
        ValueHolder transducer = new ValueHolder(true, true, List.of("a", "b", "c"), 0);
        ProbeSession session = session(transducer);
        transducer.setValue(1);
        // Byte 9 holds 2, the index given to accept, not the earlier setValue(1); a fresh encoder
        // then returns null.
        transducer.accept(2);
        assertEquals(2, new FrameEncoder().encodeTransducer(session)[9]);
        assertNull(new FrameEncoder().encodeTransducer(session));
    }
}
