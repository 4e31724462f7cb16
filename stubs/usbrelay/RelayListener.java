/* Stand-in for the USB relay library: told when a relay is switched. */
package usbrelay;

public interface RelayListener {
    void onRelayChanged(boolean on);
}
