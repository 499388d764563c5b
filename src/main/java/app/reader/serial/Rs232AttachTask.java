/*
 * Runnable that, once the serial link reports a found device, marks the owning Rs232Reader ready
 * and tells its host it is connected. It reaches the reader through the controller's listener,
 * which must be an Rs232Reader.PollingCallback. The host must be a CardReader.SerialCallback.
 */
package app.reader.serial;

import app.tlv.CardReader;
import app.tlv.DeviceModel;
import app.comm.Logger;

public class Rs232AttachTask implements Runnable {
    public final SerialController owner;

    public Rs232AttachTask(SerialController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
    	Logger.logInfo("SDK::RS232 Controller", "Sending attached for device_filter");
        
    	Rs232Reader conn = ((Rs232Reader.PollingCallback) owner.listener).reader;
        if (conn.link.isDeviceFound()) {
        	conn.ready = true;
        	if(Rs232Reader.getModel(conn).getDeviceType() == DeviceModel.DEVICE_VP3300_COM)
            	Rs232Reader.getModel(conn).setDeviceType(DeviceModel.DEVICE_VP3300_COM);
        	((CardReader.SerialCallback) conn.host).onConnected();
        }
    }
}
