/*
 * Callback for link events of one device: link up, link closed or lost, and a connect attempt that
 * timed out.
 */
package mc;

public interface ConnectionListener {
    void onConnected(String address);

    /**
     * requested is true when the link was closed by disconnect or cancelConnect, false when it was
     * lost.
     */
    void onDisconnected(String address, boolean requested);

    void onConnectTimeout(String address);
}
