/*
 * Declares a single callback that receives one ProbeNode argument.
 */
package app.probe;

public interface ResultListener {
	
	void onResult(ProbeNode param);
}
