/*
 * Device configuration that forwards almost every query and setting to a wrapped DeviceConfig held
 * in probe, so reads and writes both land in that one object's state. probe must be assigned
 * before any forwarded call; while it is null, every forwarded call throws NullPointerException.
 * Only mode and enabled are kept locally, and setModeAndEnabled sets them together. Scans come
 * from the wrapped object's createSession.
 */
package app.device;

public abstract class ProbeDelegate extends DeviceConfig {

    /**
     * Scans are made by the wrapped config's createSession, not its createScan, so createScan on
     * this delegate returns that session as a ScanBase.
     */
    @Override
    public ScanBase createScan() {
        return probe.createSession();
    }

    /**
     * Wrapped configuration; it starts null and this class never assigns it, so subclasses own
     * that assignment.
     */
    protected DeviceConfig probe = null;
    /**
     * Mode and the enable flag are stored here only and are not forwarded; setModeAndEnabled
     * writes both at once.
     */
    protected int mode = 0;
    protected boolean enabled = false;

    public ProbeDelegate(String path) {
        super(path);
    }

    // probe delegates
    @Override
    public int getFrameCount() {
        return probe.getFrameCount();
    }

    /**
     * Setters here write straight into the wrapped probe, so a later getter on either object reads
     * the same value back.
     */
    @Override
    public void setFrameCount(int frameCount) {
        probe.setFrameCount(frameCount);;
    }

    @Override
    public void setFrameRate(int rate) {
        probe.setFrameRate(rate);
    }

    @Override
    public int getGainLevel() {
        return probe.getGainLevel();
    }

    @Override
    public void setGainLevel(int gainLevel) {
        probe.setGainLevel(gainLevel);;
    }

    /**
     * The depth scale is read from the wrapped probe on each call and never cached here.
     */
    @Override
    public float getDepthScale() {
        return probe.getDepthScale();
    }

    @Override
    public void setDepthLevel(int depth) {
        probe.setDepthLevel(depth);
    }

    @Override
    public boolean isEnabled() {
        return probe.isEnabled();
    }

    @Override
    public int getZoomLevel() {
        return probe.getZoomLevel();
    }

    @Override
    public void setZoomLevel(int zoomLevel) {
        probe.setZoomLevel(zoomLevel);;
    }

    @Override
    public int getLineCount() {
        return probe.getLineCount();
    }

    /**
     * Indexed getters pass the index on unchanged; any range check belongs to the wrapped probe.
     */
    @Override
    public float getScaleAt(int index) {
        return probe.getScaleAt(index);
    }

    /**
     * setScaleAt takes a single value and forwards it as is, unlike getScaleAt, which takes an
     * index.
     */
    @Override
    public void setScaleAt(int scale) {
        probe.setScaleAt(scale);;
    }

    @Override
    public int getPulseCount() {
        return probe.getPulseCount();
    }

    @Override
    public void setPulseCount(int count) {
        probe.setPulseCount(count);
    }

    @Override
    public int getFocusDepth() {
        return probe.getFocusDepth();
    }

    @Override
    public int getFocusIndex() {
        return probe.getFocusIndex();
    }

    @Override
    public void setFocusIndex(int focusIndex) {
        probe.setFocusIndex(focusIndex);;
    }

    @Override
    public boolean isDynamicFocus() {
        return probe.isDynamicFocus();
    }

    /**
     * bufferType is handed on unchanged to select the limit in the wrapped probe.
     */
    @Override
    public int getLimitAt(int bufferType) {
        return probe.getLimitAt(bufferType);
    }

    @Override
    public void setLimitAt(int limit) {
        probe.setLimitAt(limit);
    }

    @Override
    public int getRowCount() {
        return probe.getRowCount();
    }

    @Override
    public void setRowCount(int rowCount) {
        probe.setRowCount(rowCount);;
    }

    @Override
    public float getThreshold(int index) {
        return probe.getThreshold(index);
    }

    @Override
    public int getDivisor(int index) {
        return probe.getDivisor(index);
    }

    @Override
    public void setDivisor(int index) {
        probe.setDivisor(index);;
    }

    @Override
    public float getOffset() {
        return probe.getOffset();
    }

	/**
	 * Sample counts, line bounds and steps are all read live from the wrapped probe, so they
	 * follow any change made directly on it.
	 */
	@Override
    public int getSampleCount() {
        return probe.getSampleCount();
    }

    @Override
    public void setSampleCount(int sampleCount) {
        probe.setSampleCount(sampleCount);
    }

	@Override
    public int getStartLine() {
        return probe.getStartLine();
    }

	@Override
    public int getEndLine() {
        return probe.getEndLine();
    }

