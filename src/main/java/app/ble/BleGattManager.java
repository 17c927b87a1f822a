/*
 * Wraps one Android GATT connection to a single BLE device and turns its asynchronous callbacks
 * into listener calls, each tagged with the device address. connect starts the link and an
 * optional timeout, and the inner callback moves connectionState to connected or back to
 * disconnected. The callback also retries certain failed attempts and closes the handle when a
 * disconnect is reported. Read, write, notification, MTU and discovery methods look up their
 * targets by UUID string through the shared gatt handle, so they need a prior connect, and their
 * results come back later through GattCallback. RSSI reporting runs as a self-repeating read loop
 * while it is enabled and the link is up.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mc.ConnectionListener;
import mc.CharacteristicListener;
import mc.ServicesListener;
import mc.MtuListener;
import mc.RssiListener;

/**
 * Holds at most one BluetoothGatt in gatt; GattCallback and the public methods both update gatt
 * and connectionState, and each path that closes the handle also sets it to null.
 */
public class BleGattManager {
    /**
     * connectionState goes from DISCONNECTED to CONNECTING in connect, to CONNECTED when the
     * callback reports a link, and back to DISCONNECTED on timeout, on cancel or on a final
     * disconnect.
     */
    private static final short CONNECTION_STATE_DISCONNECTED = 0;
    private static final short CONNECTION_STATE_CONNECTING = 1;
    private static final short CONNECTION_STATE_CONNECTED = 2;

    /**
     * These codes are passed first to CharacteristicListener.onGattOperation so one listener
     * method can tell the five kinds of result apart; codes 3 and 4 carry a descriptor UUID
     * instead of a characteristic UUID.
     */
    private static final short CHARACTERISTIC_OP_READ = 0;
    private static final short CHARACTERISTIC_OP_WRITE = 1;
    private static final short CHARACTERISTIC_OP_CHANGED = 2;
    private static final short DESCRIPTOR_OP_READ = 3;
    private static final short DESCRIPTOR_OP_WRITE = 4;

    private BluetoothGatt gatt;
    private ConnectionListener connectionListener;
    private BluetoothDevice device;
    private CharacteristicListener characteristicListener;
    private Handler handler;
    private Context context;
    private GattCallback gattCallback;
    private ServicesListener servicesListener;
    private MtuListener mtuListener;
    private RssiListener rssiListener;
    private short connectionState = CONNECTION_STATE_DISCONNECTED;
    /**
     * Set only when a link came up in the current attempt. It gates both the status-133 retry and
     * the onDisconnected report, and it stays true after a disconnect until connect resets it.
     */
    private boolean connected;
    /**
     * Passed to onDisconnected so the listener can tell a local disconnect or cancel from a link
     * that dropped by itself.
     */
    private boolean disconnectRequested;
    /**
     * Counts retries of the current attempt and is reset only in connect, so the retries are
     * shared across one connect call.
     */
    private short retryCount;
    /**
     * Seeded from the constructor argument, so the first RSSI read is reported only if it differs
     * from that value.
     */
    private int lastRssi = 0;
    private boolean rssiReporting = false;
    /**
     * The descriptor that setNotification writes to turn notifications on or off on the remote
     * side.
     */
    private final String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Created once so that handler.removeCallbacks matches the exact Runnable posted in connect.
     */
    private Runnable connectTimeout;

    public BleGattManager(Context context,
                          Handler handler,
                          BluetoothDevice device,
                          ConnectionListener connectionListener,
                          CharacteristicListener characteristicListener,
                          ServicesListener servicesListener,
                          MtuListener mtuListener,
                          RssiListener rssiListener,
                          int rssi) {
        gattCallback = new GattCallback();
        connected = false;
        disconnectRequested = false;
        retryCount = 0;
        connectTimeout = () -> closeOnConnectTimeout();
        this.context = context;
        this.handler = handler;
        this.device = device;
        this.connectionListener = connectionListener;
        this.servicesListener = servicesListener;
        this.characteristicListener = characteristicListener;
        this.mtuListener = mtuListener;
        this.rssiListener = rssiListener;
        lastRssi = rssi;
    }

