package app.probe;

/** The magnetic calibration node: the calibration bytes to send. */
public abstract class MagneticCalibrationItem extends ProbeNode {
    /**
     * Calibration bytes to send to the probe.
     */
    public abstract byte[] getData();
}