	@Override
    public float getGainValue() {
        return probe.getGainValue();
    }

	@Override
    public int getLastLine() {
        return probe.getLastLine();
    }

	@Override
    public int getLineStep() {
        return probe.getLineStep();
    }

	@Override
	public float getValueAt(int index, int subIndex) {
		return probe.getValueAt(index, subIndex);
	}
	
	@Override
	public float getFloatAt(int index) {
		return probe.getFloatAt(index);
	}

	/**
	 * Stores the mode and the enable flag locally only; neither value is passed to the wrapped
	 * probe by this method.
	 */
	public void setModeAndEnabled(int mode, boolean enable) {
		this.mode = mode;
		this.enabled = enable;
	}

	@Override
	public float getRatio() {
		return probe.getRatio();
	}

	@Override
	public int getBin(int index) {
		return probe.getBin(index);
	}

	@Override
	public int getRangeMax() {
		return probe.getRangeMax();
	}

	@Override
	public int getRangeIndex(int rangeIndex) {
		return probe.getRangeIndex(rangeIndex);
	}

	@Override
	public int getRangeMin() {
		return probe.getRangeMin();
	}

	@Override
	public int getWidthAt(int index) {
		return probe.getWidthAt(index);
	}

	@Override
	public int getWidth() {
		return probe.getWidth();
	}
	
	@Override
	public BufferFlip getFlip() {
		return probe.getFlip();
	}

	@Override
	public boolean isPhased() {
		return probe.isPhased();
	}

	@Override
	public void setPhase(int i) {
		probe.setPhase(i);
	}

	@Override
	public void setSpan(int span) {
		probe.setSpan(span);
	}

	/**
	 * Power, span and phase settings go to the wrapped probe with no checks here.
	 */
	@Override
	public void setPowered(boolean powered) {
		probe.setPowered(powered);
	}

	@Override
	public int getPower() {
		return probe.getPower();
	}
	
	@Override
	public int getOffsetX() {
		return probe.getOffsetX();
	}

	@Override
	public int getOffsetY() {
		return probe.getOffsetY();
	}

	@Override
	public int getCount() {
		return probe.getCount();
	}

	@Override
	public int getHeight() {
		return probe.getHeight();
	}

	@Override
	public int getMaxDepth() {
		return probe.getMaxDepth();
	}

	@Override
	public int getMinDepth() {
		return probe.getMinDepth();
	}

	@Override
	public int getStride() {
		return probe.getStride();
	}

	@Override
	public int getBlock() {
		return probe.getBlock();
	}

	/**
	 * Reports the wrapped probe's index, not the mode field stored by setModeAndEnabled.
	 */
	@Override
	public int getModeIndex() {
		return probe.getModeIndex();
	}

	@Override
	public int getAngle() {
		return probe.getAngle();
	}

	/**
	 * Status, beam former and buffer are whatever the wrapped probe returns; this class adds no
	 * null handling.
	 */
	@Override
	public ProbeStatus getStatus() {
		return probe.getStatus();
	}

	@Override
	public int getFrameSize() {
		return probe.getFrameSize();
	}

	@Override
	public BeamFormer getBeamFormer() {
		return probe.getBeamFormer();
	}

	@Override
	public int getSampleRate() {
		return probe.getSampleRate();
	}

	@Override
	public FrameBuffer getBuffer() {
		return probe.getBuffer();
	}

	@Override
	public int getChannelCount() {
		return probe.getChannelCount();
	}
	
	@Override
	public boolean isPolarity() {
		return probe.isPolarity();
	}

	@Override
	public int getTimeGain() {
		return probe.getTimeGain();
	}

	@Override
	public void setTimeGain(int value) {
		probe.setTimeGain(value);
	}

	@Override
	public int getGain() {
		return probe.getGain();
	}

	@Override
	public void setGain(int value) {
		probe.setGain(value);
	}

	@Override
	public int getDepth() {
		return probe.getDepth();
	}

	@Override
	public void setDepth(int value) {
		probe.setDepth(value);
	}

	@Override
	public int getFocus() {
		return probe.getFocus();
	}

	@Override
	public void setFocus(int value) {
		probe.setFocus(value);
	}

	@Override
	public int getZoom() {
		return probe.getZoom();
	}

	@Override
	public void setBlockSize(int sizeType) {
		probe.setBlockSize(sizeType);
	}

	/**
	 * Passes the raw sample byte through to the wrapped probe's quantize and returns its result.
	 */
	@Override
	public int quantize(byte sample) {
		return probe.quantize(sample);
	}

	@Override
	public void setLevel(int amp) {
		probe.setLevel(amp);
	};

}
