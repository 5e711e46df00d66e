package app.dsc;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * General filter key implementation for caching filter parameters.
 * Uses a string key derived from all parameter values.
 */
class GeneralFilterKey extends FilterKey {
    // Filter parameters
    float dynamicRange;
    float saturation;
    float sharpness;
    int levels;
    int strength;
    int unit;

    private String key;   // Cached key string

    /**
     * Creates a general filter key with the specified parameters.
     *
     * @param dynRange Dynamic range parameter
     * @param sat Saturation parameter
     * @param sharp Sharpness parameter
     * @param levels Number of levels
     * @param strength Strength parameter
     * @param unit Unit parameter
     */
    public GeneralFilterKey(float dynRange, float sat, float sharp,
                            int levels, int strength, int unit) {
        super();
        dynamicRange = dynRange;
        saturation = sat;
        sharpness = sharp;
        this.levels = levels;
        this.strength = strength;
        this.unit = unit;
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
                "DR" + formatter.format(dynamicRange) + "_" +
                "SA" + formatter.format(saturation) + "_" +
                "SR" + formatter.format(sharpness) + "_" +
                "L" + levels + "_" +
                "S" + strength + "_" +
                "U" + unit + "_" +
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
