/*
 * Turns a descriptor's name into a concrete ProbeBase by matching the name's leading model prefix,
 * then copies over a non-empty alias. There are two separate prefix tables, createProbe and
 * createLegacyProbe. Several prefixes appear in both but give different classes, so the method the
 * caller picks decides the class. getInstance lazily creates one factory on its first call and
 * returns that same object afterwards. Names that match no prefix give ProbeBase.UNKNOWN.
 */
package app.probe;

class ProbeFactory {
	/**
	 * Stays null until the first getInstance call creates the factory.
	 */
	private static ProbeFactory instance = null;
	public static ProbeFactory getInstance() {
		if (instance == null) {
			instance = new ProbeFactory();
		}
		return instance;
	}
	
	/**
	 * Tests prefixes in order and keeps the first match. Every prefix ends in a space, so a name
	 * matches only its exact model token: "UX-8HS 01" starts with "UX-8HS " but not with "UX-8H ",
	 * because its sixth character is S rather than a space. desc and its name must be non-null,
	 * since getName().startsWith is called directly.
	 */
	public ProbeBase createProbe(
			ProbeDescriptor desc) {
		// Result when no prefix below matches.
		ProbeBase printer = ProbeBase.UNKNOWN;
		if (desc.getName().startsWith("AS200 ")) {
			printer = new As200Printer(desc.getName());
		} else if (desc.getName().startsWith("EX-32 ")) {
			printer = new Ex32Printer(desc.getName());
		} else if (desc.getName().startsWith("SX-1CTS ")) {
			printer = new WifiProbeDevice7(desc.getName());
		} else if (desc.getName().startsWith("SL-6C ")) {
			printer = new Sl6cPrinter(desc.getName());
		} else if (desc.getName().startsWith("SS-6C ")) {
			printer = new WifiProbe3(desc.getName());
		} else if (desc.getName().startsWith("SL-7C ")) {
			printer = new Sl7cPrinter(desc.getName());
		} else if (desc.getName().startsWith("SX-6C ")) {
			printer = new Sx6cPrinter(desc.getName());
		} else if (desc.getName().startsWith("SH-1C ")) {
			printer = new WhpProbe(desc.getName());
		} else if (desc.getName().startsWith("SS-6H ")) {
			printer = new WifiProbeDevice6(desc.getName());
		} else if (desc.getName().startsWith("SH-2C ")) {
			printer = new WifiProbeSession(desc.getName());
		} else if (desc.getName().startsWith("SX-6CT ")) {
			printer = new WifiProbeDevice8(desc.getName());
		} else if (desc.getName().startsWith("WB-2 ")) {
			printer = new Wb2Printer(desc.getName());
		} else if (desc.getName().startsWith("SS-6CT ")) {
			printer = new Ss6ctPrinter(desc.getName());
		} else if (desc.getName().startsWith("SL-6P ")) {
			printer = new WifiProbe2(desc.getName());
		} else if (desc.getName().startsWith("SL-5P ")) {
			printer = new WifiProbe(desc.getName());
		} else if (desc.getName().startsWith("SL-6H ")) {
			printer = new SlWifiDevice(desc.getName());
		} else if (desc.getName().startsWith("SL-7H ")) {
			printer = new Sl7hPrinter(desc.getName());
		} else if (desc.getName().startsWith("DW-C1S ")) {
			printer = new DwpWifiDevice(desc.getName());
		} else if (desc.getName().startsWith("DW-L1S ")) {
			printer = new Dwl1sPrinter(desc.getName());
		} else if (desc.getName().startsWith("DW-L2S ")) {
			printer = new Dwl2sPrinter(desc.getName());
		} else if (desc.getName().startsWith("SL-5HS ")) {
			printer = new SlModuleConfig(desc.getName());
		} else if (desc.getName().startsWith("E8200 ")) {
			printer = new WifiModelPrinter(desc.getName());
		} else if (desc.getName().startsWith("E8500 ")) {
			printer = new WifiProbeDevice5(desc.getName());
		} else if (desc.getName().startsWith("XR-1C ")) {
			printer = new Xr1cPrinter(desc.getName());
		} else if (desc.getName().startsWith("XR-2C ")) {
			printer = new XrDevice(desc.getName());
		} else if (desc.getName().startsWith("SH-2P ")) {
			printer = new WifiProbeDevice9(desc.getName());
		} else if (desc.getName().startsWith("UL-1H ")) {
			printer = new Ul1hWifiProbe(desc.getName());
		} else if (desc.getName().startsWith("UL-1HS ")) {
				printer = new WifiProbe4(desc.getName());
		} else if (desc.getName().startsWith("SC-1C ")) {
			printer = new ProbeDevice2(desc.getName());
		} else if (desc.getName().startsWith("UX-8H ")) {
			printer = new WifiCamera(desc.getName());
		} else if (desc.getName().startsWith("XR-8C ")) {
			printer = new WifiProbeDevice4(desc.getName());

		} else if (desc.getName().startsWith("SH-3C ")) {
			printer = new WifiDevice(desc.getName());
		} else if (desc.getName().startsWith("SH-4C ")) {
			printer = new WifiProbeDevice10(desc.getName());
		} else if (desc.getName().startsWith("SL-3H ")) {
			printer = new WifiProbeDevice(desc.getName());
		} else if (desc.getName().startsWith("UX-8HS ")) {
			printer = new WifiProbeDevice3(desc.getName());
		} else if (desc.getName().startsWith("UX-8L ")) {
			printer = new ProbeDevice(desc.getName());
		} else if (desc.getName().startsWith("UX-2H ")) {
			printer = new Ux2hProbe(desc.getName());
		} else if (desc.getName().startsWith("UX-2L ")) {
			printer = new WifiProbeDevice2(desc.getName());
		} else if (desc.getName().startsWith("SH-2S ")) {
			printer = new Sh2sWifiProbe(desc.getName());
		}

		// An alias is copied only when it is present and non-empty; a null or "" alias leaves the
		// created object's own alias unchanged.
		if(desc.getAlias() != null && desc.getAlias().length() > 0) {
			printer.alias = desc.getAlias();
		}

		return printer;
	}
	
