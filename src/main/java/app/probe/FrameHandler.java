package app.probe;

import java.util.Map;

/** Turns one raw frame of a session into images for the session's listener. */
abstract class FrameHandler {
    /**
     * Runs once for each raw frame; its images go to the session's listener.
     */
    abstract void processFrame(byte[] frame, Map state, ImagingSession session);
}
