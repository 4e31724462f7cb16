/* Stand-in for the USB relay library's registry of relays found, indexed in the order added. */
package usbrelay;

import java.util.ArrayList;
import java.util.List;

public class UsbRelayManager {
    private static UsbRelayManager instance;
    private final List<UsbRelay> relays = new ArrayList<>();

    public static synchronized UsbRelayManager getInstance() {
        if (instance == null) {
            instance = new UsbRelayManager();
        }
        return instance;
    }

    public List<UsbRelay> getRelays() {
        return relays;
    }

    public void clear() {
        relays.clear();
    }

    public void add(UsbRelay relay) {
        relays.add(relay);
    }
}
