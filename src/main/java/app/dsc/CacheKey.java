package app.dsc;

/**
 * A frame handed to RenderCache.updateDisplay.
 */
public abstract class CacheKey {
}
