/*
 * Drives a card reader over Bluetooth LE: it opens a GATT connection, writes commands in
 * fixed-size chunks, rebuilds incoming fragments into framed replies, and hands those replies to
 * threads that wait for them. connect opens the GATT and waits on notifyLock until onConnected
 * sets the static connected flag. writeCommand splits a command into 20-byte or 150-byte writes,
 * chosen by the static mode. onFrameReceived, also reachable through deliverFrame, appends
 * fragments, moves each finished frame into responseFrames, sets responseReady and wakes
 * responseLock. waitForResponse and readPendingResponse wait on that lock and copy frames out for
 * sendCommand, getResponse and ListenThread, which polls for card data; connected must be true and
 * the write characteristics set before any command is sent.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import app.tlv.ResponseBuffer;
import app.comm.Logger;
import app.tlv.CardReader;
import app.tlv.DeviceModel;
import app.tlv.ReaderResult;
import app.tlv.ReaderUtils;
import app.tlv.TransactionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Extends Activity but is built directly with a Context; registerReceiver and connectGatt use the
 * stored context, and GATT traffic goes through the gatt field.
 */
public class BluetoothController2 extends Activity {
    // 1 = 20-byte chunks on shortWriteChar, 2 = 150-byte chunks on longWriteChar
    public static int mode=2;
    public static final UUID charUuid2A80 = UUID.fromString("00002A80-0000-1000-8000-00805f9b34fb");
    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static UUID uartServiceUuid  = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    public static UUID uartTxUuid       = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    public static UUID uartRxUuid       = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    public static UUID uartAckUuid      = UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");

