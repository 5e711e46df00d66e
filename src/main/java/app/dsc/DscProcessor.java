/*
 * Converts a byte sector of lines × samples scan data into an RGBA image, and renders colour and
 * power overlays inside a region of interest, using either RenderScript kernels or native Vulkan
 * calls as chosen by the static useVulkan flag. On the RenderScript path setContext supplies the
 * context and kernels, and configure must run before any render call, because it derives scale,
 * focal and origin and allocates every buffer the renders reuse. mapPoint and mapPointRotated turn
 * a scan position into pixel coordinates, and the render tasks use them to bound the region they
 * draw. Each public render call stores its inputs in instance fields, starts an AsyncTask on the
 * thread pool and blocks on get(), so the task reads those fields while the caller waits.
 */
package app.dsc;

import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import app.device.DscKernels;
import app.device.ScratchBuffer;

import com.mimero.vulkan.VKDSCJni;

import java.util.Arrays;

/**
 * 数字扫描变换（DSC）处理器
 */

public class DscProcessor {
    /**
     * Created in configure with (width / 2) × height entries, and given to the kernels both
     * directly and through the parameter upload.
     */
    protected ScratchBuffer steerBuffer;
    private RenderScript renderScript;
    /**
     * Replaced by a paddedWidth × rowCount buffer whenever a render on the RenderScript path
     * rebuilds its buffers for a nonzero steer or tilt.
     */
    private ScratchBuffer tempBuffer;
    private DscKernels kernels;
    /**
     * Cached angle, sine and cosine for mapPointRotated. They start at angle 0, so sin is 0 and
     * cos is 1 until a different angle arrives.
     */
    private float lastSteer = 0;
    private double sinSteer = Math.sin(0);
    private double cosSteer = Math.cos(0);
    private float lastTilt = 0;
    private double sinTilt = Math.sin(0);
    private double cosTilt = Math.cos(0);
    private double tanTilt = Math.tan(0);
    /**
     * Region bounds copied from each render call and read by the task that call starts.
     */
    private int roiTop;
    private int roiLeft;
    private int roiRight;
    private int roiBottom;
    /**
     * Holds exactly lines × samples bytes, recreated by configure.
     */
    protected Allocation inAllocation;
    private Allocation outAllocation;
    protected byte[] outputBytes;
    /**
     * Output width widened by twice the steer or tilt pad. rowCount is set to height wherever it
     * is assigned in this class.
     */
    protected int paddedWidth;
    protected int rowCount;
    int padX = 2;
    int padY = 2;
    protected Allocation tmpAllocA;
    protected Allocation tmpAllocB;
    protected Allocation tmpBufferB;
    protected Allocation tmpAllocC;
    protected Allocation tmpAllocD;
    /**
     * Input kept for the native colour and power calls.
     */
    byte[] inputBytes;
    protected Allocation lutAllocation;
    /**
     * Static, so it selects the backend for every instance. Set it before configure, which
     * branches on it.
     */
    public static boolean useVulkan;
    /**
     * Static flag set after the native image is first initialised, so later configure calls on any
     * instance skip that step.
     */
    public static boolean vulkanTableReady;
    private ParamUploadTask uploadTask = null;
    private ImageFetchTask imageTask = null;
    /**
     * Steer and tilt for which buffers or native tables are current, one per render kind.
     * configure resets both to 0.
     */
    private float lastSteerColor = 0;
    private float lastSteerPower = 0;
    private int mode;
    /**
     * Last table passed to setLut, compared by reference.
     */
    int[] lastLut;

    /**
     * A position in scan data. offset counts samples along a line and index picks the line, as
     * mapPoint uses them.
     */
    public static class ScanPos {
        double offset;
        double index;
    }

    /**
     * Output pixel coordinates, x as column and y as row.
     */
    public static class Point2D {
        double posX;
        double posY;
    }

    /**
     * Geometry set by configure. A negative radius selects the mirrored geometry in configure and
     * mapPoint, and a radius of 99999 or more makes mapPointRotated shear instead of rotate.
     */
    protected double radius = 0;
    protected double angle = 0;
    protected double sampleRate = 0;
    protected int lines = 0;
    protected int samples = 0;
    protected int width = 0;
    protected int height = 0;
    protected int shownSamples = 0;
    protected int bytesPerPixel = 0;
    protected int[] scratchInts = null;

    /**
     * Signed-byte input for steered rendering, sized in configure for the 12° maximum pad.
     */
    protected Allocation inBuffer;
    /**
     * RGBA result of processBuffer. The native path replaces the array on each fetch.
     */
    private byte[] resultBytes;
    /**
     * Two-dimensional width × height U8_4 allocation filled by the kernels' fetchImage.
     */
    private Allocation pendingAllocation;
    /**
     * Input held for the native fetch task.
     */
    private byte[] pendingInput;

