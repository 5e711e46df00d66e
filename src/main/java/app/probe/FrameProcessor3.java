/*
 * Contract that derives a frame from a frame list, one frame and two flags, plus a flush step.
 */
package app.probe;

import java.util.List;

public interface FrameProcessor3 {
    IFrame processFrame(List<IFrame> frames, IFrame frame, boolean primary, boolean secondary);

    void flush();
}