    public static UUID vendorServiceUuid = UUID.fromString("01fffee7-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
    public static UUID vendorCharC6Uuid  = UUID.fromString("01fffec6-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
    public static UUID vendorCharC8Uuid  = UUID.fromString("01fffec8-ba5e-f4ee-5ca1-eb1e5e4b1ce0");

  /**
   * Static, so every controller shares one target device; connect opens its GATT and disconnect
   * clears it.
   */
  public static BluetoothDevice connectedDevice = null;
  /**
   * Static flag checked by every send path; in this class it is set true only by onConnected and
   * setConnected, and cleared by disconnect.
   */
  public static boolean connected = false;
  /**
   * Static; each constructor overwrites it for all instances, and getResponse, sendCommand and
   * ListenThread cast it to CardReader.BluetoothCallback, so the host must be of that type or
   * those casts throw ClassCastException.
   */
  public static ReaderHost listener = null;

  /**
   * Concatenation of every pending fragment, rebuilt on each notification; FrameFlushThread queues
   * it as a reply when no complete 0x56 frame forms within 300 ms.
   */
  public byte[] assembledFrame;
  public ListenThread listenThread;
  public Context context = null;
  public BroadcastReceiver scanReceiver = null;
  /**
   * The send methods refuse to send while it is set, and isReady reports it; the methods in this
   * class only ever clear it.
   */
  public boolean busy = false;

  public BluetoothGatt gatt = null;

  /**
   * Guards pendingFrames, responseFrames and responseReady; onFrameReceived and FrameFlushThread
   * notify it, waitForResponse and readPendingResponse wait on it.
   */
  public Object responseLock = new Object();
  /**
   * Fragments of a frame that is not complete yet, in arrival order.
   */
  public List<byte[]> pendingFrames = new ArrayList<>();
  /**
   * Complete frames waiting for a reader to copy them out.
   */
  public List<byte[]> responseFrames = new ArrayList<>();
  public BluetoothGattCharacteristic shortWriteChar = null;
  /**
   * Set together with a notifyAll when a frame completes, so a waiter that wakes from a timed wait
   * can tell a real reply from a timeout.
   */
  public boolean responseReady = false;
  /**
   * connect waits on this lock and onConnected notifies it.
   */
  public Object notifyLock = new Object();

  public BluetoothGattService service = null;
  public BluetoothGattCharacteristic notifyChar = null;
  public BluetoothGattCharacteristic longWriteChar = null;
  /**
   * Stop flag polled by FrameFlushThread; in this class it is only assigned false, so a started
   * flush thread runs until its 300 ms mark.
   */
  public boolean responseSeen = false;
  /**
   * Built with this controller so GATT events can reach it; passed to connectGatt in connect.
   */
  public final BluetoothGattCallback gattCallback = new GattCallback(this);
  public boolean notifyReceived = false;

    /**
     * Stores the context for registerReceiver and connectGatt and assigns the static listener, so
     * the host of the most recent controller serves every instance.
     */
    public BluetoothController2(Context context, ReaderHost listener, ReaderCallback callback ) {
      new DelayedNotifier(this);
      this.context = context;
      this.listener = listener;
    }

  /**
   * Waits in slices for a reply, stopping early when responseReady is set or a pending device
   * reply was cancelled or aborted. Then it joins every frame in responseFrames into recBuf and
   * returns the byte count. It returns 0 on timeout with nothing queued, on cancellation, on
   * interruption, or when the frames do not fit. Frames stay in responseFrames; the send methods
   * clear it before writing.
   */
  public int waitForResponse(byte[] recBuf, long timeOut) {
    if(null == responseLock) {
      return 0;
    }
    synchronized(responseLock) {
      try {
        // timeOut is rounded up to whole slices, with at least one. Example in mode 2: timeOut 45
        // gives 2 slices with a remainder of 5, so 3 slices and up to 60 ms.
        long loops = timeOut / (mode==1 ? 100 : 20);
        long rest = timeOut % (mode==1 ? 100 : 20);
        if(rest != 0) {
          loops++;
        }
        if(loops < 1) {
          loops = 1;
        }
        for(long n = 0; n < loops; n++) {
          // Checked before each slice, so a cancel reaches the caller within one slice rather than
          // after the full timeout.
          if(CardReader.awaitingDeviceReply && (CardReader.cancelled || CardReader.aborted)) {
            Log.i("SDK::BTLE Controller", "## Transaction Cancelled ");
            return 0;
          }
          responseLock.wait(mode==1 ? 100 : 20);
          // Reset so the next wait starts clean; it is checked only after a wait, so a frame that
          // completed before the call still costs one slice.
          if(responseReady) {
            responseReady = false;
            break;
          }
        }
        if(responseFrames.size() <= 0) {
          Log.i("SDK::BTLE Controller", "## No Resp ");
          return 0;
        }
        int count = responseFrames.size();
        int len = 0;
        for(int n = 0; n < count; n++) {
          len += responseFrames.get(n).length;
        }
        // The whole reply is dropped rather than truncated when it will not fit.
        if(len > recBuf.length) {
          Log.e("SDK::BTLE Controller", "## Resp exceeds buffer: " + len);
          return 0;
        }
        int pos = 0;
        for(int n = 0; n < count; n++) {
          System.arraycopy(responseFrames.get(n), 0, recBuf, pos, responseFrames.get(n).length);
          pos += responseFrames.get(n).length;
        }
        Log.i("SDK::BTLE Controller", "## Resp = " + ReaderUtils.bytesToHex(recBuf));
        return pos;
      } catch(InterruptedException e) {
        return 0;
      }
    }
  }

  /**
   * Splits data into chunks of 20 bytes on shortWriteChar (mode 1) or 150 bytes on longWriteChar
   * (mode 2). Each chunk is tried up to 3 times, 50 or 150 ms apart, and each success is followed
   * by a pause of the same length. Returns false on null data, a missing characteristic, a chunk
   * that fails all three tries, or any other mode; chunks sent before a failure stay sent.
   */
  public boolean writeCommand(byte [] data) {
    if(null == data) {
      return false;
    }
    boolean status = false;
    if ( mode == 1 ) {
      if (null == shortWriteChar) {
        Log.e("SDK::BTLE Controller", "Characteristic not available!");
        return false;
      }

      int len = data.length;

      // Example: 45 bytes gives n = 2 and r = 5, so n becomes 3 and the chunks are 20, 20 and 5
      // bytes. An exact multiple keeps every chunk full. Empty data gives n = 0, so nothing is
      // written and the method returns true.
      int n = len/20;
      int r = len%20;
      if ( r > 0 ) { n++; }
      else if ( r == 0 && len == 20 ) { n=1; }
      Log.d("SDK::BTLE Controller", "CMD ="+ ReaderUtils.bytesToHex(data));

      for ( int i = 0; i < n; i++ ) {
        int l = 20;
        byte [] bytes;
        // Only the last chunk is shortened, and only when r is non-zero.
        if ( i==(n-1) && r > 0 ) l = r;
        bytes = new byte[ l ];
        System.arraycopy(data, i*20, bytes, 0, l);
        Log.d("SDK::BTLE Controller","Send "+i+" ="+ ReaderUtils.bytesToHex(bytes));

        shortWriteChar.setValue(bytes);
        status = false;
        for(int j = 0; j < 3; j++) {
          // writeCharacteristic returns false when the write could not be started; that is the
          // only case that triggers a retry.
          status = gatt.writeCharacteristic(shortWriteChar);
          if(status) {
            break;
          }
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        if(!status) {
          Log.e("SDK::BTLE Controller", "Send 3 times, all failed!");
          return false;
        }

        // The next chunk is issued without waiting for a write callback, so this fixed pause is
        // the only spacing between successive GATT writes.
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        Log.d("SDK::BTLE Controller", "write TXchar - status=" + status);
      }
      return true;
    }

    else if ( mode == 2 ) {
      if (null == longWriteChar) {
        Log.e("SDK::BTLE Controller", "Characteristic not available!");
        return false;
      }

      int len = data.length;

      // Example: 320 bytes gives n = 2 and r = 20, so n becomes 3 and the chunks are 150, 150 and
      // 20 bytes.
      int n = len/150;
      int r = len%150;
      if ( r > 0 ) { n++; }
      else if ( r == 0 && len == 150 ) { n=1; }
      Log.d("SDK::BTLE Controller", "CMD ="+ ReaderUtils.bytesToHex(data));

      for ( int i = 0; i < n; i++ ) {
        int l = 150;
        byte [] bytes;
        if ( i==(n-1) && r > 0 ) l = r;
        bytes = new byte[ l ];
        System.arraycopy(data, i*150, bytes, 0, l);
        Log.d("SDK::BTLE Controller","Send "+i+" ="+ ReaderUtils.bytesToHex(bytes));

        longWriteChar.setValue(bytes);
        status = false;
        for(int j = 0; j < 3; j++) {
          status = gatt.writeCharacteristic(longWriteChar);
          if(status) {
            break;
          }
          try {
            Thread.sleep(150);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        if(!status) {
          Log.e("SDK::BTLE Controller", "Send 3 times, all failed!");
          return false;
        }

        try {
          Thread.sleep(150);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        Log.d("SDK::BTLE Controller", "write TXchar - status=" + status);
      }
      return true;
    }

    return false;
  }

  /**
   * Returns true at once when already connected, and false when there is no target device.
   * Otherwise it opens a GATT once with autoConnect false, then waits on notifyLock in 100 ms
   * steps, up to 100 steps (about 10 s), for onConnected. Returns false on timeout or
   * interruption. The GATT is kept on failure, so a later call waits on the same attempt instead
   * of opening another.
   */
  public boolean connect() {
    if(connected) {
      // already connected
      return true;
    }
    if(null == connectedDevice) {
      // device not found
      return false;
    }
    if(null == gatt) {
      // connectGatt returns at once; connection progress is delivered to gattCallback.
      gatt = connectedDevice.connectGatt(this.context, false, gattCallback);
    }
    if (notifyLock!=null) {
      synchronized (notifyLock) {
        int i;
        for(i = 0; i < 100; ++i) {
          try {
            notifyLock.wait(100);
          }
          catch(InterruptedException e) {
            return false;
          }
          // connected is checked after every wait, so a notifyAll that came before this thread
          // began waiting is still seen within 100 ms.
          if(connected) {
            break;
          }
        } // end for
        // i reaches 100 only when the loop ran out without a break.
        if(100 == i) {
          // connection error
          return false;
        }
        return true;
      } // end lock
    }

    return true;
  }

  /**
   * scanReceiver is unregistered only while scanning (registered by startScanning), because
   * unregistering a receiver that is not registered throws IllegalArgumentException. The GATT is
   * closed and connectedDevice cleared when connected was true or a GATT was opened.
   */
  public void disconnect() {
    Logger.logInfo("SDK::BTLE Controller", "A Broadcast receiver unregistered.");
    if(scanning) {
      context.unregisterReceiver(scanReceiver);
    }
    if(connected || null != gatt) {
        if(null != gatt) {
            // On NEO2, onConnected runs first, which sets connected and wakes any thread blocked
            // in connect, and a 60 ms pause follows before the close.
            if(DeviceModel.DEVICE_NEO2_BT==ReaderUtils.currentDevice) {
                onConnected();
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

          // close releases the GATT client; nulling gatt lets the next connect open a fresh one.
          gatt.close();
          gatt = null;  // Make sure it is nullified
          connected = false;
        }
      connected = false;
      connectedDevice = null;
    }
    System.gc();
    // Reset unconditionally, so a later disconnect does not try to unregister scanReceiver again.
    scanning = false;
  }

  /**
   * Waits until timeOut seconds after startTime for a response. On NEO2, when
   * skipStatusFrames is set, leading status frames are passed on one by one.
   */
  public boolean getResponse(int timeOut, long startTime, ResponseBuffer response, boolean skipStatusFrames) {
    if(!connected) {
      return false;
    }
    responseReady = false;
    response.data = new byte[1];
    // Replies longer than 4096 bytes are dropped by waitForResponse.
    byte[] recBuf = new byte[4096];
    long timeOutMs = timeOut * 1000;
    // The deadline is measured from startTime, not from this call, so time the caller already
    // spent counts against timeOut.
    long remaining = timeOutMs - (System.currentTimeMillis() - startTime);
    // Only finished frames are cleared; pendingFrames is kept, so a partly received frame can
    // still complete into this wait.
    responseFrames.clear();
    if(skipStatusFrames && DeviceModel.DEVICE_NEO2_BT==ReaderUtils.currentDevice) {
      while(true) {
        long diff = timeOutMs - (System.currentTimeMillis() - startTime);
        if(diff <= 0) {
          return false;
        }
        if(CardReader.awaitingDeviceReply && (CardReader.cancelled || CardReader.aborted)) {
          return false;
        }
        int len = waitForResponse(recBuf, diff);
        if(len > 0) {
          int k = 0;
          // A status frame has 0x61 0x01 at offsets 10 and 11 and a big-endian length at offsets
          // 12 and 13; its full size is that length plus 16. Example: length bytes 0x00 0x05 give
          // a 21-byte frame. A frame that runs past the received bytes ends the scan.
          while(len-k > 13 && recBuf[k+10] == 0x61 && recBuf[k+11] == 0x01) {
            int frameLen = (((recBuf[k+12] & 0xFF) << 8) | (recBuf[k+13] & 0xFF)) + 16;
            if(frameLen > len - k) {
              break;
            }
            byte[] frame = new byte[frameLen];
            System.arraycopy(recBuf, k, frame, 0, frame.length);
            ((CardReader.BluetoothCallback) listener).onStatusFrame(frame);
            k += frameLen;
          }
          // Bytes left after the status frames form the reply; when every byte was a status frame,
          // the loop waits again until the deadline.
          if(len != k) {
            response.data = null;
            response.data = new byte[len-k];
            System.arraycopy(recBuf, k, response.data, 0, response.data.length);
            Logger.logInfo("**getResponse**", ReaderUtils.bytesToHex(response.data));
            ((CardReader.BluetoothCallback) listener).onResponse(response.data);
            return true;
          }
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }
    // Taken by every other device, or when skipStatusFrames is unset: a single wait for the
    // remaining time. A remaining time of zero or less still gets one slice in waitForResponse.
    int len = waitForResponse(recBuf, remaining);
    if(len > 0) {
      response.data = null;
      response.data = new byte[len];
      System.arraycopy(recBuf, 0, response.data, 0, len);
      Logger.logInfo("**getResponse**", ReaderUtils.bytesToHex(response.data));
      ((CardReader.BluetoothCallback) listener).onResponse(response.data);
      return true;
    }
    return false;
  }

  /**
   * Clears queued and pending frames and writes dataBuf without waiting. It returns null in every
   * case, so the result carries no success flag; any reply is queued by onFrameReceived for a
   * later reader.
   */
  public byte[] sendCommandAsync(byte[] dataBuf, int timeOut){
    if(!connected || busy) {
      Logger.logInfo("SDK::BTLE Controller", "Failed to send a command: ");
      busy = false;
      return null;
    }
    synchronized(responseLock) {
      pendingFrames.clear();
      responseFrames.clear();
    }

    if(!writeCommand(dataBuf)) {
      Logger.logError("SDK::BTLE Controller","Failed to write the command.");
      return null;
    }
    else {
      busy = false;
      return null;
    }

  }

  /**
   * Writes dataBuf, sleeps 300 ms, then waits for a reply until (timeOut + 2) seconds after the
   * call; a timeOut of 0 means 3, so 5 s in all. The reply goes to the CardReader listener's
   * onResponse and is returned. Returns null when not connected, when busy, when the write fails,
   * or on timeout.
   */
  public byte[] sendCommand(byte[] dataBuf, int timeOut){
    if(!connected || busy) {
      Logger.logInfo("SDK::BTLE Controller", "Failed to send a command: ");
      busy = false;
      return null;
    }

    long startTime = System.currentTimeMillis();
    if (timeOut == 0 )
      timeOut = 3;

    // Replies longer than 2048 bytes are dropped by waitForResponse.
    byte[] recBuf = new byte[2048];
    synchronized(responseLock) {
      pendingFrames.clear();
      responseFrames.clear();
      // Reset so that a completion left from an earlier exchange does not end the first wait
      // early.
      responseReady = false;
    }

    if(!writeCommand(dataBuf)) {
      Logger.logError("SDK::BTLE Controller","Failed to write the command.");
      return null;
    }
    try {
      // This pause counts against the timeout, because startTime was taken before the write.
      Thread.sleep(300);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    int len;
    if(DeviceModel.DEVICE_NEO2_BT==ReaderUtils.currentDevice) {
      long diff;

      while((diff=((timeOut+2)*1000)-(System.currentTimeMillis()-startTime)) > 0) {
        len = waitForResponse(recBuf, diff);
        if(len > 0) {
          byte[] response = null;

          int k = 0;
          // skip frames until the one answering the sent command
          while (len-k > 13) {
              // Frames are matched on the byte at offset 10 of the sent command, so dataBuf must
              // be at least 11 bytes on this path. Each skipped frame moves k on by its length
              // plus 16, clamped to len. Example: a frame with length 4 whose byte 10 differs
              // moves k from 0 to 20.
              int frameLen = ((recBuf[k+12] & 0xFF )<< 8) | (recBuf[k+13] & 0xFF);
              if(recBuf[k+10] != dataBuf[10]) {
                  k += 16+frameLen;
                  if(k > len)
                      k = len;
              }
              else
                  break;
          }
          //recv buffer = response
          if(len != k){
              response = new byte[len-k];
              // copy all the frames with type-Length-Value
              System.arraycopy(recBuf, k, response, 0, response.length);
              Logger.logInfo("**getResponse**",ReaderUtils.bytesToHex(response));
              // ----------------------------------- //
              CardReader cardReader = ((CardReader.BluetoothCallback)listener).cardReader;
              TransactionListener listener = CardReader.getListener(cardReader);
              listener.onResponse(response, true);
              return response;
          }
          else
          {
              // Every received byte belonged to other commands, so the loop pauses 50 ms and waits
              // again until the deadline.
              try {
                  Thread.sleep(50);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
          }
        }
      }

    } else {
        timeOut+=2; //+2s for timed out
        if((len = waitForResponse(recBuf, timeOut * 1000 - (System.currentTimeMillis() - startTime))) > 0) {
            // recv buffer = response
            byte[] response = new byte[len];
            // copy all the frames with type-Length-Value
            System.arraycopy(recBuf, 0, response, 0, response.length);
            busy = false;
            Logger.logInfo("**getResponse**", ReaderUtils.bytesToHex(response));
            // ----------------------------------- //
            CardReader cardReader = ((CardReader.BluetoothCallback) listener).cardReader;
            TransactionListener listener = CardReader.getListener(cardReader);
            listener.onResponse(response, true);
            return response;
        }
      }

    busy = false;
    return null;
  }

    /**
     * Turns on local notification delivery for notifyChar, then writes ENABLE_NOTIFICATION_VALUE
     * to each of its descriptors, logging each result. gatt and notifyChar must both be set, since
     * both are dereferenced.
     */
    public final void enableNotification() {
        Log.i("SDK::BTLE Controller", "##enableNotification");

        boolean s = gatt.setCharacteristicNotification(notifyChar, true);
        Log.i("SDK::BTLE Controller", "set mTransRead notification:" + s);
        for(BluetoothGattDescriptor des : notifyChar.getDescriptors()) {
            des.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            s = gatt.writeDescriptor(des);
            Log.i("SDK::BTLE Controller", "writing enable descriptor:" + s);
        }
    }


  /**
   * Sets connected under notifyLock and wakes every thread blocked in connect.
   */
  public final void onConnected() {
    if (notifyLock!=null) {
      synchronized (notifyLock) {
        connected = true;
        notifyReceived = true;
        notifyLock.notifyAll();
      }
    }
  }

    public static void enableNotificationsFor(BluetoothController2 activity) {
      activity.enableNotification();
    }

  /**
   * Started for each notification that does not yet hold a 0x56 header. It polls every 30 ms;
   * after 300 ms it queues assembledFrame as a complete reply, clears pendingFrames and wakes the
   * waiters. It returns sooner only if responseSeen becomes true.
   */
  private class FrameFlushThread extends Thread {
    @Override
    public void run() {
      long startTime = System.currentTimeMillis();
      do {
        long d = System.currentTimeMillis() - startTime;
        if(d >= 300) {
          // 300ms+ elapsed.  Consider frame complete despite lack of seeing H+Len seen.
            if(null != BluetoothController2.getResponseLock(BluetoothController2.this)) {
              synchronized(BluetoothController2.getResponseLock(BluetoothController2.this)) {
              getResponseFrames(BluetoothController2.this).add(assembledFrame);
                BluetoothController2.getPendingFrames(BluetoothController2.this).clear();
                Log.d("SDK::BTLE Controller", "## ---notifyAll-----##");
                BluetoothController2.setResponseReady(BluetoothController2.this, true);
                BluetoothController2.getResponseLock(BluetoothController2.this).notifyAll();
              }
            }
            return;
        }
        try {
          Thread.sleep(30);
        } catch (InterruptedException e) {
        }
      }
      while(!responseSeen);
      responseSeen = false;
    }
  }
  /**
   * Appends a fragment to pendingFrames and rebuilds assembledFrame from all of them. A frame
   * starts with 0x56, carries a big-endian length at offsets 12 and 13, and is complete at 14 +
   * length + 2 bytes. Short or non-0x56 data starts a FrameFlushThread, and an incomplete frame
   * waits for more bytes. A complete frame moves to responseFrames, extra bytes stay pending, and
   * waiters on responseLock are woken. Always returns true.
   */
  @SuppressWarnings("deprecation")
  public final boolean onFrameReceived(byte[] data) {
    if((null == responseLock) || (null == data) || (null == pendingFrames)) {
      return true;
    }
    synchronized(responseLock) {
      pendingFrames.add(data);

      int count = pendingFrames.size();
      int totalCount = 0;

      for(int n = 0; n < count ; ++n) {
        totalCount += pendingFrames.get(n).length;
      }
      assembledFrame = new byte[totalCount];
      int index = 0;
      for(int n = 0; n <  count; ++n) {
        System.arraycopy(pendingFrames.get(n), 0, assembledFrame, index, pendingFrames.get(n).length);
        index += pendingFrames.get(n).length;
      }
      // Below 14 bytes the length field has not arrived, and without a leading 0x56 no length is
      // read, so the 300 ms flush decides when such data counts as complete.
      if(index < 14 || assembledFrame[0] != 0x56) {
        responseSeen = false;
        FrameFlushThread frameFlushThread = new FrameFlushThread();
        frameFlushThread.start();
        return true;
      }
      //read Length bytes
      int length = ((assembledFrame[12] & 0xFF )<< 8) | (assembledFrame[13] & 0xFF);
      // Example: length bytes 0x00 0x0A give 14 + 10 + 2 = 26 bytes.
      int checkOutLen = 14+length+2;
      Log.d("SDK::BTLE Controller","## totalCount = "+totalCount+" , frameLen = "+checkOutLen);
      if (totalCount < checkOutLen ) {
        return true;                //Not Enough
      }
      else {
        if ( totalCount == checkOutLen ) {
          responseFrames.add(assembledFrame);
          pendingFrames.clear();
          Log.d("SDK::BTLE Controller","## ---notifyAll-----##");
          responseReady = true;
          responseLock.notifyAll();
        }
        else {
          // Example: 30 bytes against a 26-byte frame queue the first 26 as a reply and keep 4 as
          // the start of the next frame; that remainder is examined only when the next fragment
          // arrives.
          byte [] recv = new byte[ checkOutLen ];
          System.arraycopy(assembledFrame, 0, recv, 0, checkOutLen);
          responseFrames.add(recv);
          int len = totalCount - checkOutLen;
          byte [] frag = new byte[ len ];
          System.arraycopy(assembledFrame, checkOutLen, frag, 0, len );
          pendingFrames.clear();
          pendingFrames.add(frag);
          Log.d("SDK::BTLE Controller","## ---notifyAll-----##");
          responseReady = true;
          responseLock.notifyAll();
        }
      }
    }
    return true;
  }

  /**
   * Only clears busy and logs; a running ListenThread is not touched.
   */
  public void disableSwipe() {
    Logger.logInfo("SDK::BTLE Controller", "disableSwipe SDK stops polling card data from reader.");
    busy = false;
  }

  public static void setResponseReady(BluetoothController2 activity, boolean ready) {
    activity.responseReady = ready;
  }


  public static void setListenThread(BluetoothController2 controller, ListenThread listenThread) {
    controller.listenThread = listenThread;
  }

  /**
   * Requires connected. Each call starts a new ListenThread and stores it in listenThread;
   * clearing its running flag ends its loop.
   */
  public boolean startListening() {
    if(!connected) {
      return false;
    }

    Logger.logInfo("SDK::BTLE Controller", "SDK starts listening card data from reader.");

    listenThread = new ListenThread();
    listenThread.running = true;
    listenThread.start();
    return true;
  }

  /**
   * Waits up to 400 ms on responseLock; responseReady is checked only afterwards, so a frame that
   * completed before the call is still returned after that wait. It copies only the newest frame
   * into response, clears the whole list, dropping any older frames, and returns the frame's
   * length. Returns 0 when nothing completed, during an EMV read in progress, on interruption, or
   * when the frame does not fit, which also clears the list.
   */
  public int readPendingResponse(byte [] response) {
    if(null != responseLock) {
      synchronized(responseLock) {
        try {
          responseLock.wait(400);

          // During an EMV read in progress, the queued frames and responseReady are left
          // untouched.
          if ( CardReader.emvDetected && CardReader.listenEnabled && CardReader.readInProgress ) {
            return 0;
          }

          if(!responseReady) {
            return 0;
          }
          else{
            responseReady = false;
            if(responseFrames.size() > 0) {
              int len = 0;
              int count = responseFrames.size()-1;
              for(int n = count; n < responseFrames.size(); n++) {
                len += responseFrames.get(n).length;
              }
              if(len > response.length) {
                Log.e("SDK::BTLE Controller", "## Resp exceeds buffer: " + len);
                responseFrames.clear();
                return 0;
              }
              int pos = 0;
              for(int n = count; n < responseFrames.size(); n++) {
                System.arraycopy(responseFrames.get(n), 0, response, pos, responseFrames.get(n).length);
                pos += responseFrames.get(n).length;
              }
              responseFrames.clear();
              Log.i("SDK::BTLE Controller", "## Resp = " + ReaderUtils.bytesToHex(response));

              return pos;
            }
          }

          Log.i("SDK::BTLE Controller", "## No Resp ");
          return 0;
        } catch(InterruptedException e) {
          return 0;
        }
      }
    }

    return 0;
  }

  public boolean isReady() {
    return connected && !busy;
  }

  public boolean isConnected() {
    return connected;
  }

  /**
   * Writes the static flag without notifying notifyLock, so a thread in connect sees it only at
   * its next 100 ms check.
   */
  public void setConnected(boolean connected) {
        this.connected = connected;
  }

  /**
   * Loops every 100 ms until running is cleared, then clears listenThread. With an EMV card,
   * listenEnabled set and readInProgress unset, it reads pending frames. Status frames 0x61 0x01 from NEO2 and
   * VP8800 are skipped, a VP3300 frame with 0x02 0xA0 is reported as status 61088, and other
   * frames are parsed as MSR data.
   */
  class ListenThread extends Thread {
    public boolean running = true;
    @Override
    public void run() {
      // Holds one frame; readPendingResponse drops any frame longer than 2048 bytes.
      byte[] response = new byte[2048];
      while(running) {
        if ( CardReader.emvDetected && CardReader.listenEnabled && !CardReader.readInProgress ) {
          // Stays true through the read and is cleared after the 100 ms pause that follows it.
          CardReader.cardInserted = true;
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          int len = readPendingResponse(response);
          if (len > 0) {
            if (ReaderUtils.currentDevice == DeviceModel.DEVICE_NEO2_BT || ReaderUtils.currentDevice == DeviceModel.DEVICE_VP8800_BT) {
              // len > 12 guards the reads at offsets 10 and 11.
              if( len > 12 && response[10] == 0x61 && response[11] == 0x01 ) {
                try {
                  Thread.sleep(100);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                continue;
              }
            }
            else if (ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_BT) {
              if ( len > 12 && response[10] == 0x02 && response[11] == (byte)0xA0  ) {
                ReaderResult result = new ReaderResult();
                result.statusCode = 61088;
                ((CardReader.BluetoothCallback) listener).onCardData(result);
                try {
                  Thread.sleep(100);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                continue;
              }
            }
            // Every frame the device checks above do not filter, including frames from other
            // models, is parsed as MSR data.
            byte[] data = new byte[len];
            System.arraycopy(response, 0, data, 0, len);
            ReaderResult result = new ReaderResult();
            ReaderUtils.parseMsrData(data, result);
            Logger.logInfo("listenForDataOnThread", "got: " + ReaderUtils.bytesToHex(data));
            ((CardReader.BluetoothCallback) listener).onCardData(result);
          }
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          CardReader.cardInserted = false;
        }
        else {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }

          // Without an EMV card, VP3300, VP8800 and NEO2 wait a further 900 ms, so polls are about
          // 1 s apart; other devices loop back without reporting anything.
          if ( ( !CardReader.emvDetected ) && ( CardReader.listenEnabled ) ) {
            if ( ( ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_BT ) || ( ReaderUtils.currentDevice == DeviceModel.DEVICE_VP8800_BT ) || ( ReaderUtils.currentDevice == DeviceModel.DEVICE_NEO2_BT ) ) {
              try {
                  Thread.sleep(900);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
            else continue;

            // Checked after the 900 ms wait, so a read that started meanwhile skips this round.
            if ( CardReader.readInProgress )
              continue;

            ReaderResult result;
            int len;
            byte[] data;
            if ( ( ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_BT ) ) {
              // When the reader is ready, VP3300 sends a fixed command with timeOut 1, which
              // sendCommand turns into a 3 s wait. The reply length at offsets 12 and 13 must
              // exceed 7 for the data to be parsed. Example: 0x00 0x08 gives 8, which is parsed.
              // Otherwise, or when the reader is not ready, status 61092 is reported.
              if ( CardReader.ready ) {
                byte[] msrCommand = ReaderUtils.hexStringToBytes("5669564F7465636832000340000096E2");
                result = new ReaderResult();
                data = sendCommand( msrCommand, 1 );
                len = 0;
                if ( data != null && data.length > 13 ) {
                  len = ( ( data[12] & 0xFF ) * 256 ) + ( data[13] & 0xFF );
                }
                if (len > 7) {
                  ReaderUtils.parseReaderData(data, result);  // Process result
                  Logger.logInfo("listenForDataOnThread", "got: " + ReaderUtils.describeBytes(data));
                }
                else {
                  result.statusCode = 61092;
                }
              }
              else {
                result = new ReaderResult();
                result.statusCode = 61092;
              }
            } else {
              // Reached only by VP8800 and NEO2, which report status 61092 on every poll.
              result = new ReaderResult();
              result.statusCode = 61092;
            }
            ((CardReader.BluetoothCallback) listener).onCardData(result);
          }
        }
      }
      // Reached only after running is cleared.
      setListenThread(BluetoothController2.this, null);
    }
  }


  public boolean isScanning() {
    return scanning;
  }

  /**
   * Set by startScanning and cleared by disconnect, which uses it to decide whether scanReceiver
   * is registered.
   */
  public boolean scanning = false;
  @SuppressLint("InlinedApi")
  public void startScanning() {
    Logger.logInfo("SDK::BTLE Controller", "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
    scanReceiver = new BluetoothReceiver(this);

    IntentFilter iFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    context.registerReceiver(scanReceiver, iFilter);
    scanning = true;
  }



    /**
     * These static accessors expose the controller's fields to helpers that hold an instance.
     * shortWriteChar or longWriteChar must be set before writeCommand, and notifyChar before
     * enableNotification.
     */
    public static BluetoothGattService getService(BluetoothController2 activity) {
        return activity.service;
    }

    public static void setShortWriteChar(BluetoothController2 activity, BluetoothGattCharacteristic shortWriteChar) {
        activity.shortWriteChar = shortWriteChar;
    }

    public static BluetoothGattCharacteristic getLongWriteChar(BluetoothController2 activity) {
        return activity.longWriteChar;
    }

    public static Object getResponseLock(BluetoothController2 activity) {
        return activity.responseLock;
    }

    public static List getPendingFrames(BluetoothController2 activity) {
        return activity.pendingFrames;
    }

    public static List getResponseFrames(BluetoothController2 activity) {
        return activity.responseFrames;
    }

    public static BluetoothGattCharacteristic getNotifyChar(BluetoothController2 activity) {
        return activity.notifyChar;
    }

    public static void setNotifyChar(BluetoothController2 activity, BluetoothGattCharacteristic notifyChar) {
        activity.notifyChar = notifyChar;
    }

    /**
     * Static route to onConnected, which wakes any thread blocked in connect.
     */
    public static void notifyConnected(BluetoothController2 activity) {
        activity.onConnected();
    }

    /**
     * Always returns true, as onFrameReceived itself does.
     */
    public static boolean deliverFrame(BluetoothController2 activity, byte[] data) {
        activity.onFrameReceived(data);
        return true;
    }

    public static void setService(BluetoothController2 activity, BluetoothGattService service) {
        activity.service = service;
    }

    public static void setLongWriteChar(BluetoothController2 activity, BluetoothGattCharacteristic longWriteChar) {
        activity.longWriteChar = longWriteChar;
    }

    public static BluetoothGattCharacteristic getShortWriteChar(BluetoothController2 activity) {
        return activity.shortWriteChar;
    }

    /**
     * Replaces the GATT used for writes and close; connect opens a new one only while this is
     * null.
     */
    public static void setGatt(BluetoothController2 activity, BluetoothGatt gatt) {
        activity.gatt = gatt;
    }

    public static BluetoothGatt getGatt(BluetoothController2 activity) {
        return activity.gatt;
    }
}
