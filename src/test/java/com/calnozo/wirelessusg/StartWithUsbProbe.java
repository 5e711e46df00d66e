package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.device.DeviceManager;
import app.dsc.BModeData;
import usb.UsbProbeShadow;

/**
 * The start command with the stand-in USB probe (README "usb"): the UX-1C stand-in is plugged in,
 * MainActivity finds it and shows its live B-mode frames (target/screen-usb.png), a gain step
 * reaches the probe's next command, freeze and live reach the screens (StartWithProbe.freezeAndLive,
 * target/screen-usb-*.png), and unplugged the clock comes back
 * (target/screen-usb-unplugged.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbProbeShadow.class)
public class StartWithUsbProbe {

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void start() throws Exception {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbDevice probe = UsbProbeShadow.device("SN-BGCA001");
        shadowOf(usb).addOrUpdateUsbDevice(probe, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            await(() -> activity.viewer == activity.ultrasoundViewer && MainActivity.getCurrentSession() != null);
            BModeData b = (BModeData) MainActivity.getCurrentSession().sessionContext.tags.get("b_data");
            assertEquals(160, b.pulseCount);
            Start.writeScreen(activity.getWindow().getDecorView(), new File("target/screen-usb.png"));
            Start.switchToMAndBack(activity, new File("target/screen-usb-m.png"));

            // gain 80 is sent as 85; one step up is 81, sent as 86
            DeviceManager.getInstance(null).getSession().open();
            await(() -> UsbProbeShadow.lastCommand[4] == 86);
            StartWithProbe.freezeAndLive(activity, DeviceManager.getInstance(null).getSession(), "usb");

            shadowOf(usb).removeUsbDevice(probe);
            await(() -> activity.viewer == activity.clockViewer);
            Start.writeScreen(activity.getWindow().getDecorView(), new File("target/screen-usb-unplugged.png"));
        } finally {
            controller.destroy();
        }
    }
}
