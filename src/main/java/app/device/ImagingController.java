package app.device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Switches a connected device between mode 0 and mode 1, with a separate PA flag, and rebuilds the
 * scan state after each switch.
 */
public class ImagingController extends DeviceController {

	protected int mode = 0;
	protected boolean paEnabled = false;

	private AutoModeTimer pollTimer;

	public ImagingController() {
	}

	/**
	 * Returns early when the value is unchanged, so repeating a call never rebuilds the scan. The
	 * clamp runs after the comparison, so an out-of-range value such as 5 still rebuilds when mode
	 * is already 1.
	 */
	public void setMode(int newMode) {
		if (mode == newMode)
			return;

		mode = newMode;

		// Any value below 0 becomes 0 and any value above 1 becomes 1.
		if (mode < 0)
			mode = 0;
		else if (mode > 1)
			mode = 1;

		int code;

		// Engine code: a LinearProbe sends 1 for mode 0 and any other probe sends 2; mode 1 sends
		// 3 for every probe.
		// LinearProbe: the model class is missing from the sources (README), so its branch is left out
		// if (probe instanceof LinearProbe)
		// 	code = mode == 0 ? 1 : 3;
		// else
			code = mode == 0 ? 2 : 3;

		engine.setPendingByte((byte) code);

		// The probe delegate must hold the new mode before the mode index, block sizes and scan
		// below are read from it.
		getProbe().setModeAndEnabled(mode, paEnabled);
		engine.setFrameCount(getProbe().getModeIndex());
		setBlockSizes(getProbe().getModeIndex(), 32);

		// The fields below are copied from the new scan and the probe, so they replace the ones
		// that belonged to the previous mode.
		DeviceController scan = (DeviceController) getProbe().createScan();

		scan.setDirty(true);

		status = getProbe().getStatus();
		focusFilter = getProbe().getBeamFormer();
		setReversed(getProbe().probe.isEnabled());
		bufferFlip = getProbe().getFlip();
		buffer = getProbe().getBuffer();

		setPolarity(getProbe().isPolarity(), getProbe().getModeIndex());

		setFrameCount(getProbe().getFrameCount());

		scanSettings = scan.scanSettings;
		pwSettings = scan.pwSettings;
		cwSettings = scan.cwSettings;

		scanSettings.setDirty(true);
		pwSettings.setDirty(true);
		cwSettings.setDirty(true);

		Device3 source = (Device3) config;

		// other device types keep their current setting
		boolean fanOn = true;

		switch (state) {
			case 5 :
			case 6 :
				fanOn = source.settings.harmonicEnabled;
				break;

			case 7 :
				fanOn = source.settings.secondaryHarmonicEnabled;
				break;
		}

		// Harmonic is only switched off here, never switched on.
		if (!fanOn)
			scan.setHarmonic(false);

		if (controller != null)
			controller.notifyModeChanged(mode);
	}

	public void setPaEnabled(boolean paEnable) {
		// A call with the current state is honoured only while pendingToggles is above zero, and
		// each such call uses one up. Because the counter starts at 1, the first repeated call
		// still rebuilds.
		boolean force = (paEnable == paEnabled);

		// a repeated call with the current state is only honoured while toggles remain
		if (force) {
			if (pendingToggles <= 0) {
				return;
			} else {
				pendingToggles--;
			}
		}

		paEnabled = paEnable;

		// PA changes rebuild with the mode this controller currently holds.
		getProbe().setModeAndEnabled(mode, paEnabled);
		engine.setFrameCount(getProbe().getModeIndex());
		setBlockSizes(getProbe().getModeIndex(), 32);

		DeviceController scan;
		status = getProbe().getStatus();
		focusFilter = getProbe().getBeamFormer();
		setReversed(getProbe().probe.isEnabled());
		bufferFlip = getProbe().getFlip();
		buffer = getProbe().getBuffer();
		setPolarity(getProbe().isPolarity(), getProbe().getModeIndex());

		setFrameCount(getProbe().getFrameCount());

		scan = (DeviceController) getProbe().createScan();
		scan.setDirty(true);

		scanSettings = scan.scanSettings;
		pwSettings = scan.pwSettings;
		cwSettings = scan.cwSettings;

		scanSettings.setDirty(true);
		pwSettings.setDirty(true);
		cwSettings.setDirty(true);

		Device3 source = (Device3) config;

		// other device types keep their current setting
		boolean fanOn = true;

		switch (state) {
			case 5 :
			case 6 :
				fanOn = source.settings.harmonicEnabled;
				break;

			case 7 :
				fanOn = source.settings.secondaryHarmonicEnabled;
				break;
		}

		if (!fanOn)
			scan.setHarmonic(false);
	}

