/*
 * Sets fixed profile params for this probe and builds a capture pipeline that receives frames over
 * UDP.
 */
package app.device;

public class WmpSensorDevice extends DeviceProfileBase {
	
	public WmpSensorDevice(String fileName) {
		super(fileName);
		setLabelPrefix("WMP");
		params.scaleFactor = 16.0f;
		params.depthScale = 1.3962634f;
		params.enhanced = false;
		params.offset = 0;
		params.pulseCount = 128;
		params.lineCount = 512;
		params.limits[0] = 280;
		params.limits[1] = 392;
		params.limits[2] = 450;
		params.limits[3] = 512;
		params.thresholds[0] = 100;
		params.thresholds[1] = 140;
		params.thresholds[2] = 160;
		params.thresholds[3] = 180;
		params.lookupTable = ArcFactory.getInstance().buildCurveTable(-0.026, 1.00, 70 / 255.0, 1.050);
		params.baseScale = 2222222;
		// Divisors of 1 leave any rounded division by them unchanged.
		params.divisors[0] = 1;
		params.divisors[1] = 1;
		params.divisors[2] = 1;
		params.divisors[3] = 1;
	}
	
	@Override
	public boolean isAutoConnect() {
		return true;
	}
	
    @Override
    public boolean isSupported() {
    	return true;
    }
    
	@Override
	public ScanBase createPipeline() {
		// The session gets this profile as config, plus a UdpFrameSink at a fixed address that
		// passes received data to a FrameAssembler.
		CameraControlDevice session = new CameraControlDevice();
		session.config = this;
		UdpFrameSink device = new UdpFrameSink(session);
		device.setSink(new FrameAssembler());
		device.setIpAddress("203.0.113.1");
		session.setFrameSink(device);
		// Depth is half of pulseCount, 128 / 2 = 64.
		session.setDepth(params.pulseCount / 2);
		return session;
	}

}
