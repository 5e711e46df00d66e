package app.dsc;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaterfallFrameTest {
	@Test
	public void mModeTraceTakesTheChosenLineOfTheProcessedFrame() {
		// Cleared first so only this test's two traces are in the history.
		HistoryBuffer.getInstance().clear();
		BModeData b = new BModeData();
		b.pulseCount = 128;
		b.lineCount = 512;
		b.rawData = new byte[128 * 512];
		b.auxData = new byte[128 * 512];
		for (int i = 0; i < b.auxData.length; i++) {
			b.auxData[i] = (byte) (i / 512 + 1);
		}
		ImageMetadata meta = new ImageMetadata();
		meta.createdAt = new Date();
		meta.tags.put("b_data", b);
		WaterfallFrame.fromFrame(meta, 100);
		// the index is clamped to the last line
		Bitmap bmp = WaterfallFrame.fromFrame(meta, 500).image.toBitmap();
		assertEquals(0xff000000 | 101 * 0x010101, bmp.getPixel(98, 511));
		assertEquals(0xff000000 | 128 * 0x010101, bmp.getPixel(99, 0));
	}
}
