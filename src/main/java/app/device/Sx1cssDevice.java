/*
 * Sets up a dual-capable two-part probe for names starting with "SX-1CSS ", with a StatsCollector
 * as its second sub-device. Each new session's UDP frame sink is pointed at a fixed address.
 */
package app.device;

public class Sx1cssDevice extends DelegatingDevice {
    public Sx1cssDevice(String name) {
        super(name);
        if (name.startsWith("SX-1CSS ")) {
            setFamily("WXP");
            int pos = deviceName.indexOf(" ");
            String nameA = name.substring(0, pos) + "A" + name.substring(pos);
            String nameB = name.substring(0, pos) + "B" + name.substring(pos);
            primaryDevice = new Sx1cssSubDeviceA(nameA);
            secondaryDevice = new StatsCollector(nameB);
            selectDevice(0);
        }
    }

    @Override
    public ScanBase createSession() {
        // The cast requires the parent to return a ProbeStreamSession whose transport is a
        // UdpFrameSink.
        ConnectionSession session = (ProbeStreamSession) super.createSession();
        ((UdpFrameSink) session.transport).setIpAddress("203.0.113.1");
        return session;
    }

    @Override
    public boolean supportsDual() {
        return true;
    }

    @Override
    public boolean isConvex() {
        return true;
    }


}
