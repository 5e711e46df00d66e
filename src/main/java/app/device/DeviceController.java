/*
 * Builds the 512-byte control packet sent to the probe and turns the raw block stream it returns
 * into images for the controller. The frame reader calls buildPacket for each frame index and
 * onDataReceived with the bytes it read. buildPacket stores the steering or gain values it sent in
 * curLevel and curCode and shifts the older values into prevLevel and prevCode, and onDataReceived
 * uses those older values to choose how each frame is filtered. onStatusReceived keeps running and
 * paused in step with start and stop requests and reports the state to the controller, and a
 * connection listener stops the reader when the link drops.
 */
package app.device;

import app.connection.ConnectionManager;
import app.dsc.BModeData;
import app.dsc.ImageMetadata;
import app.dsc.WaterfallFrame;
import app.enhance.DetailEnhancer;
import java.util.Date;

public class DeviceController extends BaseDevice {
	

    /**
     * Length of every outgoing packet and also the size of one received block, so a frame is
     * blocks × 512 bytes.
     */
    final int packetSize = 512;
	protected boolean reversed;
	protected int offset;
	
	/**
	 * cantidad de bloques por frame
	 */
	protected int primaryBlocks = 128;
	/**
	 * Extra blocks that follow the primary ones in modes other than 0 and 1; buildPacket requests
	 * primary plus secondary there, and onDataReceived splits them back off.
	 */
	protected int secondaryBlocks = 32;
	/**
	 * Byte 19 value sent for the latest frame (curLevel) and for the one before it (prevLevel);
	 * onDataReceived uses prevLevel as the steering index for compounding.
	 */
	protected int prevLevel = 0;
	protected int curLevel = 0;
	/**
	 * Quantized gain codes sent in byte 20 on odd frames of the alternating mode; prevCode selects
	 * the arc depth used for focus filtering.
	 */
	private byte prevCode = 0;
	private byte curCode = 0;
	/**
	 * Set after an even frame in alternating mode; onDataReceived then feeds the frame to the
	 * focus filter and drops it.
	 */
	private boolean alternating = false;
	protected int slot = 0;
	protected UsbFrameReader engine = null;
	boolean running = false;
	protected int selectedIndex = 2;
	/**
	 * Gain level, kept within 30..105 by increaseLevel, decreaseLevel and setLevel.
	 */
	protected int level = 80;
	/**
	 * Smoothed gain curve filled by buildWaveform and copied into packet bytes 128..255.
	 */
	protected byte[] waveform = new byte[128];

	/**
	 * Set when the device asks to stop, so the next start status only clears it instead of
	 * restarting the stream.
	 */
	protected boolean paused = false;

	/*
	 * Controla el cambio de estados de conexión con el dispositivo... 
	 */
	protected ConnectionCallback listener;
	
    class ConnectionCallback implements ConnectionManager.ConnectionListener {

    	protected ConnectionCallback() {
    		
    	}
		
		@Override
	    public void onDisconnected() {
			// Stops the reader threads, then unregisters so no further connection events reach
			// this controller, then stops delivery.
			stopEngine();
			ConnectionManager.getInstance(null).removeListener(listener);
			setDelivering(false);
		}

		@Override
		public void onIdle() {
			
		}
    }
    
    public DeviceController() {
    	this.listener = new ConnectionCallback();
    	ConnectionManager manager = ConnectionManager.getInstance(null);
    	manager.addListener(this.listener);
    	// The reader is created here, but its threads are not started; startEngine starts them.
    	this.engine = new UsbFrameReader(this);
    }
	
