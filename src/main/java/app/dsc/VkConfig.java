package app.dsc;

/**
 * Device the scan conversion runs on.
 */
class VkConfig {
	/**
	 * Defaults to 0, the first device.
	 */
	static int deviceIndex = 0;
}
