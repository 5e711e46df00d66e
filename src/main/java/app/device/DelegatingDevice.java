/*
 * Forwards the Device3 interface to one of two wrapped devices, so a two-element probe can be
 * driven through a single object. Subclass constructors build primaryDevice and secondaryDevice
 * and then call selectDevice. selectDevice sets activeDevice and makes this object's params,
 * profile and settings point at that device's. Almost every getter and setter passes straight
 * through to activeDevice, so values read or written follow whichever device is selected at the
 * time. getScanFrame wraps the active device's frame in a ProbeStreamSession whose config is this
 * object, which lets the session later switch devices through selectDevice.
 */
package app.device;

public abstract class DelegatingDevice extends Device3 {
    /**
     * These are the two candidates selectDevice chooses between: slot 0 picks primaryDevice and
     * any other slot picks secondaryDevice.
     */
    protected Device3 primaryDevice, secondaryDevice;
    /**
     * Holds the slot last passed to selectDevice, and it is kept even when the chosen device is
     * null; UxpDevice.copyDevice copies it to rebuild the same selection.
     */
    protected int channelIndex;
    /**
     * This is the target of every delegating method below, and it stays null until selectDevice
     * finds a non-null device; all delegates except getModel dereference it directly, so a device
     * must be selected before they are used.
     */
    public Device3 activeDevice;

    public DelegatingDevice( String id) {
        super(id);
    }

    /**
     * Settings written through these setters land only on the current activeDevice; after
     * selectDevice switches slots, the getters report the other device's own values, not the ones
     * set before the switch.
     */
    @Override
    public void setChannel( int channel) {
        activeDevice.setChannel(channel);
    }

    @Override
    public void applyMode( int mode) {
        activeDevice.applyMode( mode);
    }

    @Override
    public int getGain() {
        return activeDevice.getGain();
    }

    @Override
    public void setGain( int i) {
        activeDevice.setGain(i);
    }

    @Override
    public String getModel() {
        // The base model is fetched first but returned only when no device is active, for example
        // when a subclass constructor returned before building its sub-devices.
        String m = super.getModel();
        if (activeDevice != null) return activeDevice.getModel();
        return m;
    }

    @Override
    public float getDepth() {
        return activeDevice.getDepth();
    }

    @Override
    public void setDepth( int i) {
        activeDevice.setDepth(i);
    }

    @Override
    public boolean isFrozen() {
        return activeDevice.isFrozen();
    }

    @Override
    public int getFocus() {
        return activeDevice.getFocus();
    }

    @Override
    public void setFocus( int i) {
        activeDevice.setFocus(i);
    }

    @Override
    public int getFrequency() {
        return activeDevice.getFrequency();
    }

    @Override
    public float getFocusPosition( int i) {
        return activeDevice.getFocusPosition(i);
    }

    @Override
    public void setFrequency( int i) {
        activeDevice.setFrequency(i);
    }

    @Override
    public int getDynamicRange() {
        return activeDevice.getDynamicRange();
    }

    @Override
    public void setDynamicRange( int i) {
        activeDevice.setDynamicRange(i);
    }

    @Override
    public int getBrightness() {
        return activeDevice.getBrightness();
    }

    @Override
    public int getContrast() {
        return activeDevice.getContrast();
    }

    @Override
    public void setBrightness( int i) {
        activeDevice.setBrightness(i);
    }

    @Override
    public boolean isCharging() {
        return activeDevice.isCharging();
    }

    @Override
    public int getTgcValue( int i) {
        return activeDevice.getTgcValue(i);
    }

    @Override
    public void setContrast( int i) {
        activeDevice.setContrast(i);
    }

    @Override
    public int getPersistence() {
        return activeDevice.getPersistence();
    }

    @Override
    public void setPersistence( int i) {
        activeDevice.setPersistence(i);
    }

    @Override
    public float getDepthAt( int i) {
        return activeDevice.getDepthAt(i);
    }

    @Override
    public int getFocusDepth( int i) {
        return activeDevice.getFocusDepth(i);
    }

    @Override
    public void setLineDensity( int i) {
        activeDevice.setLineDensity(i);
    }

    @Override
    public float getPixelSize() {
        return activeDevice.getPixelSize();
    }

    @Override
    public int getLineDensity() {
        return activeDevice.getLineDensity();
    }

    @Override
    public void setHarmonicLevel( int i) {
        activeDevice.setHarmonicLevel(i);
    }

    @Override
    public int getHarmonicLevel() {
        return activeDevice.getHarmonicLevel();
    }

    /**
     * Chooses the device for a slot: 0 selects primaryDevice, and any other value, including 1 or
     * 129 taken from a data packet, selects secondaryDevice.
     */
    public void selectDevice( int slot) {
        channelIndex = slot;
        activeDevice = (channelIndex == 0) ? primaryDevice : secondaryDevice;

        // If the chosen slot is empty, activeDevice becomes null while params, profile and
        // settings keep their previous values.
        if (activeDevice == null) return;

        // Taking the active device's params, profile and settings means fields read from this
        // object, such as params.pulseCount, match the selected device; params and settings are
        // objects, so changes made through them reach that device.
        params = activeDevice.params;
        profile = activeDevice.profile;
        settings = activeDevice.settings;
    }

    @Override
    public int getZoom() {
        return activeDevice.getZoom();
    }

    @Override
    public float getScale() {
        return activeDevice.getScale();
    }

    @Override
    public int getColorGain() {
        return activeDevice.getColorGain();
    }

    @Override
    public int getPrf() {
        return activeDevice.getPrf();
    }

