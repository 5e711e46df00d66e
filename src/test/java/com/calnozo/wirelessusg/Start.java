package com.calnozo.wirelessusg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import usb.UsbProbeShadow;

/**
 * The start command (README "Start"): runs MainActivity under Robolectric and writes what the
 * screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbProbeShadow.class)
public class Start {
    @Test
    public void start() throws Exception {
        // -Dprobe=usb plugs in the USB stand-in probe (stubs/usb) before the start
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbDevice probe = UsbProbeShadow.device("SN-BGCA001");
        boolean withUsb = "usb".equals(System.getProperty("probe"));
        if (withUsb) shadowOf(usb).addOrUpdateUsbDevice(probe, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        if (withUsb) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            Thread.sleep(3000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        writeScreen(activity.getWindow().getDecorView(), new File("target/screen.png"));
        if (withUsb) {
            // unplugged: back to the clock
            shadowOf(usb).removeUsbDevice(probe);
            Thread.sleep(2500);
            shadowOf(Looper.getMainLooper()).idle();
            writeScreen(activity.getWindow().getDecorView(), new File("target/screen-unplugged.png"));
        }
    }

    static void writeScreen(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
