/*
 * Drives a serial card reader through a SerialController. The constructor builds the link, and
 * readResponse polls the port for 64-byte reports and joins them into one length-framed response.
 * enableListen and enableSwipe start the controller's listener or response-reader threads. ready
 * starts false and is raised by Rs232AttachTask when the device is found; the enable methods
 * refuse to start before that, while readResponse only needs an open port. A separate wakeup
 * thread sends a one-byte zero packet every four seconds until stopWakeup is called, and
 * stopReader closes the link and clears ready.
 */
package app.reader.serial;

import android.content.Context;
import android.util.Log;

import app.tlv.CardReader;
import app.tlv.ReaderUtils;
import app.tlv.ResponseBuffer;
import app.comm.Logger;

import java.io.IOException;

public class Rs232Reader {
    public SerialController link = null;
    /**
     * Controls the wakeup thread's loops and is also cleared by that thread when it exits. It is
     * volatile so a stop request from another thread is seen.
     */
    public volatile boolean wakeupActive  = false;
    public WakeupThread wakeupThread = null;
    public final ResponseCallback host;
    public volatile boolean ready;
    
    public CardReader.DeviceTypeHolder model;
    
    /**
     * Both switch branches build an identical controller with a new PollingCallback, so the device
     * type does not change the link here.
     */
    public Rs232Reader(ResponseCallback host, Context context, CardReader.DeviceTypeHolder model, String comport, String comname, int baudrate) {
        this.host = host;
        this.ready = false;
        this.model = model;
        switch (model.getDeviceType()) {
            case DEVICE_VP3300_COM:
                link = new SerialController(context, host, new PollingCallback(), comport, comname, baudrate);
                break;
            default:
                link = new SerialController(context, host, new PollingCallback(), comport, comname, baudrate);
                break;
        }
    }
    /**
     * Blocks until one complete response arrives, the deadline passes or a cancel is seen. The
     * deadline counts from the caller's millis timestamp, not from this call: with seconds=3 the
     * loop stops once the clock is more than 3000 ms past millis. On success message.data becomes
     * an exact-length copy, which is logged and handed to the link callback. On timeout false is
     * returned. With a null port it returns false without touching message.
     */
    public boolean readResponse(int seconds, long millis, ResponseBuffer message, boolean isClearAllNow) {
        boolean ret = false;
        long time = 0;
        if (link.port != null) {
            // Preset to one byte, so message.data is non-null on timeout and on cancel.
            message.data = new byte[1];
            // Caps a response at 4096 bytes; a longer one is abandoned.
            byte[] response = new byte[4096];
            int readLength = 0;
            long elapsed;
            long timeout;
            time = System.currentTimeMillis();
            while (true) {
                elapsed = time - millis;
                timeout = seconds * 1000;
                if (elapsed > timeout)
                    break;

                // check if request is canceled or not
                if (CardReader.awaitingDeviceReply == true && (CardReader.cancelled || CardReader.aborted)) {
                    // device is open process of request cancel, stop waiting to receive device response immediately
                    Log.i("SDK::RS232 Controller", "## Transaction Cancelled ");
                    // Returns true even though nothing was read; message.data is still the
                    // one-byte array.
                    return true;
                }

                byte[] tempBuffer = new byte[64];
                readLength = 0;
                // Any break out of this block abandons the current pass with readLength still 0.
                // Bytes gathered from earlier reports in that pass are then ignored, and the outer
                // loop sleeps and tries again.
                receive:
                if (link.port != null && link.input != null) {
                    if (!link.closing) {
                        int n = 0;
                        int i = 0;
                        int count = 0;
                        boolean ioError = false;

                        // Set while waiting for and reading a report, and reset after each one. It
                        // is reset again after the block so an abandoned pass does not leave it
                        // set.
                        link.ioActive = true;
                        // each read takes one whole 64-byte report
                        while (n < 64 && i < 6) {
                            try {
                                n = link.input.available();
                            } catch (IOException e) {
                                ioError = true;
                                break;
                            }
                            // sleep to waits for response message beginning from the device
                            // continous read 6 times will make CPU overload
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                            }
                            i++;
                        }
                        if (!ioError) {
                            if (i >= 6)
                                break receive;
                            try {
                                // A failed read leaves count at its initial 0, so this report is
                                // skipped.
                                count = link.input.read(tempBuffer);
                            } catch (IOException ex) {
                            }
                        }
                        link.ioActive = false;
                        n = 0;

                        // Only a full 64-byte read is parsed; a shorter one yields nothing this
                        // pass.
                        if (count == 64) {
                            // total length: 16 plus the 16-bit length field at offset 13
                            int len = 16 + (((tempBuffer[13] & 0xFF) << 8) | (tempBuffer[14] & 0xFF));

                            // A length over 63 spans several reports. Byte 0 of each report is
                            // skipped, so each report adds 63 bytes. Example: len 272 takes 63,
                            // grows to 126, 189 and 252 in this loop, and the last report supplies
                            // the remaining 20.
                            if (len > 63) {
                                System.arraycopy(tempBuffer, 1, response, 0, 63);
                                int tempLength = 63;
                                // Repeats while more than one report's worth is still missing, and
                                // stops if the link starts closing.
                                while ((len - tempLength) > 63) {
                                    if (link.closing)
                                        break receive;
                                    link.ioActive = true;
                                    i = 0;
                                    ioError = false;
                                    while (n < 64 && i < 6) {
                                        try {
                                            n = link.input.available();
                                        } catch (IOException e) {
                                            ioError = true;
                                            break;
                                        }
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                        }
                                        i++;
                                    }
                                    if (!ioError) {
                                        if (i >= 6)
                                            break receive;
                                        try {
                                            count = link.input.read(tempBuffer);
                                        } catch (IOException ex) {
                                            count = 0;
                                        }
                                    }
                                    link.ioActive = false;
                                    n = 0;

                                    int temp = tempLength + 63;
                                    // Stops on a failed or short read, or when the next 63 bytes
                                    // would overrun the 4096-byte buffer.
                                    if (!ioError && count == 64 && temp <= response.length) {
                                        System.arraycopy(tempBuffer, 1, response, tempLength, 63);
                                        tempLength = temp;
                                    } else {
                                        break receive;
                                    }
                                }
                                if (link.closing)
                                    break receive;
                                // Remainder for the last report, between 1 and 63 bytes.
                                int len2 = len - tempLength;
                                link.ioActive = true;
                                i = 0;
                                ioError = false;
                                while (n < 64 && i < 6) {
                                    try {
                                        n = link.input.available();
                                    } catch (IOException e) {
                                        ioError = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                    }
                                    i++;
                                }
                                if (!ioError) {
                                    if (i >= 6)
                                        break receive;
                                    try {
                                        count = link.input.read(tempBuffer);
                                    } catch (IOException ex) {
                                        count = 0;
                                    }
                                }
                                link.ioActive = false;
                                n = 0;

                                // Also abandons a frame whose declared length exceeds the buffer.
                                // The length field alone allows up to 65551 bytes.
                                if (ioError || count != 64 || len > response.length) {
                                    break receive;
                                }
                                System.arraycopy(tempBuffer, 1, response, tempLength, len2);
                                readLength = len;
                                break receive;
                            }
                            // Single-report case, where len is between 16 and 63. For example,
                            // bytes 13 and 14 of 0x00 0x20 give len 48, so 48 bytes are copied
                            // from offset 1.
                            System.arraycopy(tempBuffer, 1, response, 0, (len > 63) ? 63 : len);
                            readLength = len;
                        }
                    }
                }
                link.ioActive = false;

                // A complete frame ends polling; otherwise the loop waits 100 ms and rereads the
                // clock.
                if (readLength > 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                time = System.currentTimeMillis();
            }
            // After the loop, either the deadline passed or a frame was read, so this test returns
            // false only on timeout.
            if (elapsed > timeout || readLength <= 0) {
                return ret;
            }
            message.data = null;
            // Exact-length copy, so callers see no trailing buffer bytes.
            message.data = new byte[readLength];
            System.arraycopy(response, 0, message.data, 0, readLength);
            Logger.logInfo("**getResponse**", ReaderUtils.bytesToHex(message.data));
            ((CardReader.SerialCallback) link.callback).onResponse(message.data);
            return true;
        }

