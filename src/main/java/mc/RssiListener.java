/*
 * Callback reporting a signal strength reading for one device address.
 */
package mc;

public interface RssiListener {
    void onRssiChanged(String address, int rssi);
}
