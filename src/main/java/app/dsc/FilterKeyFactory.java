/*
 * Builds a GeneralFilterKey, passing the six filter parameters through in the same order.
 */
package app.dsc;

public abstract class FilterKeyFactory {
      public static FilterKey createKey(float radius, float angle, 
                                        float sampleRate, int lines, int samples, int shownSamples) {
          return new GeneralFilterKey(radius, angle, sampleRate, lines, samples, shownSamples);
      }
  }