    /**
     * Dereferences gatt, so this helper and the find helpers below need a handle from connect; a
     * missing service gives null.
     */
    private BluetoothGattService findService(String uuid) {
        return gatt.getService(UUID.fromString(uuid));
    }

    /**
     * Runs from the handler after connect posted it. It closes any pending handle and resets the
     * state so a later connect is accepted, then reports the timeout even if gatt was already
     * null.
     */
    private void closeOnConnectTimeout() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
            connectionState = CONNECTION_STATE_DISCONNECTED;
        }
        connectionListener.onConnectTimeout(device.getAddress());
    }

    /**
     * Returns null if either the service or the characteristic is absent, which lets callers skip
     * the operation.
     */
    private BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String chrUuid) {
        BluetoothGattService service = findService(serviceUuid);
        if (service == null) return null;
        return service.getCharacteristic(UUID.fromString(chrUuid));
    }

    /**
     * The same null chaining one level deeper: service, then characteristic, then descriptor.
     */
    private BluetoothGattDescriptor findDescriptor(String serviceUuid, String chrUuid, String dscUuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, chrUuid);
        if (characteristic == null) return null;
        return characteristic.getDescriptor(UUID.fromString(dscUuid));
    }

    /**
     * Does nothing unless connected. The handle is closed later in onConnectionStateChange when
     * the disconnect is reported, and disconnectRequested is passed on there.
     */
    public void disconnect() {
        if (connectionState == CONNECTION_STATE_CONNECTED) {
            disconnectRequested = true;
            gatt.disconnect();
        }
    }

    public boolean isTypeKnown() {
        return device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN;
    }

    /**
     * Only queues the read; the value arrives later in onCharacteristicRead as
     * CHARACTERISTIC_OP_READ. A missing characteristic produces no callback at all.
     */
    public void readCharacteristic(String serviceUuid, String chrUuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, chrUuid);
        if (characteristic != null) gatt.readCharacteristic(characteristic);
    }

    /**
     * The result returns through onDescriptorRead as DESCRIPTOR_OP_READ.
     */
    public void readDescriptor(String serviceUuid, String chrUuid, String dscUuid) {
        BluetoothGattDescriptor descriptor = findDescriptor(serviceUuid, chrUuid, dscUuid);
        if (descriptor != null) gatt.readDescriptor(descriptor);
    }

    /**
     * The boolean only says whether the request was started; the negotiated size is reported
     * through onMtuChanged.
     */
    public boolean requestMtu(int mtu) {
        return gatt.requestMtu(mtu);
    }

    /**
     * Two steps are needed: setCharacteristicNotification enables local delivery of changes to
     * onCharacteristicChanged, and writing the client configuration descriptor asks the remote
     * device to send them. Returns false at the first missing piece; true means only that the
     * descriptor write was started, and its outcome is reported as DESCRIPTOR_OP_WRITE.
     */
    public boolean setNotification(String serviceUuid, String characteristicUuid, boolean enable) {
        if (gatt == null) return false;
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) return false;
        if (!gatt.setCharacteristicNotification(characteristic, enable)) return false;
        BluetoothGattDescriptor clientConfigDescriptor = characteristic.getDescriptor(UUID.fromString(clientConfigUuid));
        if (clientConfigDescriptor == null) return false;
        if (enable) {
            clientConfigDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfigDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(clientConfigDescriptor);
    }

    /**
     * Replaces the device used by the next connectGatt and the address attached to every later
     * listener call.
     */
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Enabling starts a read loop that onReadRemoteRssi keeps going; disabling only clears the
     * flag, so the loop ends at the next result. The flag is stored even when false is returned
     * because no link is up.
     */
    public boolean setRssiReporting(boolean enabled) {
        rssiReporting = enabled;
        if (enabled) {
            if ((connectionState == CONNECTION_STATE_CONNECTED) && (gatt != null)) {
                gatt.readRemoteRssi();
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * The value is set on the characteristic object before the write, which sends whatever value
     * that object holds. withoutResponse selects WRITE_TYPE_NO_RESPONSE, otherwise the default
     * write with response is used.
     */
    public void writeCharacteristic(String serviceUuid, String characteristicUuid, boolean withoutResponse, byte data[]) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic != null) {
            characteristic.setValue(data);
            characteristic.setWriteType(withoutResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * The completion, with the written value, comes back through onDescriptorWrite as
     * DESCRIPTOR_OP_WRITE.
     */
    public void writeDescriptor(String serviceUuid, String chrUuid, String dscUuid, byte data[]) {
        BluetoothGattDescriptor descriptor = findDescriptor(serviceUuid, chrUuid, dscUuid);
        if (descriptor != null) {
            descriptor.setValue(data);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Does nothing unless fully disconnected, so a second call while connecting or connected has
     * no effect. A timeout of zero or less posts no timer, autoConnect is false and the LE
     * transport is forced.
     */
    public void connect(int timeout) {
        if (connectionState == CONNECTION_STATE_DISCONNECTED) {
            retryCount = 0;
            // A failed attempt leaves its timeout pending, and it must not cut this attempt short.
            handler.removeCallbacks(connectTimeout);
            connectionState = CONNECTION_STATE_CONNECTING;
            // connected and disconnectRequested are reset so the retry and disconnect logic see
            // only this attempt.
            connected = false;
            disconnectRequested = false;
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (timeout > 0) {
                // Posted once per connect call and not reposted by the status-133 retries, so with
                // a timeout of 10000 ms all retries together share those ten seconds.
                handler.postDelayed(connectTimeout, timeout);
            }
        }
    }

    /**
     * Stops the timer first so it cannot fire after the cancel. A live link is disconnected and
     * later closed in the callback; a pending attempt is closed at once and the state is reset
     * here.
     */
    public void cancelConnect() {
        handler.removeCallbacks(connectTimeout);
        if (connectionState == CONNECTION_STATE_CONNECTED) {
            disconnectRequested = true;
            gatt.disconnect();
        } else if (gatt != null) {
            gatt.close();
            gatt = null;
            connectionState = CONNECTION_STATE_DISCONNECTED;
        }
    }

    /**
     * Results arrive through onServicesDiscovered as one listener call per service.
     */
    public void discoverServices() {
        gatt.discoverServices();
    }

    private class GattCallback extends BluetoothGattCallback implements Serializable {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications are reported as successful, together with the characteristic's current
            // value.
            characteristicListener.onGattOperation(CHARACTERISTIC_OP_CHANGED, device.getAddress(), characteristic.getUuid().toString(), true, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // On failure the listener gets false and a null value; the read and write callbacks
            // below follow the same pattern.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristicListener.onGattOperation(CHARACTERISTIC_OP_READ, device.getAddress(), characteristic.getUuid().toString(), true, characteristic.getValue());
            } else {
                characteristicListener.onGattOperation(CHARACTERISTIC_OP_READ, device.getAddress(), characteristic.getUuid().toString(), false, null);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristicListener.onGattOperation(CHARACTERISTIC_OP_WRITE, device.getAddress(), characteristic.getUuid().toString(), true, characteristic.getValue());
            } else {
                characteristicListener.onGattOperation(CHARACTERISTIC_OP_WRITE, device.getAddress(), characteristic.getUuid().toString(), false, null);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                connected = true;
                // The connect timeout is removed before the link is reported, so
                // closeOnConnectTimeout cannot close a link that came up.
                handler.removeCallbacks(connectTimeout);
                connectionState = CONNECTION_STATE_CONNECTED;
                connectionListener.onConnected(device.getAddress());
            }else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // The manager's handle is closed before a retry opens a new one, so two handles
                // are not open at once.
                if (BleGattManager.this.gatt != null) {
                    BleGattManager.this.gatt.close();
                    BleGattManager.this.gatt = null;
                }
                // Status 133 before a connection was made: retry up to three times
                if ((status == 133) && !connected && (retryCount++ < 3)) {
                    // connectionState stays CONNECTING during the retry, so connect keeps ignoring
                    // calls.
                    BleGattManager.this.gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    return;
                }
                connectionState = CONNECTION_STATE_DISCONNECTED;
                // A link that never came up gets no onDisconnected; that case is reported through
                // the connect timeout, when one was set.
                if (connected) {
                    connectionListener.onDisconnected(device.getAddress(), disconnectRequested);
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristicListener.onGattOperation(DESCRIPTOR_OP_READ, device.getAddress(), descriptor.getUuid().toString(), true, descriptor.getValue());
            } else {
                characteristicListener.onGattOperation(DESCRIPTOR_OP_READ, device.getAddress(), descriptor.getUuid().toString(), false, null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristicListener.onGattOperation(DESCRIPTOR_OP_WRITE, device.getAddress(), descriptor.getUuid().toString(), true, descriptor.getValue());
            } else {
                characteristicListener.onGattOperation(DESCRIPTOR_OP_WRITE, device.getAddress(), descriptor.getUuid().toString(), false, null);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // The mtu value is passed on both success and failure, and the status flag tells the
            // listener which one happened.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuListener.onMtuChanged(device.getAddress(), true, mtu);
            } else {
                mtuListener.onMtuChanged(device.getAddress(), false, mtu);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // With reporting off, the result is dropped and no new read is issued, which ends the
            // loop.
            if (rssiReporting) {
                // Only changes are reported. With lastRssi at -60 and reads of -60, -60 and -58,
                // the listener is called once, with -58.
                if ((status == BluetoothGatt.GATT_SUCCESS) && (rssi != lastRssi)) {
                    lastRssi = rssi;
                    rssiListener.onRssiChanged(device.getAddress(), rssi);
                }
                // The next read is issued after every result, successful or not, for as long as
                // the link is up.
                if ((connectionState == CONNECTION_STATE_CONNECTED) && (BleGattManager.this.gatt != null)) {
                    BleGattManager.this.gatt.readRemoteRssi();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Checking the manager's own gatt drops results that arrive after the handle was
            // closed.
            if ((BleGattManager.this.gatt == null) || (status != BluetoothGatt.GATT_SUCCESS)) return;
            List<BluetoothGattService> list = BleGattManager.this.gatt.getServices();
            // Each service becomes one listener call with a list of characteristic maps. Each map
            // holds "uuid", the "properties" bit mask and a "descriptors" list of maps that hold
            // only "uuid".
            for (int a = 0; a<list.size(); a++) {
                BluetoothGattService service = list.get(a);
                String uuid = service.getUuid().toString();
                List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                List<Map<String, Object>> characteristicMaps = new ArrayList<>(characteristicList.size());
                for (int b = 0; b < characteristicList.size(); b++) {
                    Map<String, Object> characteristicMap = new HashMap<>(2);
                    BluetoothGattCharacteristic characteristic = characteristicList.get(b);
                    characteristicMap.put("uuid", characteristic.getUuid().toString());
                    characteristicMap.put("properties", characteristic.getProperties());
                    // The map is added before its "descriptors" entry is filled; the list holds
                    // the same map object, so the entry still appears.
                    characteristicMaps.add(characteristicMap);
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    List<Map<String, Object>> descriptorMaps = new ArrayList<>(descriptors.size());
                    for (int c = 0; c < descriptors.size(); c++) {
                        Map<String, Object> descriptorMap = new HashMap<>(1);
                        BluetoothGattDescriptor descriptor = descriptors.get(c);
                        descriptorMap.put("uuid", descriptor.getUuid().toString());
                        descriptorMaps.add(descriptorMap);
                    }
                    characteristicMap.put("descriptors", descriptorMaps);
                }
                servicesListener.onServiceDiscovered(device.getAddress(), uuid, characteristicMaps);
            }
        }
    }
}
