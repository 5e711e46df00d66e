package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.common.ViewIds;
import app.device.DeviceManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void connect(boolean connected) {
        DeviceManager.getInstance(null).notifyConnectionState(connected);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(int id) {
        return activity.contentView.findViewById(id);
    }

    @Test
    public void clockUntilAProbeConnectsThenBModeUntilItGoes() {
        assertEquals("No probe connected", text(ViewIds.clockTitle).getText().toString());
        assertEquals("GN: --", text(ViewIds.clockGain).getText().toString());

        connect(true);
        assertNull(text(ViewIds.clockTitle));
        assertNotNull(text(ViewIds.gain_text));

        connect(false);
        assertNotNull(text(ViewIds.clockTitle));
    }
}
