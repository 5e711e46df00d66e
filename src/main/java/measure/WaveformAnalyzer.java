package measure;

import java.util.ArrayList;
import java.util.Collections;

public abstract class WaveformAnalyzer {
   // Returns the rows (from row 5 on) whose mean is at least minMean and whose variance is below maxVariance.
   public static ArrayList findFlatSegments(byte[] data, int rowCount, int rowStride, int minMean, int maxVariance, int start, int end) {
      ArrayList rows = new ArrayList();
      int[] sums = new int[rowCount];
      float[] variances = new float[rowCount];

      for(int row = 0; row < rowCount; ++row) {
         int sum = 0;

         for(int column = start; column < end; ++column) {
            // Masking with 255 reads each byte as unsigned 0..255, so a byte of -1 counts as 255.
            sum += data[row * rowStride + column] & 255;
         }

         sums[row] = sum;
      }

      for(int row = 5; row < rowCount; ++row) {
         float total = (float)sums[row];
         // An empty range (end == start) gives width 0, so the mean is NaN or infinite and the row
         // is not added.
         float width = (end - start) / 1.0F;
         float mean = total / width;
         // The negated test also passes a NaN mean through to the variance step.
         if (!(mean < (float)minMean)) {
            float squares = 0.0F;

            for(int column = start; column < end; ++column) {
               squares += (float)Math.pow((float)(data[row * rowStride + column] & 255) - mean, 2.0D);
            }

            // This is the population variance, dividing by width and not width - 1. Example:
            // values 10 and 14 give mean 12 and variance 4.
            variances[row] = squares / width;
            if (variances[row] < (float)maxVariance) {
               rows.add(row);
            }
         }
      }

      return rows;
   }

   // Groups sorted indices whose gaps are below maxGap and returns the average of each group larger than minCount.
   public static ArrayList mergeIndices(ArrayList<Integer> indices, int maxGap, int minCount) {
      if (indices.size() == 0) {
         return null;
      } else {
         Collections.sort(indices);
         ArrayList merged = new ArrayList();
         int sum = indices.get(0);
         int count = 1;

         for(int index = 1; index < indices.size(); ++index) {
            int current = indices.get(index);
            int previous = indices.get(index - 1);
            // Equal neighbours (gap 0) always merge. With maxGap 1, only duplicates merge.
            if (current - previous < maxGap) {
               sum += indices.get(index);
               ++count;
            } else {
               if (count > minCount) {
                  // Integer division truncates the average: indices 3 and 4 give 3.
                  merged.add(sum / count);
               }

               // The index that ends a group starts the next one, as the first index does.
               sum = current;
               count = 1;
            }
         }

         if (count > minCount) {
            merged.add(sum / count);
         }

         return merged;
      }
   }
}
