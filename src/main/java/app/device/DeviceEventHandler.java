/*
 * Runs as an Android Handler and turns each message code from 8001 to 8008 into a typed callback.
 * Booleans come from arg1 > 0, the progress value from arg1, and config, text or result objects
 * from obj. Subclasses must implement the four abstract callbacks; the other four are optional
 * no-ops, and unknown codes are ignored.
 */
package app.device;

import android.os.Handler;
import android.os.Message;

import app.dsc.ImageMetadata;

public abstract class DeviceEventHandler extends Handler {
    public void onProgress(int progress) {
    }

    public void onInfo(String message) {
    }

    public void onWarning(String message) {
    }

    public void onReady() {
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        // obj is cast without checks, so senders must pair each code with the matching object
        // type.
        switch (message.what) {
            case 8001:
                onConfig((ScanConfig) message.obj);
                return;
            case 8002:
                onConnectionState(message.arg1 > 0);
                return;
            case 8003:
                onToggle(message.arg1 > 0);
                return;
            case 8004:
                onProgress(message.arg1);
                return;
            case 8005:
                onInfo((String) message.obj);
                return;
            case 8006:
                onResult((ImageMetadata) message.obj);
                return;
            case 8007:
                onReady();
                return;
            case 8008:
                onWarning((String) message.obj);
                return;
            default:
                return;
        }
    }

    public abstract void onConfig(ScanConfig scanConfig);

    public abstract void onConnectionState(boolean connected);

    public abstract void onResult(ImageMetadata metadata);

    public abstract void onToggle(boolean enabled);
}
