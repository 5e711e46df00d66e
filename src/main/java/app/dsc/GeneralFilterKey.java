package app.dsc;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * General filter key implementation for caching filter parameters.
 * Uses a string key derived from all parameter values.
 */
class GeneralFilterKey extends FilterKey {
    // Filter parameters
    float radius;
    float angle;
    float sampleRate;
    int lines;
    int samples;
    int shownSamples;

    private String key;   // Cached key string

    /**
     * Creates a general filter key with the specified parameters.
     *
     * @param radius Radius in mm
     * @param angle Angle span in radians
     * @param sampleRate Sample rate in Hz
     * @param lines Number of lines
     * @param samples Samples per line
     * @param shownSamples Samples per line that are shown
     */
    public GeneralFilterKey(float radius, float angle, float sampleRate,
                            int lines, int samples, int shownSamples) {
        super();
        this.radius = radius;
        this.angle = angle;
        this.sampleRate = sampleRate;
        this.lines = lines;
        this.samples = samples;
        this.shownSamples = shownSamples;
        // The key is built once; changing fields later will not update it.
        key = buildKey();
    }

    /**
     * Builds the internal cache key string from all parameters.
     *
     * @return The formatted cache key
     */
    private String buildKey() {
        StringBuilder buffer = new StringBuilder();

        // Format parameters with 4 decimal places
        NumberFormat formatter = new DecimalFormat("##0.0000");

        // Build the key string with all parameters
        String result = "SCSMGENERAL_" +
                "DR" + formatter.format(radius) + "_" +
                "SA" + formatter.format(angle) + "_" +
                "SR" + formatter.format(sampleRate) + "_" +
                "L" + lines + "_" +
                "S" + samples + "_" +
                "U" + shownSamples + "_" +
                "ST" + buffer;

        return result;
    }

    /**
     * Gets the cache key for this filter configuration.
     *
     * @return String key for cache lookup
     */
    @Override
    public String getCacheKey() {
        return key;
    }
}