    @Override
    public float getDistance( int a, int b) {
        return activeDevice.getDistance(a, b);
    }

    @Override
    public float getLineAngle( int i) {
        return activeDevice.getLineAngle(i);
    }

    @Override
    public float getSectorAngle() {
        return activeDevice.getSectorAngle();
    }

    @Override
    public int getZoomLevel( int i) {
        return activeDevice.getZoomLevel(i);
    }

    @Override
    public int getWallFilter() {
        return activeDevice.getWallFilter();
    }

    @Override
    public int getLineIndex( int i) {
        return activeDevice.getLineIndex(i);

    }

    @Override
    public int getSteeringAngle() {
        return activeDevice.getSteeringAngle();
    }

    @Override
    public int getSampleIndex( int i) {
        return activeDevice.getSampleIndex(i);
    }

    @Override
    public int getSampleVolume() {
        return activeDevice.getSampleVolume();
    }

    @Override
    public ScanLines getScanLines() {
        return activeDevice.getScanLines();
    }

    @Override
    public void setZoom( int i) {
        activeDevice.setZoom(i);
    }

    @Override
    public boolean supportsColor() {
        return activeDevice.supportsColor();
    }

    @Override
    public void setColorGain( int i) {
        activeDevice.setColorGain(i);
    }

    @Override
    public void setFrozen( boolean b) {
        activeDevice.setFrozen(b);
    }

    @Override
    public int getBaseline() {
        return activeDevice.getBaseline();
    }

    @Override
    public int getPower() {
        return activeDevice.getPower();
    }

    @Override
    public int getImageWidth() {
        return activeDevice.getImageWidth();
    }

    @Override
    public int getImageHeight() {
        return activeDevice.getImageHeight();
    }

    @Override
    public int getLineCount() {
        return activeDevice.getLineCount();
    }

    @Override
    public int getSampleCount() {
        return activeDevice.getSampleCount();
    }

    @Override
    public int getMaxDepth() {
        return activeDevice.getMaxDepth();
    }

    @Override
    public int getMinDepth() {
        return activeDevice.getMinDepth();
    }

    @Override
    public int getMaxGain() {
        return activeDevice.getMaxGain();
    }

    @Override
    public int getMinGain() {
        return activeDevice.getMinGain();
    }

    @Override
    public ProbeStatus getProbeStatus() {
        return activeDevice.getProbeStatus();
    }

    @Override
    public ScanBase getScanFrame() {
        // A fresh session is built on each call, and ProbeStreamSession.applyMode calls this again
        // after every slot change.
        ProbeStreamSession result = new ProbeStreamSession();
        // Only devices that report dual support get a UDP frame sink attached to the session, and
        // that sink feeds a new FrameAssembler.
        if (this.supportsDual()) {
            UdpFrameSink sr = new UdpFrameSink(result);
            sr.setSink(new FrameAssembler());
            result.setFrameSink(sr);
        }

        // The active device must return a BaseDevice here, or the cast throws ClassCastException;
        // its fields are assigned rather than rebuilt, so object-valued ones such as buffer are
        // shared with the active device's frame.
        BaseDevice src = (BaseDevice) activeDevice.getScanFrame();

        result.buffer = src.buffer;
        result.x = src.x;
        result.y = src.y;
        result.probeParams = src.probeParams;
        result.setGeometry(src.getGeometry());

        // config points back at this device so the session's casts to DelegatingDevice succeed and
        // its mode switches reach selectDevice.
        result.config = this;
        // The center is half the active device's pulse count by integer division, so 128 pulses
        // give 64 and 127 give 63.
        result.setCenter(activeDevice.params.pulseCount / 2);
        return result;
    }

    @Override
    public int getFocusCount() {
        return activeDevice.getFocusCount();
    }

    @Override
    public ProbeTimer getProbeTimer() {
        return activeDevice.getProbeTimer();
    }

    @Override
    public int getFrameRate() {
        return activeDevice.getFrameRate();
    }

    @Override
    public FrameBuffer getFrameBuffer() {
        return activeDevice.getFrameBuffer();
    }

    @Override
    public int getBatteryLevel() {
        return activeDevice.getBatteryLevel();
    }

    @Override
    public boolean hasTypeInfo() {
        return activeDevice.hasTypeInfo();
    }

    @Override
    public int getTemperature() {
        return activeDevice.getTemperature();
    }

    @Override
    public void setPrf( int i) {
        activeDevice.setPrf(i);
    }

    @Override
    public int getVoltage() {
        return activeDevice.getVoltage();
    }

    @Override
    public void setWallFilter( int i) {
        activeDevice.setWallFilter(i);
    }

    @Override
    public int getFirmwareVersion() {
        return activeDevice.getFirmwareVersion();
    }

    @Override
    public void setSteeringAngle( int i) {
        activeDevice.setSteeringAngle(i);
    }

    @Override
    public int getHardwareVersion() {
        return activeDevice.getHardwareVersion();
    }

    @Override
    public void setSampleVolume( int i) {
        activeDevice.setSampleVolume(i);
    }

    @Override
    public int getSerialNumber() {
        return activeDevice.getSerialNumber();
    }

    @Override
    public void setBaseline( int i) {
        activeDevice.setBaseline(i);
    }

    /**
     * Byte decoding is left to the active device, so the same byte may decode differently after a
     * slot switch.
     */
    @Override
    public int decodeValue( byte b) {
        return activeDevice.decodeValue(b);
    }

    @Override
    public void setPower( int i) {
        activeDevice.setPower(i);
    }
}
