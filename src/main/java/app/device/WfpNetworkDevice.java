/*
 * Sets the same acquisition params as the WFP profile but reports itself as remote. Its pipeline
 * is a camera-control session bound to this profile. Frames reach that session through a UDP sink
 * that feeds a frame assembler and points at a fixed address.
 */
package app.device;

public class WfpNetworkDevice extends DeviceProfileBase {

	public WfpNetworkDevice(String prefix) {
		super(prefix);
		this.setLabelPrefix("WFP");
		
		this.params.scaleFactor = 100000;
		this.params.depthScale = ScanConfig.toAngle(38.4f);
		this.params.enhanced  = true;
		this.params.offset = 38.4f;
		this.params.pulseCount = 128;
		this.params.lineCount = 512;
		this.params.limits[0] = 512;
		this.params.limits[1] = 512;
		this.params.limits[2] = 512;
		this.params.limits[3] = 512;
		this.params.thresholds[0] = 45;
		this.params.thresholds[1] = 80;
		this.params.thresholds[2] = 100;
		this.params.thresholds[3] = 120;
		this.params.lookupTable = ArcFactory.getInstance().buildTable(1.1f);
		this.params.baseScale = 50000000f;
		
		this.params.divisors[0] = 6;
		this.params.divisors[1] = 10;
		this.params.divisors[2] = 13;
		this.params.divisors[3] = 15;
	}
	
	@Override
	public boolean isRemote() {
		return true;
	}
	
	@Override
	public ScanBase createPipeline() {
		// Linking the session to this profile lets it read these params.
		CameraControlDevice session = new CameraControlDevice();
		session.config = this;
		UdpFrameSink mySink = new UdpFrameSink(session);
		FrameAssembler assembler = new FrameAssembler();
		
		// The assembler is attached before the sink is handed to the session.
		mySink.setSink(assembler);
		
		String myIp = "203.0.113.1";
		mySink.setIpAddress(myIp);
		session.setFrameSink(mySink);
		
		// Depth is half the pulse count, 128 / 2 = 64.
		session.setDepth(this.params.pulseCount/2);
		
		return session;
	}

	
}
