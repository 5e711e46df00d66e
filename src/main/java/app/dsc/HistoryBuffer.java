/*
 * Keeps one shared, rolling list of at most 100 waterfall columns, each a scan line copied from a
 * frame's B-mode data, and copies them into a ColumnHistory on request.
 */
package app.dsc;

import java.util.ArrayList;

public class HistoryBuffer {
	protected static HistoryBuffer instance = new HistoryBuffer();
	protected ArrayList columns = new ArrayList();
	
	public static HistoryBuffer getInstance() {
		return instance;
	}
	
	public void addColumn(ImageMetadata im, int index) {
		// Extract the column data.
		BModeData bd = (BModeData) im.tags.get("b_data");
		
		// The index is clamped to 0..pulseCount-1, so out-of-range requests repeat the first or
		// last line.
		if(index < 0) {
			index = 0;
		}
		else if(index >= bd.pulseCount - 1) {
			index = bd.pulseCount - 1;
		}

		byte data[] = new byte[bd.lineCount];
		// Line index picks lineCount consecutive bytes: with lineCount 512, index 3 reads bytes
		// 1536..2047.
		int start = bd.lineCount * index;

		// Drops the column when the raw or processed buffer is shorter than the line count suggests.
		if(start >= bd.rawData.length
				|| start + bd.lineCount > (bd.auxData != null ? bd.auxData.length : bd.rawData.length)) {
			return;
		}
		// Processed auxData, when present, wins over rawData.
		if(bd.auxData != null) {
			System.arraycopy(bd.auxData, start, data, 0, bd.lineCount);
		}
		else {
			System.arraycopy(bd.rawData, start, data, 0, bd.lineCount);
		}
		WaterfallFrame.Column wfc = new WaterfallFrame.Column(data, index, im.createdAt);
		columns.add(wfc);
		// The oldest column is dropped once a 101st is added.
		if(columns.size() > 100) {
			columns.remove(0);
		}
	}
	
	public void clear() {
		columns.clear();
	}
	
	public WaterfallFrame.ColumnHistory buildImage() {
		WaterfallFrame.ColumnHistory wfi = new WaterfallFrame.ColumnHistory();
		for(int i = 0; i < columns.size(); i++ ) {
			WaterfallFrame.Column col = (WaterfallFrame.Column) columns.get(i);
			wfi.addColumn(col);
		}
		return wfi;
	}
}
