/*
 * Routes device data to controls and frame engines by image-unit tag. onData handles the map's
 * "state", "frame_param" and "raw" entries in that order. State sets the live flag and per-tag
 * zoom and gain. Frame parameters are cached in frameParams. Raw bytes go to the engine of the
 * configuration picked by the cached parameters' "tag". Settings are read at the tag chosen by
 * resolveTag, which prefers a single checked image unit over defaultTag.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProbeSession2 extends ProbeSession {

    /**
     * Fallback tag for resolveTag. It stays 0 unless assigned from outside.
     */
    public int defaultTag;

    /**
     * Last non-null "frame_param" map, kept across calls so that a later map carrying only "raw"
     * reuses it. It is null until the first one arrives, and applyRawFrame drops frames until
     * then.
     */
    public Map frameParams;

    public ProbeSession2(Config config) {
        super(config);
    }


    @Override
    public byte[] loadData(String key) {
        // The cast assumes the selected channel's engine is a FrameProcessor2. Any other engine
        // type throws ClassCastException here.
        return ((FrameProcessor2) selectChannel().engine).mapper.buildPacket(this, key);
    }


    @Override
    public void onData(Map data) {
        if (data.containsKey("state")) {
            Map stateMap = (Map) data.get("state");
            if (stateMap != null) {
                applyState(stateMap);
            }
        }


        // Stored before "raw" is handled, so a map carrying both applies the new parameters to its
        // own frame.
        if (data.containsKey("frame_param")) {
            Map val = (Map) data.get("frame_param");
            if (val != null) {
                this.frameParams = val;
            }
        }
        if (data.containsKey("raw")) {
            byte[] val = (byte[]) data.get("raw");
            if (val != null) {
                applyRawFrame(val, frameParams);
            }

        }
    }

    @Override
    public ProbeConstants getSetting(String key) {
        // Example: if the checker holds [2], the setting is read at tag 2. With [0, 1] or an empty
        // list it is read at defaultTag.
        int tag = resolveTag();
        return getParameterAt(key, tag);
    }


    @Override
    protected String[] getPollKeys() {
        return new String[]{
                ProbeConstants.SystemKey.BASE.toString(),
                ProbeConstants.SystemKey.LIVE.toString(),
                ProbeConstants.SystemKey.BUILD_IN_PA.toString(),
                ProbeConstants.SystemKey.MODE.toString(),
                ProbeConstants.SystemKey.ZOOM.toString(),
                ProbeConstants.SystemKey.GAIN.toString(),
                ProbeConstants.SystemKey.GRAY_MAP.toString(),
                ProbeConstants.SystemKey.IMAGEUNITCHECKER.toString(),
                ProbeConstants.ConfigKey.WIFI_CHANNEL.toString(),
                ProbeConstants.ConfigKey.PROBE_SN.toString(),

                ProbeConstants.ImageFeature.IMAGE_ENHANCE.toString(),
                ProbeConstants.ImageFeature.DYNAMIC_RANGE.toString(),
                ProbeConstants.ImageFeature.HARMONIC.toString(),
                ProbeConstants.ImageFeature.FOCUS.toString(),
                ProbeConstants.ImageFeature.COMPOUND.toString(),
                ProbeConstants.ImageFeature.VGAIN.toString(),
                ProbeConstants.ImageFeature.BIOPSY_ENHANCE.toString(),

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
                ProbeConstants.PowerKey.PW_FOCUS.toString()

        };


    }


    // Hands a raw frame to the engine of the configuration selected by the frame's tag.
    @Override
    void applyRawFrame(byte[] raw, Map params) {
        // A null params happens when a raw frame arrives before any "frame_param".
        if (raw == null || params == null) {
            return;
        }


        // A missing or non-Integer "tag" fails on unboxing or casting, and so does any failure
        // inside processFrame. The empty catch swallows these, so the frame is dropped silently.
        try {
            int tag = (Integer) params.get("tag");
            ProbeConfig3 frameConfig = selectProbeConfig(tag);
            frameConfig.engine.processFrame(raw, params, this);


        } catch (Exception e) {

        }

    }

    @Override
    public void applyState(Map state) {
        // "live" must be present as a Boolean, or unboxing throws. Nothing here catches it, so the
        // exception leaves onData.
        boolean live = (Boolean) state.get("live");
        AutoControl autoControl = (AutoControl) parameterStore.peek(ProbeConstants.SystemKey.LIVE.toString());
        if (autoControl != null) {
            autoControl.setLive(live);
        }
        // Only the zoom and gain controls are fetched for each image unit.
        String[] keys = new String[]{ProbeConstants.SystemKey.ZOOM.toString(), ProbeConstants.SystemKey.GAIN.toString()};
        List list = (List) state.get("iu_list");
        List tagList = new ArrayList();
        // Each "iu_list" entry describes one image unit and must carry Integer "tag", "zoom" and
        // "gain" values. The list itself must be non-null.
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            int tag = (Integer) map.get("tag");
            tagList.add(Integer.valueOf(tag));
            // Controls are looked up per entry, so each unit's zoom and gain land on that tag's
            // nodes.
            Map nodeMap = controlsFor(keys, tag);
            int zoomIndex = (Integer) map.get("zoom");
            ZoomControl zoom = (ZoomControl) nodeMap.get(ProbeConstants.SystemKey.ZOOM.toString());
            if (zoom != null) {
                zoom.setZoom(zoomIndex);
            }
            int gain = (Integer) map.get("gain");
            ClampedValue gainNode = (ClampedValue) nodeMap.get(ProbeConstants.SystemKey.GAIN.toString());
            if (gainNode != null) {
                gainNode.onValue(gain);
            }
            // An entry carrying a notice forwards the whole state to the listener.
            if (map.containsKey("notice") && (Map) map.get("notice") != null) {
                // When several entries carry a notice, the listener receives the same whole state
                // map once for each of them.
                if (listener != null) {
                    listener.onData(state);
                }
            }
        }


    }

    public Map controlsFor(String[] keys, int tag) {
        // The returned map is keyed by the strings in keys, which applyState uses to pick the zoom
        // and gain nodes.
        return parameterStore.lookupAll(keys, tag);
    }

    // A single checked image unit wins over the stored default tag.
    public int resolveTag() {
        // The checker must exist in the store, or the size check throws NullPointerException.
        CommandParam checker = (CommandParam) parameterStore.peek(ProbeConstants.SystemKey.IMAGEUNITCHECKER.toString());
        if (checker.getValues().size() == 1) {
            return (Integer) checker.getValues().get(0);
        } else {
            return defaultTag;
        }
    }


    // Entries with several channels use the primary one while the built-in PA is active.
    public ProbeConfig3 selectProbeConfig(int tag) {
        // Only tags below the probe's entry count index an entry. Larger tags fall back to the
        // currently selected channel.
        if (tag < getProbe().entryCount()) {
            ProbeEntry probeEntry = getProbe().getEntry(tag);
            ChannelGroup buildInPA = null;
            AbstractSettings selected;
            // Example: a two-channel entry with BUILD_IN_PA active gives the primary config. If
            // BUILD_IN_PA is inactive or missing, the secondary is used. A single-channel entry
            // always uses the secondary.
            if (probeEntry.getChannels().size() > 1) {
                buildInPA = (ChannelGroup) getParameterAt(ProbeConstants.SystemKey.BUILD_IN_PA.toString(), tag);
                if (buildInPA != null && buildInPA.isActive2()) {
                    selected = probeEntry.getPrimary();
                } else {
                    selected = probeEntry.getSecondary();
                }
            } else {
                selected = probeEntry.getSecondary();
            }
            // The chosen settings must actually be a ProbeConfig3, or this cast throws.
            return (ProbeConfig3) selected;


        } else {
            return selectChannel();
        }
    }

}
