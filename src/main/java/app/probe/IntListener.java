/*
 * Callback interface that delivers a single int value to a listener.
 */
package app.probe;

interface IntListener {
	void onValue(int val);
}