	/**
	 * Returns 0 when the top bit of the gain byte is clear; otherwise it returns the index of the
	 * grid value nearest the low seven bits. Example: 0x8E gives 14, which is 2 away from both 12
	 * and 16; the strict comparison keeps the first match, so the result is 2.
	 */
	private byte quantizeLevel(byte targetValue) {
	    final int[] GRID = {0, 7, 12, 16, 20, 25, 30, 35};
	    final int GRID_SIZE = 8;
	    int target = (targetValue & 0xFF);
	    if ((targetValue & 0x80) == 0) {
	        return 0;
	    }
	    target &= 0x7F;
	    int bestIndex = 0;
	    int minDiff = target - GRID[0];
	    // solo se consideran los primeros seis valores de la grilla
	    for (int i = 1; i < GRID_SIZE-2; i++) {
	        int diff = target - GRID[i];
	        if (diff < 0) diff = -diff;
	        if (diff < minDiff) {
	            minDiff = diff;
	            bestIndex = i;
	        }
	    }
	    return (byte)(bestIndex & 0xFF);
	}
	
	/**
	 * Inicia o detiene el streaming de datos desde el dispositivo.
	 */
	@Override
	public void setRunning(boolean flag) {
		// The flag is stored before onStatusReceived(null) runs, so the controller is told the new
		// state.
		running = flag;
		if (null != engine)
			engine.setStreaming(flag);
		this.onStatusReceived(null);
	}

	@Override
	public boolean isRunning() {
		return running;
	}
	
	@Override
	public void startEngine() {
		// A new reader is built only when none exists or its frame thread is gone, so repeated
		// calls do not start a second set of threads.
		if (null == this.engine || null == this.engine.frameThread) {
			this.engine = new UsbFrameReader(this);
			this.engine.startThreads();
		}
	}
	
	@Override
    public void increaseLevel() {
		if (this.level < 105)
			this.level++;
		this.setLevel(this.level);
	}
	
	@Override
    public void decreaseLevel() {
		if (this.level > 30)
			this.level--;
		this.setLevel(this.level);
	}

	@Override
	public void stopEngine() {
		if (null != engine)
			engine.stopThreads();
	}	
	
	@Override
	public int getLevel() {
		return this.level;
	}
	
	@Override
    public void buildWaveform(int magnitude, int polarity) {
        // After the base class updates gainCurve, its eight points are expanded into the
        // 128-sample waveform that buildPacket sends.
        super.buildWaveform(magnitude, polarity);

        float[] full = new float[128];
        int pos = 0;

        // interpola linealmente 18 muestras entre cada par de puntos de la curva
        for (int i = 0; i < 7; i++) {
            // Seven segments of 18 samples fill 126 slots; each segment starts at its own point
            // and stops one step short of the next.
            float y0 = gainCurve.points[i];
            float m = (gainCurve.points[i+1] - y0) / 18.0F;  // pendiente
            for (int t = 0; t < 18; t++) {
                float y = y0 + m * t;
                if (y > 255f) y = 255f;
                else if (y < 0f) y = 0f;
                full[pos++] = y;
            }
        }
        // The last two slots, 126 and 127, take the final curve point directly.
        float finalVal = gainCurve.points[7];
        while (pos < 128) {
            full[pos++] = finalVal;
        }

        float[] temp = new float[128];

        // Two passes of a three-point moving average; temp holds the previous pass so each average
        // uses the neighbours from before that pass, and slots 0 and 127 keep their values.
        for (int pass = 0; pass < 2; pass++) {
            System.arraycopy(full, 0, temp, 0, 128);

            for (int i = 1; i < 127; i++) {  // usar bordes originales
                full[i] = (temp[i-1] + temp[i] + temp[i+1]) / 3f;
            }
        }

        // convertir a unsigned byte y copiar en waveform
        for (int i = 0; i < 128; i++) {
            // Values above 127 become negative bytes but keep their 0..255 bit pattern.
            waveform[i] = (byte)((int)full[i] & 0xFF);
        }
    }
	
	@Override
    public int getSelectedIndex() {
		return selectedIndex;
	}
	
	@Override
	public void setLevel(int level) {
		if (level >= 30 && level <= 105) {
			this.level = level;
		}
		/* aplicar el nuevo valor */
		config.setGain(level);
	}
	
