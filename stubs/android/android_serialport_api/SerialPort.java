// Stand-in for android_serialport_api.SerialPort (native tty driver): no native code, the device file
// is opened as plain streams (line settings are not applied). -Dserialport.path=FILE opens FILE
// instead of the given device; -Dserialport.out=FILE sends writes to FILE instead (e.g. two FIFOs:
// the input is opened first, then the output).
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort {
    public FileInputStream mFileInputStream;
    public FileOutputStream mFileOutputStream;

    /**
     * Unlike the library, which throws SecurityException when the device cannot be read and
     * written, this stub makes no such check.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        String path = System.getProperty("serialport.path");
        File in = path != null ? new File(path) : device;
        String out = System.getProperty("serialport.out");
        mFileInputStream = new FileInputStream(in);
        mFileOutputStream = new FileOutputStream(out != null ? new File(out) : in, true);
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
