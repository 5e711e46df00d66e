/*
 * Receives a finished result as body text, extra text and an image reference.
 */
package app.device;

public interface ResultListener {

	void onResult(String body, String extra, String imageRef);
	
}