	public void setReversed(boolean rev) {
		this.reversed = rev;
	}

	public void setPolarity(boolean rev, int off) {
		this.reversed = rev;
		this.offset = off;
	}
	
	@Override
    public void setSelectedIndex(int index) {
		// The index must address an entry in the thresholds table; out-of-range values are ignored
		// and the zoom does not change.
		if (index >= 0 && index <= (config.params.thresholds.length-1)) {
			this.selectedIndex = index;
			config.setZoom(index);
		}
	}
	
	public void setBlockSizes(int primary, int secondary) {
		// These sizes set how many bytes onDataReceived expects per frame and how many frames
		// buildPacket requests from the reader.
		this.primaryBlocks = primary;
		this.secondaryBlocks = secondary;
	}

	@Override
	public boolean isEngineReady() {
		if (null != this.engine) {
			return this.engine.isDeviceAvailable();
		}
		return false;
	}
	
	/**
	 * Invierte el estado de funcionamiento del dispositivo...
	 */
	@Override
	public void toggleRunning() {
		this.running = !this.running;
		this.engine.setStreaming(running);
		this.onStatusReceived(null);
	}

	@Override
	public void setDelivering(boolean flag) {
		super.setDelivering(flag);
	}

	@Override
	public byte[] buildPacket(int frameIndex) {
		int mode = getMode();
		int myOdd = 0;
		// Modes 0 and 1 carry primary blocks only; every other mode also asks for the secondary
		// blocks, for example 128 + 32 = 160.
		int temporal = (mode == 0 || mode == 1) ? primaryBlocks : primaryBlocks+secondaryBlocks;
		this.engine.setFrameCount(temporal);
		// The same variable is reused for the poll interval, which depends on the mode and the
		// alternate scale.
		temporal = ((DeviceConfig) config).getPollInterval(mode, isAltScale());
		DeviceController.this.engine.setPollInterval(temporal);
		
		byte[] packet = new byte[packetSize];
		// Header global
		packet[0] = (byte) 0x55;
		packet[1] = (byte) 0xAA;
		packet[2] = this.isRunning() ? (byte) 0x01 : (byte) 0x00;
		packet[3] = (byte) (this.getSelectedIndex() & 0xFF);
		
		// escala el nivel (30..105) al rango 0..127
		byte l = (byte) Math.max(Math.min(this.getLevel(), 105), 30);
		// Maps 30..105 linearly onto 0..127 with rounding; for example, level 80 gives 50/75 × 127
		// + 0.5 = 85.2, sent as 85.
		int p = (int) ((((l - 30.0f) / 75.0f) * (127.0f)) + 0.5f);
		p = Math.max(Math.min(p, 127), 0);
		
		packet[4] = (byte)(p & 0xFF);

		// configuracion
		packet[5] = 0x00;
		packet[6] = 0x00;
		packet[7] = 0x00;

		// paquetes de parametros...
		packet[8] = 0x55;
		packet[9] = (byte) 0xAA;
		
		packet[10] = scanSettings.getRangeSetting();
		packet[11] = 0x00;
		packet[12] = (byte)(scanSettings.getFlowRate() & 0xFF);
		packet[13] = scanSettings.getOffsetA();
		packet[14] = scanSettings.getOffsetB();
		packet[15] = scanSettings.getLevelSetting();		// Level
		packet[16] = scanSettings.getAngleA();
		packet[17] = scanSettings.getAngleB();
		packet[18] = scanSettings.getLengthSetting();
		
		// Byte 19 selects a per-frame transmit setting. It is 0 when spectral mode is disabled. In
		// mode 0 with the top gain bit set, it alternates between 0 and 7 and adds a gain code. It
		// cycles through three steering codes when offset B is non-zero, and is 0 otherwise.
		if ((mode == 7) && !((DeviceConfig) config).isSpectralEnabled()) {
			packet[19] = 0;
			this.prevLevel = 0;
		} else if (mode == 0 && ((scanSettings.getGainSetting() & 0x80) != 0)) {
	        // Even frames send 0 and mark the next received frame as alternating; odd frames send
	        // 7 and put the quantized gain code in byte 20.
	        int m = frameIndex % 2;
	        
	        this.prevLevel = this.curLevel;
	        
	        if (m == 0) {
	        	packet[19] = 0;
		        this.curLevel = 0;
		        alternating = true;
		        packet[20] = 0;
		        
	        } else {
	        	packet[19] = 7;
	        	this.curLevel = 7;
	        	alternating = false;
	        	byte g = scanSettings.getGainSetting();
	        	this.prevCode = this.curCode;
	        	this.curCode = quantizeLevel(g);
	        	packet[20] = this.curCode;
	        	
	        }
		} else {
			if (scanSettings.getOffsetB() != 0) {
				// Frame indices cycle through steering slots 0, 1 and 2, and curLevel keeps the
				// matching angle for compounding.
				int m = frameIndex % 3;
				packet[19] = getDeviceConfig().getSteerCode(m);
				packet[20] = 0;
				this.prevLevel = this.curLevel;
				this.curLevel = this.getSteering().getAngle(m);
			} else {
				packet[19] = 0;
				packet[20] = 0;
				this.prevLevel = 0;
			}
			this.alternating = false;
		}
		
		packet[21] = 0;
		packet[22] = 0;
		packet[23] = 0;
		
		// Bytes 60..63 repeat a mode class: 0 for modes 0 and 1, 2 for mode 7, and 1 for all
		// others.
		myOdd = (mode == 0 || mode == 1) ? 0 : 1;
		myOdd = (mode == 7) ? 2 : myOdd;
		
		packet[60] = (byte) myOdd;
		packet[61] = (byte) myOdd;
		packet[62] = (byte) myOdd;
		packet[63] = (byte) myOdd;
		
		// Config de PW		
		packet[32] = 0x55;
		packet[33] = (byte) 0xAA;
		
		int gate = pwSettings.getDepth() & 0xFF;
		int gain = pwSettings.getGain();
		
		// The gate is the depth less 4, floored at 0; for example, depth 10 gives 6 and depth 3
		// gives 0.
		if (gate - 4 > 0)
			gate -= 4;
		else
			gate = 0;
		
		// Gain is offset by 32 and capped at 255.
		gain += 32;
		
		if (gain >= 0xFF)
			gain = 255;
		
		packet[34] = (byte) gate;
		packet[35] = (byte) gain;
		packet[36] = pwSettings.getScale();
		packet[37] = pwSettings.getBaseline();
		packet[38] = pwSettings.getFilter();
		packet[39] = (byte) (pwSettings.getPower()+30);
		
		// When reversed, the markers are mirrored about offset − 1 and swapped. For example,
		// offset 128 gives 127, so a right marker of 100 becomes a left marker of 27.
		if (this.reversed) {
			byte co = (byte) (this.offset & 0xFF);
			co = (byte) ((co & 0xFF) - 1);
			byte a = (byte) (co - (pwSettings.getMarkerRight() & 0xFF));
			byte b = (byte) (co - (pwSettings.getMarkerLeft() & 0xFF));
			packet[40] = (byte) (a & 0xFF);
			packet[41] = (byte) (b & 0xFF);
		} else {
			packet[40] = pwSettings.getMarkerLeft();
			packet[41] = pwSettings.getMarkerRight();
		}
		
		packet[42] = pwSettings.getSampleVolume();
		packet[43] = pwSettings.getAngle();
		
		// Config de CW
		packet[64] = 0x55;
		packet[65] = (byte) 0xAA;
		
		// Uses the same mirroring as the PW markers, done in byte arithmetic on the packet slot.
		if (this.reversed) {
			packet[66] = (byte) ((byte) this.offset & 0xFF);
			packet[66] = (byte) (packet[66] - ((byte) 1));
			packet[66] -= cwSettings.getMarker();
		} else {
			packet[66] = cwSettings.getMarker();
		}
		
		packet[67] = cwSettings.getScale();
		packet[68] = cwSettings.getBaseline();
		packet[69] = cwSettings.getFilter();
		packet[70] = cwSettings.getGain();
		packet[71] = cwSettings.getWallFilter();
		packet[72] = (byte) (cwSettings.getPower()+30);
		packet[73] = cwSettings.getAngle();
		
		for (int i = 0; i < 128; i++)
			packet[128+i] = (byte) (this.waveform[i] & 0xFF);
		
		return packet;
	}
	
