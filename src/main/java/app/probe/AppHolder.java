package app.probe;

import java.util.Map;

/** Splits a raw frame of a scan mode into its parts: b_data, suffix_data and miscs. */
public interface AppHolder {
    /**
     * The map is keyed by part name: b_data, suffix_data and miscs.
     */
    Map extract(byte[] frame, String mode);
}
