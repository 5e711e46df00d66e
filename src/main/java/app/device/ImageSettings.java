/*
 * Tracks imaging state decoded from status packets and builds 4-byte control frames for staged
 * changes. open, close, setRate and startHold stage a command, gain bits and a hold flag, then
 * raise sendPending. nextFrame emits them, clears the command after one frame, and counts down any
 * hold before it stops sending. onStatusReceived refreshes enabled, rate, gain, harmonic and dr
 * level, and tells the manager what changed. A harmonic or dr request equal to the last sent value
 * is split into two sends, and the second one is made in applyPending.
 */
package app.device;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSettings extends FrameReceiver {

	protected int rate;
	protected int dr;
	protected int gain;
	protected boolean harmonic;
	protected boolean enabled;

	protected int drValue;
	protected boolean harmonicOn;

	protected int lastStatus;
	protected int pendingCommand;
	protected int pendingDr;
	protected boolean pendingHarmonic;
	protected boolean harmonicDirty;
	protected boolean drDirty;
	protected int pendingGain;

	protected boolean holdEnabled;
	protected boolean sendPending;
	protected int holdCount;

	/**
	 * Deferred harmonic and dr values are replayed only when the parent returns a frame; a null
	 * frame leaves them queued.
	 */
	@Override
	protected byte[] applyPending(int param1) {
		byte[] frame = super.applyPending(param1);
		if (frame != null) {
			if (harmonicDirty) {
				setHarmonic(pendingHarmonic);
				harmonicDirty = false;
			}
			if (drDirty) {
				setDr(pendingDr);
				drDirty = false;
			}
		}
		return frame;
	}

	@Override
	public boolean isReady() {
		return enabled;
	}

	/**
	 * Blocked while disabled, or while a hold countdown runs with the hold flag cleared.
	 */
	@Override
	public boolean isOutputBlocked() {
		return (!enabled || (!holdEnabled && (holdCount > 0)));
	}

	/**
	 * After startHold sets holdCount to 8, sendPending stays true through eight decrementing
	 * frames. The ninth frame finds holdCount at 0, resets holdEnabled to enabled and ends
	 * sending. The command byte is cleared after the first frame, so later frames carry 0.
	 */
	@Override
	public byte[] nextFrame(int param1) {
		if (!sendPending)
			return null;
		if (this.holdCount <= 0)
			sendPending = false;
		byte[] buff = new byte[] { 'Z', (byte) 0xA5, 0x00, 0x00 };
		if (this.holdCount > 0) {
			this.holdCount--;
		} else {
			holdEnabled = enabled;
		}
		// Byte 2 packs the hold flag in bit 7 and the gain in bits 0-1; for example, hold on with
		// gain 2 gives 0x82.
		if (holdEnabled)
			buff[2] |= 0x80;
		buff[2] |= (pendingGain & 0x03) & 0xFF;
		buff[3] |= (pendingCommand & 0x7F) & 0xFF;
		if (pendingCommand != 0)
			pendingCommand = 0;
		return buff;
	}

	@Override
	public void onStatusReceived(byte[] data) {
		boolean previouslyEnabled = enabled;
		int previousStatusCode = lastStatus;

		if (data.length >= 12) {
			boolean foundHeader = false;
			// Searches backwards from length minus 12 for the last 0xAB 0xBA pair that leaves at
			// least 12 bytes, then drops everything before it. With no header found, every field
			// keeps its old value and no notification fires.
			for (int i = data.length - 12, len = data.length; i >= 0; i--) {
				if (data[i] == (byte) 0xAB && (data[i + 1] == (byte) 0xBA)) {
					byte[] trimmed = new byte[len - i];
					for (int j = 0; j < trimmed.length; j++) {
						trimmed[j] = data[i + j];
					}
					data = trimmed;
					foundHeader = true;
					break;
				}
			}

			if (foundHeader) {
				enabled = ((data[2] & 0x80) != 0) ? true : false;
				// Maps the 6-bit field linearly onto 30..105 with rounding; for example, 21 gives
				// 21/63*75+30.5 = 55.5, truncated to 55.
				rate = (int) (((((data[4] & 0x3F)) / 63.0) * 75) + 30 + 0.5);
				gain = ((data[5] & 0x03));
				harmonic = (data[6] != 0) ? true : false;
				drValue = ((data[7] & 0xFF));
				lastStatus = (data[3] & 0xFF);
			}
		}

		// Listeners hear only about changes, compared against the values held before this packet.
		if (previouslyEnabled != enabled) {
			onEnabledChanged(enabled);
			if (manager != null) {
				manager.notifyToggle(enabled);
			}
		}

		if (previousStatusCode != lastStatus) {
			if (manager != null) {
				manager.notifyCode(lastStatus);
			}
		}
	}

	/**
	 * The gain and hold snapshot is taken only when nothing is queued, so a gain already staged by
	 * setRate survives; close works the same way.
	 */
	@Override
	public void open() {
		pendingCommand = 0x5A;

		if (!sendPending) {
			holdEnabled = enabled;
			pendingGain = this.gain;
		}
		sendPending = true;
	}

	@Override
	public void close() {
		pendingCommand = 0x55;

		if (!sendPending) {
			holdEnabled = enabled;
			pendingGain = this.gain;
		}

		sendPending = true;
	}

	@Override
	public void reset() {
		startHold(!enabled);
	}

	/**
	 * Restarts the eight-frame countdown even if one is running; command 0 is staged only when
	 * nothing else is pending.
	 */
	@Override
	public void startHold(boolean hold) {
		holdEnabled = hold;
		holdCount = 8;
		if (!sendPending) {
			pendingCommand = 0x00;
			pendingGain = this.gain;
			sendPending = true;
		}
	}

	@Override
	public boolean isHarmonic() {
		return harmonic;
	}

	/**
	 * Values outside 0..3 are ignored; an accepted value replaces the gain bits sent in byte 2.
	 */
	@Override
	public void setRate(int rate) {
		if (rate >= 0 && rate <= 3) {
			pendingGain = rate;
			if (!sendPending) {
				holdEnabled = enabled;
				pendingCommand = 0x00;
			}
			sendPending = true;
		}
	}

	/**
	 * Requesting the value last sent makes this send the opposite first and queue the requested
	 * value for applyPending, so consecutive sends always differ.
	 */
	@Override
	public void setHarmonic(boolean harmonic) {
		if (harmonic != harmonicOn) {
			super.setHarmonic(harmonic);
			harmonicOn = harmonic;
		} else {
			// send the opposite value now and the requested one with the next frame
			harmonicDirty = true;
			pendingHarmonic = harmonic;
			super.setHarmonic(!harmonicOn);
			harmonicOn = !harmonicOn;
		}
	}

	@Override
	public int getWidth() {
		return gain;
	}

	@Override
	public int getMaxDepth() {
		return rate;
	}

	/**
	 * Rounds the reported value down to a multiple of ten; for example, 47 gives 40.
	 */
	@Override
	public int getDrLevel() {
		int dependentValue = (byte) (((drValue / 10) * 10) & 0xFF);
		return dependentValue;
	}

	/**
	 * Repeating the current value sends value+1 now and the requested value later; for example,
	 * with dr at 5, setDr(5) sends 6, then applyPending sends 5.
	 */
	@Override
	public void setDr(int dr) {
		if (dr != this.dr) {
			super.setDr(dr);
			this.dr = dr;
		} else {
			// send a different value now and the requested one with the next frame
			drDirty = true;
			pendingDr = dr;
			super.setDr(this.dr + 1);
			this.dr = this.dr + 1;
		}
	}

	@Override
	public void setGain(int gain) {
		
	}

	/**
	 * Keys are read as strings and parsed. A JSONException is printed and skips the remaining
	 * keys, while a non-numeric value throws NumberFormatException out of this method. The zoom
	 * key feeds setRate.
	 */
	@Override
	public void applyConfig(JSONObject preset) {
		try {
			int maxDepth = getMaxDepth();
			if (!preset.isNull("gain")) {
				int gain = Integer.parseInt(preset.getString("gain"));
				setGain(gain);
			}

			if (!preset.isNull("harmonic")) {
				int harmonic = Integer.parseInt(preset.getString("harmonic"));
				// Harmonic is changed only when the requested value differs from the last reported
				// state.
				if ((harmonic == 1 ? true : false) != isHarmonic()) {
					setHarmonic(harmonic == 1 ? true : false);
				}
			}

			if (!preset.isNull("dr")) {
				int dr = Integer.parseInt(preset.getString("dr"));
				setDr(dr);
			}

			if (!preset.isNull("enhance")) {
				int enhance = Integer.parseInt(preset.getString("enhance"));
				setEnhance(enhance);
			}

			if (!preset.isNull("focus")) {
				int focus = Integer.parseInt(preset.getString("focus"));
				setFocusLevel(focus);
			}

			if (!preset.isNull("zoom")) {
				int zoom = Integer.parseInt(preset.getString("zoom"));
				setRate(zoom);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
