/*
 * A frame carrying a B-mode frame's metadata plus a waterfall image. fromFrame copies the
 * metadata, pushes one column into the shared HistoryBuffer, then stores the buffer's copy.
 * ColumnHistory holds up to 100 columns and renders them as a 100-wide, 512-tall grayscale bitmap,
 * newest on the right.
 */
package app.dsc;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

public class WaterfallFrame extends ImageMetadata {
	public int frameIndex;
	public ColumnHistory image;
	
	public static WaterfallFrame fromFrame(ImageMetadata frame, int frameIndex) {
		if (frame == null) {
			return null;
		}
		BModeData bData = (BModeData) frame.tags.get("b_data");
		if(bData == null) {
			return null;
		}
		
		WaterfallFrame wf = new WaterfallFrame();

		wf.createdAt = frame.createdAt;
		wf.title = frame.title;
		wf.author = frame.author;
		wf.description = frame.description;
		wf.url = frame.url;
		// The tags map is the same object as the source frame's, not a copy.
		wf.tags = frame.tags;
		wf.frameIndex = frameIndex;
		HistoryBuffer hb = HistoryBuffer.getInstance();
		// The column is added before building so the image includes this frame.
		hb.addColumn(frame, frameIndex);
		wf.image = hb.buildImage();
		return wf;
	}
	
	public static class ColumnHistory {
		protected ArrayList columns = new ArrayList();
		
		public ColumnHistory() {
			
		}
		
		public Bitmap toBitmap() {
			byte data[];
			int[] pixels = new int[100 * 512];
			int start = 0;
			// Fewer than 100 columns are right-aligned: with 30, x runs 70..99 and the left pixels
			// stay 0, fully transparent.
			if(columns.size() < 100) {
				start = 100 - columns.size();
			}
			for(int x = start; x < 100; x++) {
				Column col = (Column) columns.get(x - start);
				data = col.getData();
				// Each column must hold at least 512 bytes.
				for(int y = 0; y < 512; y++) {
					int value = ((int) data[y]) & 255;
					// The same value in red, green and blue gives opaque gray.
					pixels[y * 100 + x] = 0xff000000 | (value << 16) | (value << 8) | value;
				}
			}
			return Bitmap.createBitmap(pixels, 100, 512, Bitmap.Config.ARGB_8888);
		}
				
		public void addColumn(Column column) {
			columns.add(column);
			if(columns.size() > 100) {
				columns.remove(0);
			}
		}
		
		public ArrayList getColumns() {
			return columns;
		}
		
		public Date getDate(int index) {
			// With 100 columns start is 1, so index 1 returns the oldest and index 100 the newest.
			// With 30 columns, indices 71..100 map to columns 0..29.
			int start = 100 - columns.size() + 1;
			if(index < start) {
				return null;
			}
			return (((Column) columns.get(index - start)).getTime());
		}
	}
	
	public static class Column {
		protected Date time;
		protected int index;
		protected byte[] data;
		
		public Column(byte[] dat, int idx, Date tim) {
			time = tim;
			index = idx;
			data = dat;
		}
		
		public Date getTime() {
			return time;
		}
		
		public byte[] getData() {
			return data;
		}
	}
}
