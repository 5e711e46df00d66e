/*
 * Robolectric tests of probe discovery, session pipelines and model-name parsing against a
 * WifiProbeStandIn that is started before and stopped after each test, with the probe host
 * preference set to 127.0.0.1. Recorder turns each DeviceEventHandler callback into a code,
 * negated for false or null, so a test can check what arrived and in what order. await polls a
 * condition while draining the main looper. Some tests use the DeviceManager singleton; others
 * build a pipeline directly and give it an anonymous DeviceManager that captures its
 * notifications.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.net.DatagramSocket;
import java.net.SocketException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dsc.BModeData;
import app.dsc.ImageMetadata;
import probe.WifiProbeStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private WifiProbeStandIn probe;
    private Context context;

    static class Recorder extends DeviceEventHandler {
        final List<Integer> codes = new ArrayList<>();
        /**
         * volatile, so values set in callbacks are visible to the test thread that polls them.
         */
        volatile ScanConfig config;
        volatile ImageMetadata frame;

        @Override
        public void onConfig(ScanConfig scanConfig) {
            // A null config records -8001, which UsbPathTest waits for after unplugging.
            codes.add(scanConfig != null ? 8001 : -8001);
            config = scanConfig;
        }

        @Override
        public void onConnectionState(boolean connected) {
            codes.add(connected ? 8002 : -8002);
        }

        @Override
        public void onResult(ImageMetadata metadata) {
            codes.add(8006);
            frame = metadata;
        }

        @Override
        public void onToggle(boolean enabled) {
            codes.add(enabled ? 8003 : -8003);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PrefStore.getInstance(context).putString("PROBE_HOST", "127.0.0.1");
        probe = new WifiProbeStandIn("SV-3 AB0001");
        probe.start();
    }

    @After
    public void tearDown() {
        probe.stop();
    }

    /**
     * Tries up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so posted
     * callbacks run; the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void findsTheProbeStartsItsSessionAndDeliversFrames() throws Exception {
        // Other runs on the machine may hold UDP 52012 for a while.
        for (int i = 0; i < 600; i++) {
            // Binding and at once closing only tests whether the port is free; after 600 tries of
            // 100 ms (about a minute) the test goes on regardless.
            try (DatagramSocket socket = new DatagramSocket(52012)) {
                break;
            } catch (SocketException e) {
                Thread.sleep(100);
            }
        }
        DeviceManager dm = DeviceManager.getInstance(context);
        Recorder handler = new Recorder();
        dm.setSupportedTypes(new String[]{"SV-1", "SV-3"});
        dm.addHandler(handler);
        dm.setMonitoring(true);
        try {
            await(() -> handler.codes.contains(8002));
            // The config callback must come before every other recorded code, including the
            // connection.
            assertEquals(Integer.valueOf(8001), handler.codes.get(0));
            assertTrue(handler.config instanceof WmpSensorDevice);
            assertEquals("WMP0001", handler.config.label);

            // The session starts frozen; reset() unfreezes it.
            dm.getSession().reset();
            await(() -> handler.frame != null);
            BModeData b = (BModeData) handler.frame.tags.get("b_data");
            assertEquals("SV-3", handler.frame.title);
            assertEquals(128 * 512, b.rawData.length);
            assertTrue(probe.live);
        } finally {
            // Resets the singleton's session, handlers and device id so later tests that use it do
            // not see this probe.
            dm.shutdown();
            dm.clearHandlers();
            dm.deviceId = "";
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pipelineSessionCutsTheVideoOn5002IntoFrames() throws Exception {
        ImageMetadata[] frame = new ImageMetadata[1];
        ScanBase session = new PresetProbeDevice("SV-1 AB0001").createPipeline();
        // This controller keeps the latest frame in frame[0] and ignores connection changes, so
        // the pipeline runs without the singleton.
        session.controller = new DeviceManager(context) {
            @Override
            public void notifyResult(ImageMetadata metadata) {
                frame[0] = metadata;
            }

            @Override
            public synchronized void notifyConnectionState(boolean connected) {
            }
        };
        session.onStart();
        try {
            await(() -> probe.clientConnected);
            Thread.sleep(300);
            // Without reset() the frozen session sends no frames, and the await below fails after
            // about 10 s.
            session.reset();
            await(() -> frame[0] != null);
            assertEquals(128 * 512, ((BModeData) frame[0].tags.get("b_data")).rawData.length);
        } finally {
            session.onStop();
        }
    }

    @Test
    public void aProbeSwitchedOffEndsTheLinkWhetherItClosesItOrGoesSilent() throws Exception {
        // A copy-on-write list can be appended to by the callback while await reads it, whichever
        // thread calls back.
        List<Boolean> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        ScanBase session = new WmpSensorDevice("SV-3 AB0001").createPipeline();
        session.controller = new DeviceManager(context) {
            @Override
            public synchronized void notifyConnectionState(boolean connected) {
                states.add(connected);
            }
        };
        session.onStart();
        try {
            await(() -> states.contains(true));
            // First case: the probe closes the link itself, which must produce a false state.
            probe.stop();
            await(() -> states.contains(false));
            // switched on again, then off leaving the connection open: the 5 s read timeout ends it
            probe = new WifiProbeStandIn("SV-3 AB0001");
            probe.start();
            states.clear();
            await(() -> states.contains(true));
            probe.stop(true);
            await(() -> states.contains(false));
        } finally {
            session.onStop();
        }
    }

    @Test
    public void modelNamesPickTheirProfile() {
        DeviceManager dm = new DeviceManager(context);
        dm.setSupportedTypes(new String[]{"SV-1", "SV-1S", "SF-2"});
        // SV-1S and SV-1 share a prefix yet must map to different classes.
        assertTrue(dm.parseDevice("SV-1S AN0002") instanceof WmpPresetProbe);
        assertTrue(dm.parseDevice("SV-1 AB0002") instanceof PresetProbeDevice);
        // SV-3 is absent from the supported types, so its name must give null.
        assertNull(dm.parseDevice("SV-3 AB0001"));
        ScanConfig sf = dm.parseDevice("SF-2 CR0003");
        assertTrue(sf instanceof WfpNetworkDevice);
        assertEquals("SF-2", sf.getModel());
        assertEquals('C', sf.variant);
        assertEquals(149, sf.type);
        assertEquals("WFP0003", sf.label);
    }

    @Test
    public void gainAndZoomReachTheProbe() throws Exception {
        ScanBase session = new WmpSensorDevice("SV-3 AB0001").createPipeline();
        session.onStart();
        try {
            await(() -> probe.clientConnected);
            Thread.sleep(300);
            session.setGain(100);
            session.setRate(1);
            await(() -> probe.gain == 100 && probe.zoom == 1 && !probe.live);
            session.setRate(7);
            session.close();
            // After setRate(7) and close(), the probe must hold zoom 3 and gain 99, so rate 7 does
            // not reach it unchanged as zoom 7.
            await(() -> probe.gain == 99 && probe.zoom == 3);
        } finally {
            session.onStop();
        }
    }
}
