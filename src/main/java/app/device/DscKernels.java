/*
 * Lists the setters and kernel entry points of a scan-conversion script but carries no behaviour.
 * The constructor always throws UnsupportedOperationException, and every other method has an empty
 * body.
 */
package app.device;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Stand-in for the RenderScript scan-conversion kernels, whose compiled script is not in the
 * sources. It can't be created, so DscProcessor runs its other path (com.mimero.vulkan.VKDSCJni,
 * plain Java); the members are the ones that path's twin calls.
 */
public class DscKernels {
	public DscKernels(RenderScript rs) {
		// Throws before returning, so a caller that tries to build one receives
		// UnsupportedOperationException and no object.
		throw new UnsupportedOperationException("DSC RenderScript kernels are not available");
	}

	/**
	 * These setters store nothing, and the kernel calls below leave their output allocations
	 * untouched.
	 */
	public void setInAllocation(Allocation a) {}
	public void setInput(Allocation a) {}
	public void setInputB(Allocation a) {}
	public void setLut(Allocation a) {}
	public void setTmpAllocA(Allocation a) {}
	public void setTmpAllocB(Allocation a) {}
	public void setTmpAllocC(Allocation a) {}
	public void setTmpAllocD(Allocation a) {}
	public void setSensorWidth(int v) {}
	public void setSensorHeight(int v) {}
	public void setPaddedWidth(int v) {}
	public void setRowCount(int v) {}
	public void setOutputStride(int v) {}
	public void setWidth(int v) {}
	public void setHeight(int v) {}
	public void setSteerAngle(float v) {}
	public void setScratchA(ScratchBuffer b) {}
	public void setScratchB(ScratchBuffer b) {}
	public void setScratchAllocs(Allocation a, Allocation b) {}
	/**
	 * Ignores all eight geometry values, including the steer angle and the origin.
	 */
	public void setParams(long w, long h, float angle, float aperture, float focal, float scale, float ox, float oy) {}
	public void applyScratch(Allocation in, Allocation out) {}
	public void fetchImage(Allocation in, Allocation out) {}
	public void blurHorizontalA(Allocation in, Allocation out) {}
	public void blurHorizontalB(Allocation in, Allocation out) {}
	public void blurVerticalA(Allocation in, Allocation out) {}
	public void blurVerticalB(Allocation in, Allocation out) {}
	public void renderSteeredOut(Allocation in, Allocation out) {}
	public void renderTiltedOut(Allocation in, Allocation out) {}
	public void reset() {}
	/**
	 * setRegion, renderColor and renderPower take ROI bounds and sizes but do no work.
	 */
	public void setRegion(int left, int top, int right, int bottom, float steer, int samples) {}
	public void renderColor(int xMax, int xMin, int yMax, int yMin, int cycles, int size) {}
	public void renderPower(int xMax, int xMin, int yMax, int yMin, int cycles, int size) {}
}