    /**
     * Derived in configure. focal is depth units per row, scale is depth units per sample and
     * origin is the pixel where the beams meet.
     */
    protected double focal;
    protected double scale;
    protected Point2D origin = new Point2D();

    /**
     * Runs one frame of scan conversion and returns the RGBA image, width × height × 4 bytes on
     * the RenderScript path.
     */
    public byte[] processBuffer(byte[] in) {
        // Before configure, lines and samples are 0, so only an empty array passes the check.
        if (in == null || in.length != lines * samples) {
            return null;
        }
        try {
            if (useVulkan) {
                pendingInput = in;
            } else {
                // Input is copied and the kernels are re-bound on every call.
                inAllocation.copy1DRangeFrom(0, lines * samples, in);
                kernels.setInAllocation(inAllocation);
                kernels.setSensorWidth(lines);
                kernels.setSensorHeight(samples);
            }
            // get() blocks until the task ends, so resultBytes holds this frame on return.
            ImageFetchTask task = new ImageFetchTask();
            task.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, 0);
            task.get();
            return resultBytes;
        } catch (Exception e) {
            // On any failure the caller gets whatever resultBytes already held, which may be the
            // previous frame or null.
            return resultBytes;
        }
    }

    public Point2D mapPoint(ScanPos pos) {
        // Radius in output rows for a sample offset. A negative radius flips its sign so the image
        // is mirrored.
        double R = (pos.offset * scale + radius) / focal;
        if (radius < 0)
            R = -R;
        // Beam angle across the angle span, zero at the centre index. For example, lines 129
        // and index 64 give 0. lines must exceed 1.
        double El = angle / (lines - 1) * (pos.index - (lines - 1) / 2.0);
        // Polar to Cartesian about origin. For example, El 0 gives posX = origin.posX and posY =
        // origin.posY + R, straight down the centre column.
        Point2D point = new Point2D();
        point.posX = R * Math.sin(El) + origin.posX;
        point.posY = R * Math.cos(El) + origin.posY;
        // For a negative radius y is measured the other way from the origin.
        if (radius < 0)
            point.posY = -R * Math.cos(El) + origin.posY;
        return point;
    }

    /**
     * Draws the colour overlay for the region bounded by left, top, right and bottom at a steer
     * angle in degrees, with roi choosing the smoothing mode, and returns outputBytes.
     */
    public byte[] renderSteered(byte[] input, int left, int top, int right,
                                int bottom, float steer, int roi, boolean color) {
        roiLeft = left;
        roiTop = top;
        roiRight = right;
        roiBottom = bottom;
        paddedWidth = width;
        rowCount = height;
        if (useVulkan) {
            inputBytes = input;
            if (steer != 0) {
                // Pad per side is the row count times the sine of the steer. For example, 480 rows
                // at 12° gives 480 × 0.2079 ≈ 99.8, rounded to 100, so a width of 640 becomes 840.
                int padYSteer = (int) (rowCount * Math.sin(Math.abs(steer) / 180.0 * Math.PI) + 0.5);
                paddedWidth = width + padYSteer * 2;
            }
            // When the steer changes, the native table is rebuilt centred on the padded width and
            // outputBytes is returned at once without running the task. A later call with the same
            // steer renders.
            if (steer != lastSteerColor) {
                lastSteerColor = steer;
                VKDSCJni.initDSCTableWithSteer((float) (paddedWidth / 2.0), (float) origin.posY,
                        Math.abs(steer), paddedWidth, rowCount, lines, samples,
                        (float) angle, scale, radius, focal);
                return outputBytes;
            }
        } else {
            if (steer != 0) {
                // Same pad as the native branch, computed from height, which equals rowCount here.
                paddedWidth = width + 2 * (int) (height * Math.sin(Math.abs(steer) / 180.0 * Math.PI) + 0.5);
            }
            // Steer and sizes are sent to the kernels on every call, even when buffers are reused.
            kernels.setSteerAngle(steer);
            kernels.setPaddedWidth(paddedWidth);
            kernels.setRowCount(rowCount);
            // Buffers are rebuilt only when the steer changed or on the first steered render.
            if (steer != lastSteerColor || tmpAllocA == null) {
                if (steer != 0) {
                    int padYSteer = (int) (height * Math.sin(Math.abs(steer) / 180.0 * Math.PI) + 0.5);
                    paddedWidth = width + padYSteer * 2;
                    kernels.setPaddedWidth(paddedWidth);
                    // The scratch buffer is replaced only for a nonzero steer. A steer of 0 keeps
                    // the previous binding.
                    tempBuffer = ScratchBuffer.create(renderScript,
                            paddedWidth * rowCount);
                    kernels.setScratchA(tempBuffer);
                    kernels.setScratchAllocs(tempBuffer.getAllocation(),
                            tempBuffer.getAllocation());
                }
                Type outType = Type.createX(renderScript,
                        Element.U8_4(renderScript), paddedWidth * rowCount);
                // Four bytes per pixel to match the U8_4 allocation. For example, 840 × 480 × 4 =
                // 1,612,800.
                outputBytes = new byte[paddedWidth * rowCount * 4];
                outAllocation = Allocation.createTyped(
                        renderScript, outType);
                Type tempType1 = Type.createX(renderScript,
                        Element.I8(renderScript), paddedWidth * rowCount);
                // Two signed-byte work buffers of paddedWidth × rowCount each.
                tmpAllocA = Allocation.createTyped(renderScript, tempType1);
                kernels.setOutputStride(paddedWidth);
                tmpAllocB = Allocation.createTyped(renderScript, tempType1);
                // Recorded after allocation, so a repeat call with the same steer skips the
                // rebuild.
                lastSteerColor = steer;
            }
            // Copies (bottom - right + 1) × samples bytes. input must hold at least that
            // many, and inBuffer was sized in configure for up to a 12° pad, so the count must not
            // exceed that size.
            inBuffer.copy1DRangeFrom(0, (bottom - right + 1) * samples, input);
            kernels.setInput(inBuffer);
            kernels.setTmpAllocA(tmpAllocA);
            kernels.setTmpAllocB(tmpAllocB);
        }
        // Task failures are printed and swallowed. outputBytes is returned either way.
        try {
            ColorDscTask task = new ColorDscTask();
            task.setMode(roi);
            task.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, 0);
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputBytes;
    }

    /**
     * Power counterpart of renderSteered. It follows the same steps using the tilt,
     * lastSteerPower, unsigned-byte buffers tmpAllocC and tmpAllocD, tmpBufferB for input and
     * PowerDscTask.
     */
    public byte[] renderTilted(byte[] input, int left, int top, int right,
                               int bottom, float tilt, int roi) {
        roiLeft = left;
        roiTop = top;
        roiRight = right;
        roiBottom = bottom;
        paddedWidth = width;
        rowCount = height;
        if (useVulkan) {
            inputBytes = input;
            if (tilt != 0) {
                int padYSteer = (int) (rowCount * Math.sin(Math.abs(tilt) / 180.0 * Math.PI) + 0.5);
                paddedWidth = width + padYSteer * 2;
            }
            // As in renderSteered, a changed tilt rebuilds the native table and returns
            // outputBytes without rendering.
            if (tilt != lastSteerPower) {
                lastSteerPower = tilt;
                VKDSCJni.initDSCTableWithSteer((float) (paddedWidth / 2.0), (float) origin.posY,
                        Math.abs(tilt), paddedWidth, rowCount, lines, samples,
                        (float) angle, scale, radius, focal);
                return outputBytes;
            }
        } else {
            if (tilt != 0) {
                paddedWidth = width + 2 * (int) (height * Math.sin(Math.abs(tilt) / 180.0 * Math.PI) + 0.5);
            }
            kernels.setSteerAngle(tilt);
            kernels.setPaddedWidth(paddedWidth);
            kernels.setRowCount(rowCount);
            // Rebuilds only on a changed tilt or the first tilted render.
            if (tilt != lastSteerPower || tmpAllocC == null) {
                if (tilt != 0) {
                    int padYSteer = (int) (height * Math.sin(Math.abs(tilt) / 180.0 * Math.PI) + 0.5);
                    paddedWidth = width + padYSteer * 2;
                    kernels.setPaddedWidth(paddedWidth);
                    tempBuffer = ScratchBuffer.create(renderScript,
                            paddedWidth * rowCount);
                    kernels.setScratchA(tempBuffer);
                    kernels.setScratchAllocs(tempBuffer.getAllocation(),
                            tempBuffer.getAllocation());
                }
                Type outType = Type.createX(renderScript,
                        Element.U8_4(renderScript), paddedWidth * rowCount);
                outputBytes = new byte[paddedWidth * rowCount * 4];
                outAllocation = Allocation.createTyped(renderScript, outType);
                Type tempType1 = Type.createX(renderScript,
                        Element.U8(renderScript), paddedWidth * rowCount);
                // Unsigned bytes here, where the steered path uses signed bytes.
                tmpAllocC = Allocation.createTyped(renderScript, tempType1);
                kernels.setOutputStride(paddedWidth);
                tmpAllocD = Allocation.createTyped(renderScript, tempType1);
                lastSteerPower = tilt;
            }
            // Copies (bottom - right + 1) × samples bytes into tmpBufferB, which configure
            // sized for at most a 12° pad.
            tmpBufferB.copy1DRangeFrom(0, (bottom - right + 1) * samples, input);
            kernels.setInputB(tmpBufferB);
            kernels.setTmpAllocC(tmpAllocC);
            kernels.setTmpAllocD(tmpAllocD);
        }
        try {
            PowerDscTask task = new PowerDscTask();
            task.setMode(roi);
            task.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, 0);
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputBytes;
    }

    /**
     * Stores the geometry, derives scale, focal and origin, then initialises the chosen backend.
     * It returns false if any step throws.
     */
    public boolean configure(int width, int height, double radius,
                             double angle, double sampleRate, int lines,
                             int samples, int shownSamples, int[] lut) {
        mode = 0;
        this.radius = radius;
        this.angle = angle;
        this.sampleRate = sampleRate;
        this.lines = lines;
        this.samples = samples;
        this.width = width;
        this.height = height;
        this.shownSamples = shownSamples;
        // On the RenderScript path kernels must already be set through setContext, or this throws
        // before the try block.
        if (!useVulkan) {
            kernels.setWidth(width);
            kernels.setHeight(this.height);
        }
        // RGBA output, four bytes per pixel.
        this.bytesPerPixel = 4;

        // For example, a sample rate of 300 gives scale = 780000 / 300 = 2600. sampleRate must be
        // nonzero or scale becomes infinite.
        scale = 1000 * 780 / this.sampleRate;
        // focal is the depth units per output row. For example, radius 0, shownSamples 100, scale
        // 2600 and height 520 give 260000 / 520 = 500.
        focal = (radius * (1 - Math.cos(angle / 2)) + scale * shownSamples)
                / this.height;
        // A negative radius selects a separate geometry. Its magnitude enters through -radius, and
        // the later mapping flips signs to match.
        if (radius < 0) {
            focal = (scale * shownSamples + (-radius - scale * shownSamples)
                    * (1 - Math.cos(angle / 2))) / this.height;
        }

        // Horizontal centre. For example, width 640 gives 319.5.
        origin.posX = (width - 1) / 2.0;
        // Vertical origin in rows, placed above the image (negative) for a positive radius. focal
        // must be nonzero.
        origin.posY = -radius * Math.cos(angle / 2) / focal;
        // With a negative radius the origin sits below the top. For example, radius -1000 and
        // focal 500 give 2.
        if (radius < 0)
            origin.posY = -radius / focal;
        // Resetting the steer state makes later renders start from the unsteered width.
        lastSteerColor = 0;
        lastSteerPower = 0;
        paddedWidth = width;
        rowCount = this.height;
        try {
            if (useVulkan) {
                // Native set-up runs in order: geometry, parameters with the table, the steer
                // table at angle 0, then the one-time image init.
                VKDSCJni.vulkanInitDSC(VkConfig.deviceIndex, width, this.height,
                        (float) scale, (float) focal, (float) radius,
                        (float) angle, lines, samples,
                        (float) origin.posX, (float) origin.posY);
                VKDSCJni.updateDscParams(lut, lut.length, this.width, this.height,
                        bytesPerPixel, lines, samples);
                VKDSCJni.initDSCTableWithSteer((float) origin.posX, (float) origin.posY,
                        lastSteerColor, paddedWidth, rowCount, lines, samples,
                        (float) angle, scale, radius, focal);
                if (!vulkanTableReady) {
                    // A zeroed width × height image is passed for the first init only, since the
                    // flag is static.
                    byte[] emptyImage = new byte[this.width * this.height];
                    VKDSCJni.init_VulkanDSCImage(lut, lut.length, emptyImage, this.width,
                            this.height, bytesPerPixel, lines, samples);
                    vulkanTableReady = true;
                }
            } else {
                int renderWidth = this.width;
                // Result buffers are made when absent or when the size changed. For example, 640 ×
                // 480 needs 1,228,800 bytes.
                if (resultBytes == null) {
                    Type resultType = Type.createXY(renderScript,
                            Element.U8_4(renderScript), renderWidth, this.height);
                    pendingAllocation = Allocation.createTyped(
                            renderScript, resultType);
                    resultBytes = new byte[renderWidth * this.height * 4];
                } else if (resultBytes.length != width * rowCount * 4) {
                    Type resultType = Type.createXY(renderScript,
                            Element.U8_4(renderScript), renderWidth, this.height);
                    pendingAllocation = Allocation.createTyped(
                            renderScript, resultType);
                    resultBytes = new byte[renderWidth * this.height * 4];
                }
                // The input allocation is recreated on every configure and holds exactly
                // lines × samples bytes, matching the length check in processBuffer.
                inAllocation = Allocation.createSized(renderScript,
                        Element.U8(renderScript), lines * samples);
                kernels.setInAllocation(inAllocation);
                // A table of 256 32-bit entries, so lut must hold at least 256 values.
                lutAllocation = Allocation.createSized(renderScript,
                        Element.U32(renderScript), 256);
                lutAllocation.copy1DRangeFrom(0, 256, lut);
                kernels.setLut(lutAllocation);
                // For example, 640 × 480 gives 320 × 480 entries.
                steerBuffer = ScratchBuffer.create(renderScript,
                        (width / 2) * this.height);
                kernels.setScratchB(steerBuffer);
                // input buffers sized for a steering angle of up to 12 degrees (in radians)
                int padYTilt = (int) (this.height * Math.sin(0.20943951023931953) + 0.5);
                // For example, height 480 gives a pad of 100 and a maximum padded width of 840.
                int maxPaddedWidth = width + padYTilt * 2;
                Type tempType = Type.createX(renderScript,
                        Element.U8(renderScript), this.rowCount * maxPaddedWidth);
                // tmpBufferB takes unsigned bytes for tilted input and inBuffer takes signed bytes
                // for steered input.
                tmpBufferB = Allocation.createTyped(renderScript, tempType);
                tempType = Type.createX(renderScript,
                        Element.I8(renderScript), maxPaddedWidth * rowCount);
                inBuffer = Allocation.createTyped(renderScript, tempType);

                // Runs after steerBuffer exists, because the upload reads it, and get() ensures
                // the parameters are set before configure returns.
                uploadTask = new ParamUploadTask();
                uploadTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, 0);
                uploadTask.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // State set before the failure stays in place.
            return false;
        }
        // True only when initialisation completed without throwing.
        return true;
    }

    /**
     * Maps a scan position, then turns it by steerDegrees about the point at the same line index
     * and offset 0.
     */
    public Point2D mapPointRotated(ScanPos pos, float steerDegrees) {
        Point2D transformed = mapPoint(pos);
        // Sine and cosine are cached and recomputed only when the steer angle changes.
        if (steerDegrees != lastSteer) {
            lastSteer = steerDegrees;
            double radians = steerDegrees / 180.0 * Math.PI;
            cosSteer = Math.cos(radians);
            sinSteer = Math.sin(radians);
        }
        // Very large radius values take a shear instead of a rotation. x shifts by sin × y and y
        // scales by cos, with the trig computed fresh each call.
        if (radius >= 99999) {
            double y = transformed.posY;
            double radians = steerDegrees / 180.0 * Math.PI;
            double offsetX = Math.sin(radians) * y;
            transformed.posX -= offsetX;
            transformed.posY = y * Math.cos(radians);
            return transformed;
        }
        // Overwrites the caller's offset, so each call needs a ScanPos it can spare. The tasks
        // build a fresh one per point.
        pos.offset = 0;
        // This local pivot hides the origin field.
        Point2D origin = mapPoint(pos);
        double dx = transformed.posX - origin.posX;
        double dy = transformed.posY - origin.posY;
        // Both signs of radius use the same rotation about the pivot.
        if (radius < 0) {
            transformed.posX = origin.posX + (dx * cosSteer - dy * sinSteer);
            transformed.posY = origin.posY + (dx * sinSteer + dy * cosSteer);
            return transformed;
        }
        // Standard rotation. For example, at 90° cos is 0 and sin is 1, so (dx, dy) = (0, 10)
        // becomes (-10, 0).
        transformed.posX = origin.posX + (dx * cosSteer - dy * sinSteer);
        transformed.posY = origin.posY + (dx * sinSteer + dy * cosSteer);
        return transformed;
    }

    /**
     * Must be called before configure when the RenderScript path is used.
     */
    public void setContext(RenderScript renderScript, DscKernels kernels) {
        this.renderScript = renderScript;
        this.kernels = kernels;
    }

    public void setLut(int[] lut) {
        // A reference check, so passing the same array again after editing its contents changes
        // nothing.
        if (lut == lastLut) {
            return;
        }
        lastLut = lut;
        if (useVulkan) {
            // The native update also resends the current geometry.
            VKDSCJni.updateDscParams(lut, lut.length, width, height, bytesPerPixel, lines, samples);
            return;
        }
        // Created here if configure has not made it yet. kernels must still be set.
        if (lutAllocation == null) {
            lutAllocation = Allocation.createSized(renderScript,
                    Element.U32(renderScript), 256);
        }
        lutAllocation.copy1DRangeFrom(0, 256, lut);
        kernels.setLut(lutAllocation);
    }

    /**
     * Sends the geometry to the kernels on a pool thread. configure blocks until it finishes.
     */
    private class ParamUploadTask extends
            AsyncTask<Integer, Integer, Integer> {

        public ParamUploadTask() {
        }

        @Override
        protected Integer doInBackground(Integer... args) {
            return uploadParams(args);
        }

        private Integer uploadParams(Integer... args) {
            if (!useVulkan) {
                // The doubles are narrowed to float and the counts widened to long for the kernel
                // call.
                kernels.setParams((long) lines, (long) samples,
                        (float) radius, (float) angle, (float) focal,
                        (float) scale, (float) origin.posX,
                        (float) origin.posY);
                kernels.applyScratch(steerBuffer.getAllocation(),
                        steerBuffer.getAllocation());
            }
            return 0;
        }
    }

    /**
     * Produces the processBuffer frame on a pool thread.
     */
    private class ImageFetchTask extends
            AsyncTask<Integer, Integer, Integer> {

        public ImageFetchTask() {
        }

        @Override
        protected Integer doInBackground(Integer... args) {
            return fetchResult(args);
        }

        private Integer fetchResult(Integer... args) {
            if (useVulkan) {
                int[] tempIntArray;
                // The native call returns ints, which are converted and replace resultBytes.
                tempIntArray = VKDSCJni.vulkanDSCImage(
                        pendingInput, width, height, bytesPerPixel, lines,
                        samples);
                resultBytes = BitmapUtil.intsToBytes(tempIntArray);
            } else {
                // The kernels fill pendingAllocation, which is then copied into resultBytes, so
                // the two sizes must match.
                kernels.fetchImage(pendingAllocation, pendingAllocation);
                pendingAllocation.copyTo(resultBytes);
            }
            return 0;
        }
    }

    /**
     * Computes the colour overlay's pixel bounds, then renders it natively or with the kernels
     * into outputBytes.
     */
    private class ColorDscTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Default smoothing, overridden by setMode before execution.
         */
        private int smoothCycles = 2;
        private int smoothSize = 2;

        public ColorDscTask() {
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return computeColor(params);
        }

        private Integer computeColor(Integer... params) {
            // Corner positions of the region, plus a fifth at roiTop on the centre line.
            ScanPos pos1 = new ScanPos();
            pos1.offset = roiLeft;
            pos1.index = roiBottom;
            ScanPos pos2 = new ScanPos();
            pos2.offset = roiTop;
            pos2.index = roiRight;
            ScanPos pos3 = new ScanPos();
            pos3.offset = roiLeft;
            pos3.index = roiRight;
            ScanPos pos4 = new ScanPos();
            pos4.offset = roiTop;
            pos4.index = roiBottom;
            ScanPos pos5 = new ScanPos();
            pos5.offset = roiTop;
            pos5.index = lines / 2;
            // Points map into the unpadded frame, so they shift right by one side's pad. For
            // example, 840 - 640 gives 100.
            int vkSteerOffset = 0;
            if (lastSteerColor != 0) {
                vkSteerOffset = (paddedWidth - width) / 2;
            }
            // Every point uses lastSteerColor, the steer stored by renderSteered.
            Point2D p1 = mapPointRotated(pos1, lastSteerColor);
            p1.posX += vkSteerOffset;
            Point2D p2 = mapPointRotated(pos2, lastSteerColor);
            p2.posX += vkSteerOffset;
            Point2D p3 = mapPointRotated(pos3, lastSteerColor);
            p3.posX += vkSteerOffset;
            Point2D p4 = mapPointRotated(pos4, lastSteerColor);
            p4.posX += vkSteerOffset;
            Point2D p = mapPointRotated(pos5, lastSteerColor);
            p.posX += vkSteerOffset;
            // maxX takes the smaller x of p3 and p2, minX the larger of p1 and p4, and likewise
            // for y.
            double maxX = p3.posX < p2.posX ? p3.posX : p2.posX;
            double minX = p1.posX > p4.posX ? p1.posX : p4.posX;
            double maxY = p3.posY < p1.posY ? p3.posY : p1.posY;
            double minY = p2.posY > p4.posY ? p2.posY : p4.posY;
            // When the region's line range spans the centre line, minY becomes at least the centre
            // point's y.
            if (roiRight <= lines / 2
                    && roiBottom >= lines / 2) {
                if (!(minY > p.posY)) {
                    minY = p.posY;
                }
            }
            // Xmax and Ymax round up, so 12.3 becomes 13 and 12.0 stays 12, while Xmin and Ymin
            // truncate toward zero, so 5.7 becomes 5.
            int Xmax = (int) (maxX + 0.9999999);
            int Xmin = (int) minX;
            int Ymax = (int) (maxY + 0.9999999);
            int Ymin = (int) minY;
            // Xmax and Ymax are kept at least smoothSize, and Xmin and Ymin at most size - 1 - smoothSize.
            // For example, paddedWidth 778 with smoothSize 2 caps Xmin at 775.
            Xmax = Xmax > smoothSize ? Xmax : smoothSize;
            Ymax = Ymax > smoothSize ? Ymax : smoothSize;
            Xmin = Xmin < paddedWidth - 1 - smoothSize ? Xmin : paddedWidth - 1
                    - smoothSize;
            Ymin = Ymin < rowCount - 1 - smoothSize ? Ymin : rowCount - 1 - smoothSize;

            if (useVulkan) {
                byte[] vkDscResult;
                byte[] outOriginBytes = null;
                byte[] outSmoothedBytes = null;
                byte[] vecImgBytes;
                // The native call gets the bounds, region, padded size and the input from
                // renderSteered.
                vkDscResult = VKDSCJni.vulkanColorDSCImage(
                        Xmax, Xmin, Ymax, Ymin, lastSteerColor, lines,
                        samples, roiLeft, roiTop, roiRight, roiBottom,
                        paddedWidth, rowCount, inputBytes,
                        inputBytes.length, paddedWidth * rowCount);
                // the result interleaves two byte planes
                outOriginBytes = new byte[vkDscResult.length/2];
                vecImgBytes = new byte [vkDscResult.length/2];
                // Even-indexed bytes go to outOriginBytes and the following odd byte goes to
                // vecImgBytes.
                for (int i = 0; i < vkDscResult.length-2; i+=2) {
                    outOriginBytes[i/2] = vkDscResult[i];
                    vecImgBytes[i/2] = vkDscResult[i+1];
                }
                // Bounds passed with Xmax and Ymax raised by one.
                outSmoothedBytes = BitmapUtil.smoothAngles(
                        outOriginBytes, paddedWidth, rowCount, smoothCycles, Xmax + 1, Xmin,
                        Ymax + 1, Ymin, smoothSize);
                // The buffer is reused and zeroed when its length matches twice the result length,
                // and reallocated otherwise.
                if (outputBytes == null ||
                        outputBytes.length != vkDscResult.length*2) {
                    outputBytes = new byte[vkDscResult.length*2];
                } else {
                    Arrays.fill(outputBytes, (byte)0);
                }
                BitmapUtil.fillPixels(
                        outputBytes, outSmoothedBytes, vecImgBytes,
                        paddedWidth, Xmax-20, Xmin, Ymax-20, Ymin);
            } else {
                // Kernel order matters: state reset, region and steer, both blurs, colour render,
                // then output into outAllocation before the copy to outputBytes.
                kernels.reset();
                kernels.setRegion(roiLeft, roiTop, roiRight, roiBottom,
                        lastSteerColor, samples);
                kernels.blurHorizontalA(tmpAllocB, tmpAllocB);
                kernels.blurHorizontalB(tmpAllocA, tmpAllocA);
                kernels.renderColor(Xmax, Xmin, Ymax, Ymin, smoothCycles, smoothSize);
                kernels.renderSteeredOut(tmpAllocB, outAllocation);
                outAllocation.copyTo(outputBytes);
            }
            return 0;
        }

        /**
         * ROI modes 0 to 4 set smoothCycles and smoothSize. Any other value keeps the previous pair, 2 and 2
         * on a new task.
         */
        public void setMode(int roi) {
            switch (roi) {
                case 0:
                    smoothCycles = 0;
                    smoothSize = 1;
                    break;
                case 1:
                    smoothCycles = 1;
                    smoothSize = 1;
                    break;
                case 2:
                    smoothCycles = 1;
                    smoothSize = 2;
                    break;
                case 3:
                    smoothCycles = 2;
                    smoothSize = 1;
                    break;
                case 4:
                    smoothCycles = 2;
                    smoothSize = 2;
                    break;
            }
        }
    }

    /**
     * Power counterpart of ColorDscTask. It uses lastSteerPower, the vertical blurs and the power
     * kernels.
     */
    private class PowerDscTask extends AsyncTask<Integer, Integer, Integer> {
        private int smoothCycles = 2;
        private int smoothSize = 2;

        public PowerDscTask() {
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return computePower(params);
        }

        private Integer computePower(Integer... params) {
            ScanPos pos1 = new ScanPos();
            pos1.offset = roiLeft;
            pos1.index = roiBottom;
            ScanPos pos2 = new ScanPos();
            pos2.offset = roiTop;
            pos2.index = roiRight;
            ScanPos pos3 = new ScanPos();
            pos3.offset = roiLeft;
            pos3.index = roiRight;
            ScanPos pos4 = new ScanPos();
            pos4.offset = roiTop;
            pos4.index = roiBottom;
            ScanPos pos5 = new ScanPos();
            pos5.offset = roiTop;
            pos5.index = lines / 2;
            int vkSteerOffset = 0;
            // Same pad shift as the colour task, driven by the tilt.
            if (lastSteerPower != 0) {
                vkSteerOffset = (paddedWidth - width) / 2;
            }
            Point2D p1 = mapPointRotated(pos1, lastSteerPower);
            p1.posX += vkSteerOffset;
            Point2D p2 = mapPointRotated(pos2, lastSteerPower);
            p2.posX += vkSteerOffset;
            Point2D p3 = mapPointRotated(pos3, lastSteerPower);
            p3.posX += vkSteerOffset;
            Point2D p4 = mapPointRotated(pos4, lastSteerPower);
            p4.posX += vkSteerOffset;
            Point2D p = mapPointRotated(pos5, lastSteerPower);
            p.posX += vkSteerOffset;
            // Same bound selection and centre-line rule as the colour task.
            double maxX = p3.posX < p2.posX ? p3.posX : p2.posX;
            double minX = p1.posX > p4.posX ? p1.posX : p4.posX;
            double maxY = p3.posY < p1.posY ? p3.posY : p1.posY;
            double minY = p2.posY > p4.posY ? p2.posY : p4.posY;
            if (roiRight <= lines / 2
                    && roiBottom >= lines / 2) {
                if (!(minY > p.posY)) {
                    minY = p.posY;
                }
            }
            // Same rounding: the maxima round up and the minima truncate.
            int Xmax = (int) (maxX + 0.9999999);
            int Xmin = (int) minX;
            int Ymax = (int) (maxY + 0.9999999);
            int Ymin = (int) minY;
            // Clamps keep a margin of smoothSize pixels from each edge.
            Xmax = Xmax > smoothSize ? Xmax : smoothSize;
            Ymax = Ymax > smoothSize ? Ymax : smoothSize;
            Xmin = Xmin < paddedWidth - 1 - smoothSize ? Xmin : paddedWidth - 1
                    - smoothSize;
            Ymin = Ymin < rowCount - 1 - smoothSize ? Ymin : rowCount - 1 - smoothSize;

            if (useVulkan) {
                byte[] vkDscResult;
                byte[] outOriginBytes = null;
                byte[] outSmoothedBytes = null;
                byte[] vecImgBytes;
                // The native power call takes the same arguments as the colour call.
                vkDscResult = VKDSCJni.vulkanPowerDSCImage(
                        Xmax, Xmin, Ymax, Ymin, lastSteerPower, lines,
                        samples, roiLeft, roiTop, roiRight, roiBottom,
                        paddedWidth, rowCount, inputBytes,
                        inputBytes.length, paddedWidth * rowCount);

                // the result interleaves two byte planes
                outOriginBytes = new byte[vkDscResult.length/2];
                vecImgBytes = new byte [vkDscResult.length/2];
                // Splits the result into even and odd bytes, as the colour task does.
                for (int i = 0; i < vkDscResult.length-2; i+=2) {
                    outOriginBytes[i/2] = vkDscResult[i];
                    vecImgBytes[i/2] = vkDscResult[i+1];
                }

                outSmoothedBytes = BitmapUtil.smoothAngles(
                        outOriginBytes, paddedWidth, rowCount, smoothCycles, Xmax + 1, Xmin,
                        Ymax + 1, Ymin, smoothSize);
                if (outputBytes == null ||
                        outputBytes.length != vkDscResult.length*2) {
                    outputBytes = new byte[vkDscResult.length*2];
                } else {
                    Arrays.fill(outputBytes, (byte)0);
                }
                // Here the bounds are passed unchanged.
                BitmapUtil.fillPixels(
                        outputBytes, outSmoothedBytes, vecImgBytes,
                        paddedWidth, Xmax, Xmin, Ymax, Ymin);
            } else {
                // Region and tilt are set, then the vertical blurs run before renderPower and the
                // tilted output.
                kernels.setRegion(roiLeft, roiTop, roiRight, roiBottom,
                        lastSteerPower, samples);
                kernels.blurVerticalA(tmpAllocD, tmpAllocD);
                kernels.blurVerticalB(tmpAllocC, tmpAllocC);
                kernels.renderPower(Xmax, Xmin, Ymax, Ymin, smoothCycles, smoothSize);
                kernels.renderTiltedOut(tmpAllocD, outAllocation);
                outAllocation.copyTo(outputBytes);
            }
            return 0;
        }

        /**
         * ROI modes 0 to 4 set smoothCycles and smoothSize. Any other value leaves the defaults of 2 and 2.
         */
        public void setMode(int roi) {
            switch (roi) {
                case 0:
                    smoothCycles = 0;
                    smoothSize = 1;
                    break;
                case 1:
                    smoothCycles = 1;
                    smoothSize = 1;
                    break;
                case 2:
                    smoothCycles = 1;
                    smoothSize = 2;
                    break;
                case 3:
                    smoothCycles = 2;
                    smoothSize = 1;
                    break;
                case 4:
                    smoothCycles = 2;
                    smoothSize = 2;
                    break;
            }
        }
    }
}
