/*
 * Wireless WMP profile whose pipeline streams frames over UDP into a FrameAssembler.
 */
package app.device;

public class WmpNetworkProbe extends DeviceProfileBase {

	public WmpNetworkProbe(String name) {
		super(name);
		setLabelPrefix("WMP");

		params.scaleFactor = 16;
		// 80 degrees expressed in radians, about 1.396.
		params.depthScale = (float)(80 * Math.PI / 180);
		params.enhanced = false;
		params.offset = 0;
		params.pulseCount = 128;
		params.lineCount = 512;

		int lut[] = ArcFactory.getInstance().buildCurveTable(-0.026, 1, 0.27450980392156865, 1.05);
		
		// Four rising limits; the last equals lineCount, 512.
		params.limits[0] = 280;
		params.limits[1] = 392;
		params.limits[2] = 450;
		params.limits[3] = 512;
		
		params.thresholds[0] = 100;
		params.thresholds[1] = 140;
		params.thresholds[2] = 160;
		params.thresholds[3] = 180;
		
		params.lookupTable = lut;
		params.baseScale = 2.222222E6F;
		
		params.divisors[0] = 1;
		params.divisors[1] = 1;
		params.divisors[2] = 1;
		params.divisors[3] = 1;
	}
	
	@Override
	public boolean isWireless() {
		return true;
	}
	
	@Override
	public ScanBase createPipeline() {
		// The session starts inactive with the UDP sink attached; depth is half the pulse count,
		// 64 here.
		CameraControlDevice session = new CameraControlDevice();
		session.config = this;
		
		// The stream is built around the session and given the assembler as its sink before it is
		// attached to the session.
		UdpFrameSink stream = new UdpFrameSink(session);
		FrameAssembler sink = new FrameAssembler();
		stream.setSink(sink);
		stream.setIpAddress("203.0.113.1");
		session.setFrameSink(stream);
		session.setActive(false);
		session.setDepth(params.pulseCount / 2);
		
		return session;
	}
}
