/*
 * Holds PW base frequencies with a selected index, and returns a fixed default until values are
 * set.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

public class PwFrequencyList extends ProbeNode {

	private List values;
	private int index = 0;
	private float defaultValue;

	public PwFrequencyList(float defaultValue) {
		type = PowerKey.PW_F0.toString();
		this.defaultValue = defaultValue;
	}

	public float getValue5() {
		return values != null ? (Float) values.get(index) : defaultValue;
	}

	/**
	 * An out-of-range index returns -1 and leaves the selection unchanged.
	 */
	public float selectIndex(int index) {
		if (index < 0 || index >= values.size())
			return -1;
		this.index = index;
		return (Float) values.get(index);
	}

	public void setValues(float[] values, int length) {
		if (this.values == null) {
			this.values = new ArrayList();
		}
		this.values.clear();

		for (int i = 0; i < length; i++) {
			this.values.add(values[i]);
		}
		// Keeps the index valid after shrinking; for example, index 5 with three new values resets
		// to 0.
		if (index >= this.values.size())
			index = 0;
	}
}
