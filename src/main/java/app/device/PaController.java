/*
 * Adds a PA mode to the device controller. Switching it sets the session's PA mode and rebuilds
 * block sizes, processors and polarity from the session. It then takes the processors and settings
 * of a controller created by the session. JSON config toggles it through enablePA, and outgoing
 * packets flag it in byte 5.
 */
package app.device;

import org.json.JSONException;
import org.json.JSONObject;

public class PaController extends DeviceController {

	protected boolean paEnabled = false;
	/**
	 * Lets one call with an unchanged flag still reapply the configuration; after that, repeated
	 * values are ignored.
	 */
	int switchCount = 1;
	
	void adoptDeviceState() {
		DeviceSession s = ((DeviceSession) this.profile);
		// Processors and settings are shared by reference with the session's controller, and they
		// replace the ones setPaEnabled assigned from the session.
		DeviceController controller = (DeviceController) s.createSession();
		try {
			controller.setDelivering(true);
		} catch (Exception e) {
			
		}
		// copia el estado del controlador de la sesión
		this.frameProcessor = controller.frameProcessor;
		this.bufferFlip = controller.bufferFlip;
		this.focusFilter = controller.focusFilter;
		this.postProcessor = controller.postProcessor;
		this.setDetailMode(controller.getDetailMode());
		this.scanSettings = controller.scanSettings;
		this.pwSettings = controller.pwSettings;
		this.cwSettings = controller.cwSettings;
		
		this.scanSettings.setDirty(true);
		this.pwSettings.setDirty(true);
		this.cwSettings.setDirty(true);
		
		Device3 d3 = (Device3) this.profile;
		
		boolean pauseIt = false;
		
		// Modes 5 and 6 disable this controller without motion capability, and mode 7 does
		// so without spectral capability.
		if (this.scanMode == 5 || this.scanMode == 6) {
			pauseIt = !d3.capabilities.motionEnabled;
		} else if (this.scanMode == 7) {
			pauseIt = !d3.capabilities.spectralEnabled;
		}
		if (pauseIt)
			this.setEnabled(false);
	}
	
	public void setPaEnabled(boolean flag) {
		
		if (flag == this.paEnabled) {
			if (this.switchCount <= 0)
				return;
			this.switchCount--;
		}

		this.paEnabled = flag;
		
		// asegurarse de cambiar el modo del dispositivo...
		((DeviceSession) this.profile).setPaMode(flag);

		this.engine.setFrameCount(this.getDevice().getPulseCount());
		
		// Primary blocks follow the session pulse count, and the same count becomes the mirroring
		// offset used by buildPacket.
		this.setBlockSizes(this.getDevice().getPulseCount(), 32);
		this.postProcessor = this.getDevice().getPostProcessor();
		this.focusFilter = this.getDevice().getFocusFilter();
		this.bufferFlip = this.getDevice().getBufferFlip();
		this.frameProcessor = this.getDevice().getFrameProcessor();
		
		this.setPolarity (this.getDevice().isReversed(), this.getDevice().getPulseCount());
		
		this.setDetailMode(this.getDevice().getDefaultDetailMode());
		
		this.adoptDeviceState();
	}

	public void setPaFlag(boolean value) {
		this.paEnabled = value;
	}
	
	protected DeviceSession getDevice() {
		return ((DeviceSession) profile);
	}
	
	@Override
	public void applyJsonConfig(JSONObject config) {
		if (config == null)
			return;
		
		try { 
			if (!config.isNull("enablePA")) {
				// Any non-zero integer enables PA; a JSON error is printed and the base
				// configuration is still applied.
				boolean value = config.getInt("enablePA") == 0 ? false : true;
				this.setPaEnabled(value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.applyJsonConfig(config);
	}
	
	@Override
	public byte[] buildPacket(int frameIndex) {
		byte[] packet = super.buildPacket(frameIndex);
		
		if (packet == null)
			return null;

		// alterar el paquete para informar que PA se encuentra prendido...
		if (this.paEnabled)
			packet[5] = 0x03;

		return packet;
	}
}
