package app.dsc;

public abstract class FilterKeyFactory {
      /**
       * Always produces a GeneralFilterKey, the one type FilterFactory turns into a filter.
       */
      public static FilterKey createKey(float dynRange, float sat, 
                                        float sharp, int levels, int strength, int unit) {
          return new GeneralFilterKey(dynRange, sat, sharp, levels, strength, unit);
      }
  }
