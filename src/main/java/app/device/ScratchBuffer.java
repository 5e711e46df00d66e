package app.device;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

/**
 * Scratch memory of the DscKernels stand-in (see there): one allocation of n entries.
 */
public class ScratchBuffer {
	Allocation allocation;

	public static ScratchBuffer create(RenderScript rs, int n) {
		ScratchBuffer b = new ScratchBuffer();
		// Each call makes a new allocation of n 32-bit ints, so 1024 entries take 4096 bytes.
		b.allocation = Allocation.createSized(rs, Element.I32(rs), n);
		return b;
	}

	public Allocation getAllocation() {
		return allocation;
	}
}
