/*
 * Callback for GATT characteristic and descriptor results; the operation code tells which of five
 * kinds arrived.
 */
package mc;

public interface CharacteristicListener {
    /**
     * operation is 0 characteristic read, 1 characteristic write, 2 characteristic changed,
     * 3 descriptor read or 4 descriptor write. A failed operation has success false and a null
     * value.
     */
    void onGattOperation(short operation, String address, String uuid, boolean success, byte[] value);
}
