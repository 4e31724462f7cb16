/*
 * Stand-in for the USB relay library's relay device. It drives no hardware and knows no product
 * ids, so no attached device is taken for a relay; its listeners hear every switch.
 */
package usbrelay;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbRelay {
    public final List<RelayListener> listeners = new ArrayList<>();
    private final UsbDevice device;

    public UsbRelay(int index, UsbDevice device, UsbManager manager) {
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public static ArrayList<Integer> getProductIds() {
        return new ArrayList<>();
    }
}
