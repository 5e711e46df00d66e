package app.dsc;

/**
 * Factory for creating appropriate filter instances based on filter keys.
 */
abstract class FilterFactory {

    /**
     * Creates an appropriate filter instance for the given key.
     *
     * @param filterKey The key identifying the desired filter
     * @param source The pixel data source
     * @return The newly created filter instance, or null for other key types
     */
    public static ImageFilter createFilter(FilterKey filterKey, PixelSource source) {
        // Only GeneralFilterKey maps to a filter; its fields go to RenderScriptBlur in the order
        // radius, angle, sampleRate, lines, samples, shownSamples.
        if (filterKey instanceof GeneralFilterKey) {
            GeneralFilterKey key = (GeneralFilterKey) filterKey;
            return new RenderScriptBlur(
                    key.radius, key.angle, key.sampleRate,
                    key.lines, key.samples, key.shownSamples, source);
        }
        // Any other key type, and a null key, yields null, so callers must check the result.
        return null;
    }
}
