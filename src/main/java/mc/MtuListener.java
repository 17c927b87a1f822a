/*
 * Callback reporting the outcome of an MTU request for one device.
 */
package mc;

public interface MtuListener {
    void onMtuChanged(String address, boolean success, int mtu);
}
