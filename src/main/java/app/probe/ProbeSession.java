/*
 * Bridges a probe connection, a parameter store and a byte storage for one imaging session.
 * Incoming data maps go through onData. Their "state" map is pushed into matching controls fetched
 * from the parameter store, and any raw frame goes to the engine of the channel chosen by
 * selectChannel. Outgoing packets come from loadData, through the same channel's mapper. Settings
 * are read through getSetting, which refreshes the store at a throttled rate, and the channel
 * choice depends on the current TRANSDUCER and BUILD_IN_PA settings. The parameter store and the
 * device must be set before state or channel lookups can succeed.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Imaging session that keeps the probe state in sync with its parameter store. */
public class ProbeSession extends ImagingSession implements ResultListener, ProbeConfig.DataListener {

    public ProbeConfig storage;
    public ResultRegistry parameterStore;
    public Config connection;
    public BytesUtil config;
    /**
     * Time in milliseconds of the last store refresh; because it starts at 0, the first getSetting
     * call always refreshes.
     */
    long lastPollTime = 0;
    public Map cache = new HashMap();

    /**
     * Registers this session as the connection's frame source before opening it, so the connection
     * already has its target when open runs.
     */
    public ProbeSession(Config connection) {
        this.connection = connection;
        connection.setFrameSource(this);
        connection.open();
    }

    public void setParameterStore(ResultRegistry parameterStore) {
        // The field is assigned before dispatch, so any callback made during dispatch already
        // finds the store.
        this.parameterStore = parameterStore;
        parameterStore.dispatch(this);
    }

    public void setStorage(ProbeConfig storage) {
        this.storage = storage;
        this.storage.listener = this;
    }

    @Override
    public void onResult(app.probe.ProbeNode node) {
        String type = node.getType();

        // A LIVE result also reports the control's enabled flag as the new live state, before the
        // generic report below.
        if (type.equals(ProbeConstants.SystemKey.LIVE.toString())) {
            AutoControl tvgEdit = (AutoControl) node;
            boolean live = tvgEdit.isEnabled();
            // The listener is read into a local once, so the null check and the call use the same
            // reference.
            SessionListener sessionListener = listener;
            if (sessionListener != null) {
                sessionListener.onStateChanged(live);
            }
        }

        // Every result, LIVE or not, is announced as a one-element list holding only its type.
        List<Object> list = new ArrayList<>();
        list.add(type);

        SessionListener sessionListener = listener;
        if (sessionListener != null) {
            sessionListener.onResults(list);
        }
    }

    @Override
    public void applyParams(Map params) {
        // Keys must be strings and values byte arrays. A missing storage or a null value skips
        // that key instead of failing, so with no storage nothing is stored.
        for (String key : (Set<String>) params.keySet()) {
            byte[] data = (byte[]) params.get(key);
            if (storage == null || data == null) continue;
            storage.storeBytes(data, key);
        }
    }

    @Override
    public void onData(Map n) {
        // The state map may be absent: applyState ignores null, and a raw frame is still processed
        // with a null info map.
        Map t = (Map) n.get("state");

        applyState(t);
        if (n.containsKey("raw")) {
            byte[] e = (byte[]) n.get("raw");
            applyRawFrame(e, t);
        }
    }

    void applyState(Map info) {
        // Each key is optional and handled on its own. A present value is pushed into the control
        // read from the parameter store, and is dropped if that control or its listener is
        // missing. Values must be non-null Boolean or Integer, since they are unboxed.
        if (info == null) return;

        ToggleListener liveControl;
        IntCallback transducerSelector;
        IndexListener zoomControl;
        IntListener gainControl;

        if (info.containsKey("live")) {
            boolean live = (Boolean) info.get("live");
            AutoControl autoControl = (AutoControl) parameterStore.peek(ProbeConstants.SystemKey.LIVE.toString());
            if (autoControl != null && (liveControl = autoControl.getToggle()) != null)
                liveControl.onToggle(live);
        }
        if (info.containsKey("trans")) {
            int value = (Integer) info.get("trans");
            OptionListParam searchControl = (OptionListParam) parameterStore.peek(ProbeConstants.SystemKey.TRANSDUCER.toString());
            if (searchControl != null && (transducerSelector = searchControl.asSelectable()) != null)
                transducerSelector.accept(value);
        }
        if (info.containsKey("zoom")) {
            int value = (Integer) info.get("zoom");
            ZoomControl zoomControl1 = (ZoomControl) parameterStore.peek(ProbeConstants.SystemKey.ZOOM.toString());
            if (zoomControl1 != null && (zoomControl = zoomControl1.asAdjustable()) != null)
                zoomControl.onIndex(value);
        }
        if (info.containsKey("gain")) {
            int value = (Integer) info.get("gain");
            ClampedValue gainControl1 = (ClampedValue) parameterStore.peek(ProbeConstants.SystemKey.GAIN.toString());
            if (gainControl1 != null && (gainControl = gainControl1.asProvider()) != null)
                gainControl.onValue(value);
        }
        // Calibration bytes are forwarded to the listener inside a map under "notice", whose inner
        // map holds the MAGNETIC_CALIBRATION key with the bytes.
        byte[] magnetic = (byte[]) info.get("calibrationData");
        if (magnetic != null) {
            Map inner = new HashMap();
            Map e = new HashMap();
            inner.put(ProbeConstants.SystemKey.MAGNETIC_CALIBRATION.toString(), magnetic);
            e.put("notice", inner);
            if (listener != null) listener.onData(e);
        }
    }

