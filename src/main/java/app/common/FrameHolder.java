package app.common;

import app.dsc.FilterSettings;
import app.dsc.ImageMetadata;

/**
 * A duplex (colour + PW) frame: it shares the frame's tags and keeps the PW part and the colour
 * part apart. The colour part is read once (consume), the PW part stays.
 */
public class FrameHolder extends ImageMetadata {
	private ImageMetadata pwFrame;
	private ImageMetadata colorFrame;

	/**
	 * The tags map is shared with the source frame, not copied. Both parts point to the same frame
	 * when its tags hold both keys, and a part is null when its key is absent.
	 */
	public FrameHolder(ImageMetadata frame) {
		tags = frame.tags;
		createdAt = frame.createdAt;
		pwFrame = tags.containsKey("pw_data") ? frame : null;
		colorFrame = tags.containsKey("color_data") ? frame : null;
	}

	public ImageMetadata getPwFrame() {
		return pwFrame;
	}

	public ImageMetadata getColorFrame() {
		return colorFrame;
	}

	/**
	 * After this, getColorFrame returns null for the life of the holder; the PW part is untouched.
	 */
	public void consume() {
		colorFrame = null;
	}

	/**
	 * This writes into the shared tags map, so the source frame sees the new pw_data as well.
	 */
	public void setPwData(FilterSettings pwData) {
		tags.put("pw_data", pwData);
	}
}
