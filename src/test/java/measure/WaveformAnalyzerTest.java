package measure;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class WaveformAnalyzerTest {
    @Test
    public void mergeIndicesAveragesEachRunOfCloseIndices() {
        ArrayList<Integer> indices = new ArrayList<>(Arrays.asList(12, 1, 2, 10, 30));
        assertEquals(Arrays.asList(1, 11), WaveformAnalyzer.mergeIndices(indices, 3, 1));
    }
}