	@Override
	public void onDataReceived(byte[] rawData) {
		// Frames are ignored while stopped or when shorter than the primary section, for example
		// 128 × 512 = 65536 bytes.
		if (!this.running || ((this.primaryBlocks*packetSize) > rawData.length))
			return;
		
		int offs = 0;
		int psize = primaryBlocks*packetSize;
		byte[] primaryData = new byte[psize];
		System.arraycopy(rawData, offs, primaryData, offs, psize);
		offs += psize;
		byte[] secondaryData = null;
		psize = secondaryBlocks*packetSize;
		
		// Any bytes past the primary part are read as a full secondary section of secondaryBlocks
		// × 512 bytes.
		if (rawData.length > offs) {
			secondaryData = new byte[psize];
			System.arraycopy(rawData, offs, secondaryData, 0, psize);
		}
		
		BufferFlip flip = this.bufferFlip;
		
		// The flip runs before filtering, so every later step sees the rows in the reordered
		// layout.
		if (flip != null) {
			primaryData = flip.reverseRowOrder(primaryData);
		}
		
		BModeData bmode = new BModeData();
		bmode.rawData = primaryData;

        int mode = getMode();
        boolean allowed = true;
        int focusLate = 0;
		
        // In mode 7, focus filtering runs only when spectral processing is enabled.
        if (mode == 7) {
        	allowed = ((DeviceConfig) config).isSpectralEnabled();
        }
        bmode.compoundEnabled = false;
        
		if (allowed && (this.focusFilter != null)) {
			byte[] filtered = null;
			
			// The arc depth comes from prevCode, the gain code sent one packet earlier; filtered
			// stays null, so this frame only feeds the filter and is not delivered.
			if (this.alternating) {
				byte x = prevCode;
				float arcDepth = this.getProbe().getArcDepth(x);
				this.focusFilter.filterFrame(primaryData, (int) arcDepth, this.selectedIndex);
			} else {
				int offB = this.scanSettings.getOffsetB();
				// With steering active, the frame is pushed into directional compounding using the
				// steering value from the previous packet.
				if (offB != 0) {
					int x = prevLevel;
					int sampNum = getSelectedIndex();
					primaryData = this.focusFilter.pushDirectional(primaryData, x, sampNum);
					bmode.compoundIndex = x;
					bmode.compoundEnabled = true;
				}
				filtered = primaryData;
			}
			
			// en modo alternado el frame se descarta
			if (filtered == null) {
				return;
			}
			primaryData = filtered;
		}
		
		ImageMetadata image = null;

		// Modes 5, 6 and 7 need secondary data and build M-mode, anatomical or spectral images.
		// Any other mode outside 0 and 1 is dropped, and modes 0 and 1 are dropped if secondary
		// data arrives.
		if (mode != 0 && mode != 1) {
			if (secondaryData == null)
				// no hay bloques suficientes todavia
				return;
			if (5 == getMode()) {
				image = this.buildMModeImage(secondaryData, primaryData);
			} else if (6 == getMode()) {
				image = this.buildAnatomicalImage(secondaryData, primaryData);
			} else if (7 == getMode()) {
				image = this.buildSpectralImage(secondaryData);
			} else {
				return;
			}
		} else if (secondaryData != null) {
			// no se esperan bloques secundarios en este modo
			return;
		} else {
			image = new ImageMetadata();
			int myDepth = getFocusFlags();
			// Focus depth is reported only when the focus flags have the top bit set and the
			// filter uses dynamic focus.
			if ((myDepth & 0x80) != 0 && focusFilter != null && this.focusFilter.isDynamicFocus()) {
				focusLate = focusFilter.getLastDepth();
			}
		}
		
		// Metadata comes from the linked profile when there is one, otherwise from this
		// configuration.
		ScanConfig targetDevice = ((Device3) config).getLinkedProfile();
		
		if (targetDevice == null)
			targetDevice = config;

		image.createdAt = new Date();
		image.title = targetDevice.model;
		image.author = targetDevice.label;
		image.description = config.getModel();
		
		bmode.live = true;
		bmode.focusDepth = focusLate;
		bmode.pulseCount = config.getPulseCount();
		bmode.lineCount = config.getLineCount();
		bmode.scaleFactor = config.params.scaleFactor;
		bmode.depthScale = config.params.depthScale;
		bmode.lookupTable = config.params.lookupTable;
		bmode.gain = this.getLevel();
		bmode.range = config.params.limits[this.getSelectedIndex()];
		bmode.endDepth = config.params.thresholds[this.getSelectedIndex()];
		bmode.scale = config.getScaleFor(this.getSelectedIndex());
		bmode.displayMode = getDisplayMode();
		bmode.altScale = isAltScale();
		bmode.scaleLevel = getProbe().colorScale.levels[getScaleIndex()];
		bmode.detailLevel = getDetailLevel();
		bmode.scaleLimit = isAltScale() ? getProbe().colorScale.altLevel : getProbe().colorScale.baseLevel;
		
		// Enhancement and delivery happen only when the profile's pulse and line counts multiply
		// to the frame length, for example 128 × 512 = 65536; otherwise the frame is dropped
		// without notice.
		if (targetDevice.params.pulseCount > 0 && targetDevice.params.lineCount > 0 && (targetDevice.params.pulseCount * targetDevice.params.lineCount == primaryData.length)) {
			DetailEnhancer enhancer = DetailEnhancer.getInstance();
			enhancer.setLevel(bmode.detailLevel);
			enhancer.setMode(getDetailMode());
			
			bmode.auxData = enhancer.enhance(primaryData, targetDevice.params.pulseCount, targetDevice.params.lineCount);
			
			image.tags.put("b_data", bmode);
			// State 1 wraps the image in a waterfall frame at the current speed; results are sent
			// only while running and when a controller is set.
			if (this.state == 1) {
				WaterfallFrame waterfall = WaterfallFrame.fromFrame(image, this.getWaterfallSpeed());
				if (waterfall != null && controller != null && this.running) {
					controller.notifyResult(waterfall);
				}
			} else {
				if (controller != null && this.running) {
					controller.notifyResult(image);
				}
			}
		}
	}

	@Override
    public void onStatusReceived(byte[] data) {
		byte st = 0;
		if (data != null) {
			// A status byte is read only from packets starting with 0x5A 0xA5; anything else
			// leaves st at 0 and changes nothing.
			if (data[0] == (byte)0x5A && data[1] == (byte) 0xA5) {
				st = data[2];
			}
			// Start (0x01) clears a pending pause and leaves streaming off, or otherwise starts
			// streaming; stop (0x02) records the pause and stops streaming.
			if (st == (byte) 0x01 && !running) {
				// start...
				if (paused) {
					this.paused = false;
				} else {
					// inicia el streaming...
					this.setRunning(true);
				}
			} else if (st == (byte) 0x02 && running) {
				// stop...
				// detiene el streaming...
				this.paused = true;
				this.setRunning(false);
			}
		}
		
		// notificar al manager
		if (DeviceController.this.controller != null) {
			DeviceController.this.controller.notifyToggle(this.running);
		}
    }
	
	public DeviceConfig getDeviceConfig() {
		return ((DeviceConfig)this.config);
	}
}