		return ret;
	}
    /**
     * Requires ready and an open port. Starts a DataListener only when none exists, and still
     * returns true if one is already running.
     */
    public boolean enableListen() {
    	Logger.logInfo("SDK::RS232", "To enable Listen...");
        if (!ready) {
        	return false;
        }
            
        if (link.port != null){
        	Logger.logInfo("SDK::RS232 Controller", "SDK starts listening card data from reader.");	
        	if (link.listenerThread == null) {
            	// Inner-class instance bound to this link.
            	link.listenerThread = link.new DataListener();
            	link.listenerThread.running = true;
            	link.listenerThread.start();
            }
        	return true;
         }else return false;
    }

    /**
     * Requires ready, an open port and no command in progress, and returns false otherwise. If not
     * ready, it also clears the shared read-in-progress flag.
     */
    public boolean enableSwipe() {
    	Logger.logInfo("SDK::RS232", "To enable Swipe...");
        if (!ready) {
            CardReader.readInProgress = false;
            return false;
        }

        if (link.port != null && link.commandBusy == false){
        	Logger.logInfo("SDK::RS232 Controller", "SDK starts polling card data from reader.");	
        	// The previous response reader is only told to finish by its flag; it is not joined
        	// before the new one replaces it.
        	if (link.responseReader != null) {
            	link.responseReader.finished = true;
            }
        	
            link.responseReader = link.new ResponseReader();
            // Set before the thread starts, so a second call returns false until commandBusy is
            // cleared elsewhere.
            link.commandBusy = true;
            link.retryCount = 0;
            link.responseReader.start();
            return true;
         }else return false;
    }

    /**
     * Static accessor that Rs232AttachTask uses to reach the model.
     */
    public static CardReader.DeviceTypeHolder getModel(Rs232Reader reader) {
        return reader.model;
    }

    /**
     * Carries the enclosing reader. Rs232AttachTask casts the controller's listener to this type
     * to get back to the reader.
     */
    class PollingCallback implements ConnectionListener {
        // owning reader, looked up by Rs232AttachTask
        final Rs232Reader reader = Rs232Reader.this;
    } 
    
    /**
     * Stops the link's polling and flushes its output.
     */
    public void writeNothing() {
    		link.stopPolling();
            final byte[] packet = new byte[1];
            packet[0] = 0x00;
    			int ret = 0;
				link.flushOutput();
				Logger.logInfo("**writeNothing:", " ret = " + ret);
    }

    /**
     * Stops any running wakeup thread first, waiting for it to end, so only one runs at a time.
     */
    public void startWakeup() {
        if (wakeupActive)
            stopWakeup();
        wakeupActive = true;
        wakeupThread = new WakeupThread();
        wakeupThread.start();
    }

    /**
     * Clears the flag, then sleeps 200 ms so the thread can notice it. It then joins, retrying
     * after interrupts, so it returns only after the thread has ended. If no thread exists it
     * returns after the sleep.
     */
    public void stopWakeup() {
        if (!wakeupActive)
            return;
        wakeupActive = false;
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (wakeupThread == null)
            return;
        while (wakeupThread.isAlive()) {
            try {
                wakeupThread.join();
            } catch (InterruptedException ex) {
                // ignored
            }
        }
        wakeupThread = null;
    }

    /**
     * Whenever more than 4000 ms have passed since the last send, it stops polling and sends a
     * one-byte zero packet with sendQuick. Otherwise it sleeps 300 ms, so a stop request is
     * noticed within about 300 ms.
     */
    class WakeupThread extends Thread {
        @Override
        public void run() {
        	this.setName("Wakeup PAT-110 Thread Background");
        	try {
                // The first packet goes out only once 4000 ms have passed after the thread starts.
                long lastTouched = System.currentTimeMillis();
                mainloop:
                while (wakeupActive) {
                    while (wakeupActive) {
                        try {
                        	long elapsed = System.currentTimeMillis() - lastTouched;
                            if (elapsed > 4000) {
                                lastTouched = System.currentTimeMillis();
                                link.stopPolling();
                                byte []zeroPacket = new byte[1];
                                zeroPacket[0] = 0;
                                link.sendQuick(zeroPacket, 5);
                                Logger.logInfo("**Wakeup: Zero Packet **" + elapsed, " Zero Packet  ");
                            } else {
                                Thread.sleep(300);
                            }
                        } catch (InterruptedException ex) {
                            // An interrupt ends the thread instead of being ignored.
                            break mainloop;
                        }
                        if (!wakeupActive) {
                            break mainloop;
                        }
                    }
                }
				} catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Always clears the flag on exit, even after an exception, so wakeupActive
                    // never reports a thread that has ended.
                    wakeupActive = false;
                }
        }
    }

	/**
	 * Closes the link only if it is running, but always clears ready. The enable methods then
	 * refuse until the reader is marked ready again.
	 */
	public void stopReader() {
		if (link.isRunning())
	    	link.close();
        ready = false;
	}
}
