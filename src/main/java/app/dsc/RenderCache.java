/*
 * A single shared cache of at most four image filters, keyed by their geometry string, driving one
 * shared SectorDisplay. render builds or finds a filter for the frame's geometry through select,
 * which makes it current. updateDisplay then runs the frame bytes through the current filter and
 * hands the outputs and geometry to the display. updateDisplay casts the current filter to
 * RenderScriptBlur, so select must first have set a filter of that type.
 */
package app.dsc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class RenderCache {
	static RenderCache instance;
	private final int maxEntries = 4;
	@SuppressWarnings("rawtypes")
	private Map cache;
	BitmapEffect display = null;
	private ImageFilter currentSource = null;
	private PixelSource lastSource;

	private final Object lock = new Object();
	public static int maxBytes = 1024 * 300;

	public static synchronized RenderCache getInstance() {
		if(instance == null) {
			instance = new RenderCache();
		}
		return instance;
	}
	public BitmapEffect updateDisplay(CacheKey key) {
		byte[] imageData = null;
		byte[] horizontalBlurData = null;
		byte[] verticalBlurData = null;
		// Only the outputs matching the key's type are computed; the rest stay null and reach the
		// display as null.
		if(key instanceof ByteFrame) {
			ByteFrame bf = (ByteFrame) key;
			imageData = currentSource.process(bf.data, bf.offset, bf.length);
		}
		if (key instanceof ExtendedFrame) {
			ExtendedFrame ef = (ExtendedFrame) key;
			horizontalBlurData = currentSource.blurHorizontal(ef.data2, ef.ratio, ef.width, ef.height, ef.stride, ef.count);
		} else if (key instanceof CompactFrame) {
			CompactFrame cf = (CompactFrame) key;
			verticalBlurData = currentSource.blurVertical(cf.data3, cf.ratio, cf.width, cf.height, cf.stride, cf.count);
		}
		RenderScriptBlur scs = (RenderScriptBlur) currentSource;
		// The first call creates the display; later calls refill the same object, so callers
		// holding it see the update.
		if (display == null) {
			display = new SectorDisplay("NONE_DSC", 
					imageData, 
					horizontalBlurData, 
					verticalBlurData,
					scs.outputWidth, scs.outputHeight, scs.lines, 
					scs.samples, scs.radius, scs.angle, scs.shownSamples, scs.scale);
		} else {
			display.renderEffect("NONE_DSC", 
					imageData, 
					horizontalBlurData,
					verticalBlurData,
					scs.outputWidth, scs.outputHeight, scs.lines, 
					scs.samples, scs.radius, scs.angle, scs.shownSamples, scs.scale);
		}
		return display;
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ImageFilter getOrCreate(FilterKey key, PixelSource source) {
		ImageFilter result = null;

		// The lock guards the map only; currentSource and display are changed outside it.
		synchronized (lock) {
			String cacheKey = key.getCacheKey();
			result = (ImageFilter) cache.get(cacheKey);
			if (result == null) {
				// A null source is replaced only when a filter is created; cached filters keep
				// their current source.
				if(source == null) {
					source = new PixelSource(0);
				}
				result = FilterFactory.createFilter(key, source);
				cache.put(cacheKey, result);
				// Right after the put, a fifth entry evicts the earliest-inserted key, never the
				// one just added.
				if (cache.size() > maxEntries) {
					Iterator iter = cache.keySet().iterator();
					iter.next();
					iter.remove();
				}
			} else { // configure result with new source or settings
				// A cached filter that is not current is reconfigured from the key's geometry
				// before use.
				if (currentSource != result && key instanceof GeneralFilterKey) {
					GeneralFilterKey gfk = (GeneralFilterKey) key;
					result.configure(gfk.radius, gfk.angle, gfk.sampleRate, gfk.lines, gfk.samples, gfk.shownSamples, source);
				}
				if(source != null) {
					result.updateSource(source);
				}
			}
		}

		return result;
	}

	private RenderCache() {
		display = null;
		this.cache = new LinkedHashMap();
		currentSource = null;
	}
	/**
	 * Converts the B image of a frame with the geometry and gray map that it carries.
	 */
	public BitmapEffect render(BModeData b) {
		// LUTs are compared by reference, so a new PixelSource is made only when the frame carries
		// a different table object.
		if (lastSource == null || lastSource.getLut() != b.lookupTable) {
			lastSource = new PixelSource(b.lookupTable);
		}
		// The image is as deep as the samples the frame's zoom shows (its range), else all of them.
		int shown = b.range > 0 && b.range < b.lineCount ? b.range : b.lineCount;
		select(FilterKeyFactory.createKey(b.scaleFactor, b.depthScale, b.scale, b.pulseCount, b.lineCount, shown), lastSource);
		byte[] data = b.auxData != null ? b.auxData : b.rawData;
		return updateDisplay(FrameFactory.createByteFrame(data, 0, data.length));
	}

	public BitmapEffect select(FilterKey key, PixelSource source) {
		ImageFilter result = getOrCreate(key, source);
		if (result != currentSource) {
			currentSource = result;
		}
		// The display is resized to the filter's geometry with no image data, so its mapping
		// matches the filter before any frame is drawn.
		if (currentSource instanceof RenderScriptBlur) {
			RenderScriptBlur scs = (RenderScriptBlur) currentSource;
			if (display == null) {
				display = new SectorDisplay("NONE_DSC", 
						null, 
						null, 
						null,
						scs.outputWidth, scs.outputHeight, scs.lines, 
						scs.samples, scs.radius, scs.angle, scs.shownSamples, scs.scale);
			} else {
				display.renderEffect("NONE_DSC", 
						null, 
						null,
						null,
						scs.outputWidth, scs.outputHeight, scs.lines, 
						scs.samples, scs.radius, scs.angle, scs.shownSamples, scs.scale);
			}
		}
		if (display != null && source != null) {
			display.setSource(source);
		}
		return display;
	}

}
