/*
 * Wraps a BluetoothController for one reader model. readMessage and enableSwipe act only once the
 * public ready flag is true, and nothing in this class sets it. isReady reports the controller's
 * active state. enableSwipe starts the controller's polling, and readMessage waits for a
 * controller response within the given time.
 */
package app.bluetooth;

import android.content.Context;

import app.tlv.CardReader;
import app.tlv.ResponseBuffer;
import app.comm.Logger;

public class BluetoothReader {
	
    public BluetoothController reader = null;
    public final ReaderHost host;
    public volatile boolean ready;

    public CardReader.DeviceTypeHolder model;
    public BluetoothReader(ReaderHost host, Context context, CardReader.DeviceTypeHolder model) {
        this.host = host;
        this.ready = false;
        this.model = model;
        // All device types build the same controller with an empty listener.
        switch (model.getDeviceType()) {
            case DEVICE_AUGUSTA:
            case DEVICE_BTPAY:
            case DEVICE_BTPAY_USB:
            case DEVICE_BTMAG:
            case DEVICE_KIOSK_III:
            case DEVICE_UNIMAG_PRO:
            case DEVICE_VP3300_AJ_USB:
            case DEVICE_UNIMAG:
            case DEVICE_MINISMART_II:
            case DEVICE_UNIPAY:
            case DEVICE_UNIJACK:
            case DEVICE_UNIPAY_I_V:
            case DEVICE_UNIPAY_I_V_USB:
            case DEVICE_VP3300_AJ:
            case DEVICE_UNIPAY_USB:
            case DEVICE_VP3300_USB:
            case DEVICE_VP3300_BT:
            case DEVICE_VP3300_BT_USB:
            case DEVICE_VP3300_COM:
            case DEVICE_VP2000:
            case DEVICE_VENDI:
            case DEVICE_NEO2_USB:
            case DEVICE_NEO2_BT:
            case DEVICE_VP8800:
            case DEVICE_VP8800_BT:
            case DEVICE_SECUREMAG:
            case DEVICE_SECUREMAG_KB:
            	reader = new BluetoothController(context, host, new NullListener());
            	break;
            
            case DEVICE_UNKNOWN:
            default:
            	reader = new BluetoothController(context, host, new NullListener());
        }
    }
    /**
     * Disconnects only when the controller has its receiver registered.
     */
    public void stopListening() {
		if (reader.receiverRegistered)
    		reader.disconnect();
	}
    
    public boolean isReady() {
        return reader.isActive();
    }

    /**
     * Returns false without waiting when ready is false; otherwise returns the result of the
     * controller's wait for a response.
     */
    public boolean readMessage(int seconds, long millis, ResponseBuffer message) {
    	Logger.logInfo("SDK::BT", "To read message...");
        if (!ready)
            return false;
        return reader.waitForResponse(seconds, millis, message);
    }

    public boolean enableSwipe() {
    	Logger.logInfo("SDK::BT", "To enable Swipe...");
        if (!ready) {
            // Resets the shared read-in-progress flag, because no swipe will be started.
            CardReader.readInProgress = false;
            return false;
        }
        return reader.startPolling();
    }

    private class NullListener implements ReaderCallback {
    }
}