    void applyRawFrame(byte[] frame, Map info) {
        // With no selected channel the frame is dropped; otherwise the channel's engine processes
        // it with this session as context.
        ProbeConfig3 ch = selectChannel();
        if (ch == null) return;
        FrameHandler engine = ch.engine;
        engine.processFrame(frame, info, this);
    }

    @Override
    public byte[] loadData(String key) {
        ProbeConfig3 ch = selectChannel();
        // Builds the outgoing packet for key through the selected channel engine's mapper. Returns
        // null when there is no channel or no engine.
        if (ch != null && ch.engine != null) {
            return ((FrameProcessor) ch.engine).mapper.buildPacket(this, key);
        }
        return null;
    }

    @Override
    public ProbeConstants getSetting(String key) {
        if (parameterStore == null) return null;
        // Refresh the store at most once every 5 ms.
        long now = System.currentTimeMillis();
        // The gap must exceed 5. With a refresh at 1000, calls at 1003 and 1005 only peek, and a
        // call at 1006 refreshes again.
        if (now - lastPollTime > 5) {
            lastPollTime = now;
            parameterStore.refresh();
        }
        return parameterStore.peek(key);
    }

    protected String[] getPollKeys() {
        // A new array is built on each call; getParamsFor looks up all of these keys at one index.
        return new String[]{
                ProbeConstants.SystemKey.BUILD_IN_PA.toString(),
                ProbeConstants.SystemKey.MODE.toString(),
                ProbeConstants.SystemKey.LIVE.toString(),
                ProbeConstants.SystemKey.ZOOM.toString(),
                ProbeConstants.SystemKey.GAIN.toString(),
                ProbeConstants.ConfigKey.WIFI_CHANNEL.toString(),
                ProbeConstants.SystemKey.TRANSDUCER.toString(),
                ProbeConstants.ImageFeature.DYNAMIC_RANGE.toString(),
                ProbeConstants.ImageFeature.HARMONIC.toString(),
                ProbeConstants.ImageFeature.FOCUS.toString(),
                ProbeConstants.ImageFeature.COMPOUND.toString(),
                ProbeConstants.ImageFeature.VGAIN.toString(),
                ProbeConstants.SystemKey.MODE.toString(),
                ProbeConstants.ColorKey.COLOR_POWER_GAIN.toString(),
                ProbeConstants.ColorKey.COLOR_POWER_FOCUS.toString(),
                ProbeConstants.ColorKey.COLOR_POWER_PRF.toString(),
                ProbeConstants.ColorKey.COLOR_POWER_WF.toString(),
                ProbeConstants.ColorKey.COLOR_POWER_QUADRANGLE.toString(),
                ProbeConstants.PowerKey.PW_VOLUME.toString(),
                ProbeConstants.PowerKey.PW_STEER.toString(),
                ProbeConstants.PowerKey.PW_GAIN.toString(),
                ProbeConstants.PowerKey.PW_PRF.toString(),
                ProbeConstants.PowerKey.PW_DYNAMIC_RANGE.toString(),
                ProbeConstants.PowerKey.PW_FOCUS.toString(),
        };
    }

    public Map getParamsFor(int index) {
        return parameterStore.lookupAll(getPollKeys(), index);
    }

    public ProbeConstants getParameterAt(String key, int index) {
        return parameterStore.lookup(key, index);
    }

    @Override
    public boolean isActive() {
        // Goes through getSetting, so it may trigger a refresh; a missing LIVE setting counts as
        // inactive.
        Readiness tvg = (Readiness) getSetting(ProbeConstants.SystemKey.LIVE.toString());
        return tvg != null ? tvg.isReady() : false;
    }

    public synchronized ProbeConfig3 selectChannel() {
        // A set, so duplicate aliases count once. Aliases [a, a] give size 1, and the secondary
        // config is returned even when built-in PA is active.
        Set channels = new HashSet<>();
        ProbeEntry channel = selectTransducer();

        if (channel != null) channels.addAll(channel.getAliases());
        // The primary config is chosen only when the transducer has more than one distinct alias
        // and the BUILD_IN_PA group is present and active. Otherwise the secondary config is
        // returned, or null when there is no transducer.
        if (channels.size() > 1) {
            ChannelGroup buildInFiledParam = (ChannelGroup) getSetting(ProbeConstants.SystemKey.BUILD_IN_PA.toString());
            if (buildInFiledParam != null && buildInFiledParam.isActive2())
                return channel.getPrimary();
        }
        return channel != null ? channel.getSecondary() : null;
    }

    public ProbeBase getProbe() {
        // Null until the device field is set, which makes selectTransducer and selectChannel
        // return null.
        return (ProbeBase) device;
    }

    public ProbeEntry selectTransducer() {
        if (getProbe() == null) return null;
        int index = 0;
        // A single-transducer probe always uses entry 0 without reading settings. Otherwise the
        // TRANSDUCER option's current index is used, and 0 when that setting is missing.
        if (getProbe().getTransducerCount() > 1) {
            OptionListParam te = (OptionListParam) getSetting(ProbeConstants.SystemKey.TRANSDUCER.toString());
            index = te != null ? te.getCurrentIndex() : 0;
        }
        return getProbe().getEntry(index);
    }
}
