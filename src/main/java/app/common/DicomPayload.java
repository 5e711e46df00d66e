/*
 * Groups a byte array, an ImageMetadata and a MeasureManager. Both constructors set the metadata
 * and a manager, while payloadBytes stays null until a caller assigns it.
 */
package app.common;

import app.dsc.ImageMetadata;
import measure.MeasureManager;

public class DicomPayload {
    public byte[] payloadBytes;
    public MeasureManager dataBuffer;
    public ImageMetadata sessionContext;

    public DicomPayload(ImageMetadata sessionContext) {
        this.dataBuffer = new MeasureManager();
        this.sessionContext = sessionContext;
    }

    public DicomPayload(ImageMetadata sessionContext, MeasureManager dataBuffer) {
        this.dataBuffer = new MeasureManager();
        this.sessionContext = sessionContext;
        // Replaces the fresh manager made just above, so a null argument leaves dataBuffer null.
        this.dataBuffer = dataBuffer;
    }
}