	protected ProbeDelegate getProbe() {
		return (ProbeDelegate) config;
	}

	@Override
	public void startEngine() {
		super.startEngine();

		// A ThyroidProbe always starts in mode 0. If mode is already 0, setMode returns at once
		// and nothing is rebuilt.
		// ThyroidProbe: the model class is missing from the sources (README), so its branch is left out
		// if (probe instanceof ThyroidProbe)
		// 	setMode(0);
	};

	@Override
	public void applyConfig(JSONObject jsonObject) {

		if (jsonObject == null)
			return;

		try {

			// A value of 0 turns PA off and any other number turns it on. PA is applied before the
			// base config runs.
			if (!jsonObject.isNull("enablePA")) {
				int enablePA = jsonObject.getInt("enablePA");
				if (enablePA == 0) {
					setPaEnabled(false);
				} else {
					setPaEnabled(true);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.applyConfig(jsonObject);
	}

	@Override
	public byte[] buildPacket(int pulse) {
		byte[] packet = super.buildPacket(pulse);

		if (packet != null) {
			// Byte 5 is overwritten only when PA is on in mode 0: 5 for a LinearProbe, 3 for other
			// probes.
			if (mode == 0 && paEnabled) {
				// LinearProbe: the model class is missing from the sources (README)
				// if (probe instanceof LinearProbe)
				// 	packet[5] = 5;
				// else
					packet[5] = 3;
			}
		}

		return packet;
	}

	@Override
	public void onStatusReceived(byte[] buff) {
		byte start = 0;

		if (buff != null) {
			// Start stays 0 unless the buffer begins with 0x5A 0xA5, and a start of 0 changes
			// nothing below.
			if (buff[0] == 0x5A && buff[1] == (byte) 0xA5) {
				start = buff[2];
			}

			// Start 1 while stopped either clears a pause or starts running; start 2 while running
			// pauses.
			if (start == 1 && !running) {
				if (paused) {
					paused = false;
				} else {
					setRunning(true);
				}
			} else if (start == 2 && running) {
				paused = true;
				setRunning(false);
			}

			// Status 2 arms the auto-mode timer and status 1 cancels it, so the mode flips only if
			// no status 1 arrives within a second.
			if (start == 2) {
				if (pollTimer == null) {
					pollTimer = new AutoModeTimer();
					pollTimer.setStartTime(System.currentTimeMillis());
					pollTimer.start();
				}
			} else if (start == 1) {
				if (pollTimer != null) {
					pollTimer.setStopped(true);
					pollTimer = null;
				}
			}
		}
		if (controller != null)
			controller.notifyToggle(running);
	}

	int pendingToggles = 1;

	// switches the mode once a status 2 has been held for over a second
	private class AutoModeTimer extends Thread {

		private long startTime;
		private boolean stopped = false;

		public void setStopped(boolean stop) {
			this.stopped = stop;
		}

		public void setStartTime(long time) {
			startTime = time;
		}

		@Override
		public void run() {
			super.run();
			while (!stopped) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A start time of 0 means it was never set, so the first poll sets it.
				if (startTime == 0L) {
					startTime = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - startTime > 1000L) {
						if (mode == 0) {
							setMode(1);
						} else {
							setMode(0);
						}
						stopped = true;
					}

				}
			}

		}
	}

}
