/*
 * Status pipeline for a delegating dual probe that can put a phased active device into PA mode.
 * setPaEnabled, called directly or through the enablePA JSON key, stores the mode and passes it to
 * the device. buildStatusPacket writes the mode into outgoing status packets. Each frame getter
 * sets its builder's orientation from the active device before building.
 */
package app.device;

import org.json.JSONException;
import org.json.JSONObject;

public class PaProbe extends ProbeStreamSession {
	private boolean paMode;
	
	private boolean isDualSource() {
		return ((DelegatingDevice)config).activeDevice.isFlipped();
	}
	
	/**
	 * Does nothing unless the active device is phased; otherwise it stores the flag, passes it to
	 * the device and then re-applies the current mode.
	 */
	public void setPaEnabled(boolean enabled) {
		ScanConfig current = ((DelegatingDevice)config).activeDevice;
		if(current.isPhased()) {
			paMode = enabled;
			((ProbeDeviceImpl)current).setPaMode(enabled);
			applyMode(mode);
		}
	}
	
	@Override
	public byte[] buildStatusPacket(int param) {
		ScanConfig current = ((DelegatingDevice)config).activeDevice;
		byte[] resp = super.buildStatusPacket(param);
		if(!current.isPhased()) return resp;
		if(resp != null) {
			// override status
			if(usesLongPacket()) {
				resp[20] = (byte)1;
				if(paMode) {
					resp[21] = (byte)1;
				} else {
					resp[21] = 0;
				}
				
				// cal checksum
				resp[5] = 0; // chk
				// Byte 5 is cleared first so the old checksum is left out; storing the negated
				// wrapped sum makes all 24 bytes total 0 mod 256.
				byte chk = 0;
				for (int i=0; i<24; i++) {
					chk += resp[i];
				}
				resp[5] = (byte)(0 - chk);
			}
			else { // short packet: PA flag in the state byte
				if(paMode) {
					resp[2] |= 0x40;
				} else {
					resp[2] &= (~0x40);
				}
			}
		}
		return resp;
	}
	
	@Override
	public byte[] getFrameA(int dataLen) {
		if(isDualSource()) {
			int n = ((DelegatingDevice)config).activeDevice.getPulseCount();
			builderA.setOrientation(true, n);
		} else {
			builderA.setOrientation(false, 0);
		}
		return super.getFrameA(dataLen);
	}
	
	@Override
	public byte[] getFrameB(int dataLen) {
		if(isDualSource()) {
			int n = ((DelegatingDevice)config).activeDevice.getPulseCount();
			builderB.setOrientation(true, n);
		} else {
			builderB.setOrientation(false, 0);
		}
		return super.getFrameB(dataLen);
	}
	
	@Override
	public void applyJson(JSONObject json) {
		if(json == null) return;
		try {
			if(!json.isNull("enablePA")) {
				// Zero disables and any other integer enables; a value that isn't numeric throws,
				// the stack trace is printed and super.applyJson still runs.
				if(json.getInt("enablePA") == 0) {
					setPaEnabled(false);
				} else {
					setPaEnabled(true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.applyJson(json);
	}
}
