/* Stand-in for the USB relay library's device lookup: every device attached to the USB host. */
package usbrelay;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

public class UsbDeviceFinder {
    public static ArrayList<UsbDevice> findDevices(UsbManager manager) {
        return new ArrayList<>(manager.getDeviceList().values());
    }
}
