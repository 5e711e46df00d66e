/*
 * Splits one buffer into two channel blocks, decodes each with its own BeamFormer, joins the
 * results and blanks a fixed span. configure must run first, because it creates the decoders that
 * pushDirectional calls.
 */
package app.device;

public class DualChannelDecoder extends BeamFormer {
	BeamFormer decoderA, decoderB;
	int sizeA, sizeB;
	int frameCount;
	
	@Override
	public byte[] pushDirectional(byte[] data, int pulseCount, int lineCount) {
		byte[] data1 = new byte[sizeA * frameCount];
		byte[] data2 = new byte[sizeB * frameCount];
		byte[] data3 = new byte[sizeA * frameCount];
		byte[] data4 = new byte[sizeB * frameCount];
		// Channel A is the first sizeA*frameCount bytes and channel B the next sizeB*frameCount;
		// data must hold both or arraycopy throws.
		System.arraycopy(data, 0, data3, 0, data3.length);
		System.arraycopy(data, data1.length, data4, 0, data4.length);
		data1 = decoderA.pushDirectional(data3, pulseCount, lineCount);
		data2 = decoderB.pushDirectional(data4, pulseCount, lineCount);
		// A null from either decoder means no combined output for this call.
		if (data1 == null || data2 == null) 
			return null;
		int len = data1.length + data2.length;
		byte[] output = new byte[len];
		System.arraycopy(data1, 0, output, 0, data1.length);
		System.arraycopy(data2, 0, output, data1.length, data2.length);
		// Zeroes bytes 24064 through 25087, so output must be at least 25088 bytes long.
		for (int i = 0; i < 512; i++) {
			output[1024 * 23 + 512 + i] = 0;
			output[1024 * 24 + i] = 0;
		}
		return output;
	}

	public void configure(int sizeA, int sizeB, int frameCount, float depthScale,
			float scaleFactor, float[] angleTables) {
		this.frameCount = frameCount;
		this.sizeA = sizeA;
		this.sizeB = sizeB;
		decoderA = new BeamFormer();
		decoderA.initFilters(this.sizeA, frameCount, depthScale, scaleFactor,
				angleTables);
		decoderB = new BeamFormer();
		decoderB.initFilters(this.sizeB, frameCount, depthScale, scaleFactor,
				angleTables);
	}
}