	/**
	 * Uses the same prefix matching as createProbe over a different table. For example, "SL-7C "
	 * gives Sl7cPrinter in createProbe but UsbModelPrinter here, and "SL-5P " is recognised only
	 * by createProbe, so it yields UNKNOWN here.
	 */
	public ProbeBase createLegacyProbe(ProbeDescriptor desc) {
		ProbeBase printer = ProbeBase.UNKNOWN;
		if (desc.getName().startsWith("UL-1E ")) {
			printer = new UsbProbeDevice(desc.getName());
		} else if (desc.getName().startsWith("UW-1C ")) {
			printer = new Uw1cPrinter(desc.getName());
		} else if (desc.getName().startsWith("SL-7C ")) {
			printer = new UsbModelPrinter(desc.getName());
		} else if(desc.getName().startsWith("SS-6H ")) {
			printer = new WapProbe(desc.getName());
		} else if(desc.getName().startsWith("SH-1C ")) {
			printer = new WhpProbeModel(desc.getName());
		} else if(desc.getName().startsWith("SH-2C ")) {
			printer = new WhpDevice(desc.getName());
		} else if(desc.getName().startsWith("SL-6H ")) {
			printer = new Sl6hPrinter(desc.getName());
		} else if(desc.getName().startsWith("SL-7H ")) {
			printer = new Sl7hDevice(desc.getName());
		} else if(desc.getName().startsWith("US-1C ")) {
			printer = new Us1cPrinter(desc.getName());
		} else if(desc.getName().startsWith("SL-6C ")) {
			printer = new WlpUsbDevice(desc.getName());
		} else if(desc.getName().startsWith("64CH160V3F800 ")) {
			printer = new DeviceProfile(desc.getName());
		} else if(desc.getName().startsWith("64CH160V3F001 ")) {
			printer = new WapModuleConfig(desc.getName());
		} else if(desc.getName().startsWith("DW-C1S ")) {
			printer = new DwUsbDevice(desc.getName());
		} else if(desc.getName().startsWith("DW-L1S ")) {
			printer = new UsbProbe(desc.getName());
		} else if(desc.getName().startsWith("UL-1HS ")) {
			printer = new UsbDevice2(desc.getName());
		} else if(desc.getName().startsWith("UX-8H ")) {
			printer = new UxProbeDevice(desc.getName());
		} else if(desc.getName().startsWith("SH-2S ")) {
			printer = new ProbeSession3(desc.getName());
		} else if (desc.getName().startsWith("SH-3C ")) {
			printer = new ProbeDevice3(desc.getName());
		}
		if(desc.getAlias() != null && desc.getAlias().length() > 0) {
			printer.alias = desc.getAlias();
		}
		return printer;
	}
}
