/*
 * Drives BleGattManager through every job in order and prints each listener call. A connection
 * interceptor gives every client the manager creates one service, with a characteristic and its
 * client configuration descriptor. The shadows answer at once, so each listener line is printed
 * inside the manager call that caused it and the output follows call order. The last step starts a
 * connect that is never answered and advances the main looper until the timeout fires.
 */
package app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mc.CharacteristicListener;
import mc.ConnectionListener;
import mc.MtuListener;
import mc.RssiListener;
import mc.ServicesListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: a caller of BleGattManager that prints every listener call, going through each job
 * against Robolectric's stand-in for the Bluetooth stack and the remote device. Run it with
 * mvn -B -ntp test -Dtest=BleGattManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleGattManagerExample implements ConnectionListener, CharacteristicListener, ServicesListener, MtuListener, RssiListener {
    /**
     * The manager looks up the service, characteristic and descriptor by these strings, so they
     * must match the UUIDs the device setup uses.
     */
    private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final String CHR = "00002a37-0000-1000-8000-00805f9b34fb";
    private static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Kept in a field so that onRssiChanged can switch reporting off from inside the callback.
     */
    private BleGattManager manager;

    public void onConnected(String address) {
        System.out.println("onConnected " + address);
    }

    public void onDisconnected(String address, boolean requested) {
        System.out.println("onDisconnected " + address + " requested=" + requested);
    }

    public void onConnectTimeout(String address) {
        System.out.println("onConnectTimeout " + address);
    }

    public void onGattOperation(short operation, String address, String uuid, boolean success, byte[] value) {
        System.out.println("onGattOperation " + operation + " " + address + " " + uuid + " success=" + success + " value=" + Arrays.toString(value));
    }

    public void onServiceDiscovered(String address, String serviceUuid, List<Map<String, Object>> characteristics) {
        System.out.println("onServiceDiscovered " + address + " " + serviceUuid + " " + characteristics);
    }

    public void onMtuChanged(String address, boolean success, int mtu) {
        System.out.println("onMtuChanged " + address + " success=" + success + " mtu=" + mtu);
    }

    /**
     * While reporting is on, each reading makes the manager read again; with immediate answers,
     * the reads would chain without end unless reporting is switched off here.
     */
    public void onRssiChanged(String address, int rssi) {
        System.out.println("onRssiChanged " + address + " " + rssi);
        // One reading is enough here: the stand-in answers every read at once.
        manager.setRssiReporting(false);
    }

    @Test
    public void run() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");

        // The remote device's part: one service with a characteristic that can be read, written
        // and notified, plus its client configuration descriptor.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHR),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(UUID.fromString(CCCD),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(clientConfig);
        service.addCharacteristic(characteristic);
        // Runs for every client that connectGatt makes, so the second attempt's client is set up
        // the same way; -61 differs from the -127 given to the constructor, so the first reading
        // is reported.
        shadowOf(device).setGattConnectionInterceptor(client -> {
            shadowOf(client).addDiscoverableService(service);
            shadowOf(client).allowCharacteristicNotification(characteristic);
            shadowOf(client).setRssi(-61);
        });
        // With the type set to LE, isTypeKnown prints true.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);

        // One object serves as all five listeners; the first RSSI reading is compared with -127.
        manager = new BleGattManager(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), device,
                this, this, this, this, this, -127);
        System.out.println("isTypeKnown " + manager.isTypeKnown());

        manager.connect(5000);
        // Each attempt makes a new client, so the newest one belongs to the attempt just started.
        List<BluetoothGatt> clients = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = clients.get(clients.size() - 1);
        // Connecting the client reports onConnected, and the 5000 ms timeout no longer fires once
        // the link is up.
        gatt.connect(); // the link comes up
        manager.discoverServices();

        // Set before the read, so the read reports it as [16, 72].
        characteristic.setValue(new byte[] {0x10, 0x48});
        manager.readCharacteristic(SERVICE, CHR);
        // false picks the default write type; the write is reported as operation 1.
        manager.writeCharacteristic(SERVICE, CHR, false, new byte[] {0x01});

        // True here because the interceptor allowed notification and the descriptor exists; the
        // descriptor write prints as operation 4 before the return value.
        System.out.println("setNotification " + manager.setNotification(SERVICE, CHR, true));
        characteristic.setValue(new byte[] {0x10, 0x4c});
        // Calling the manager's own callback delivers the new value as operation 2, printed as
        // [16, 76].
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic); // an incoming notification

        manager.readDescriptor(SERVICE, CHR, CCCD);
        manager.writeDescriptor(SERVICE, CHR, CCCD, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        System.out.println("requestMtu " + manager.requestMtu(185));
        System.out.println("setRssiReporting " + manager.setRssiReporting(true));
        // Reported with requested=true.
        manager.disconnect();

        // A second attempt that the device never answers ends in the timeout.
        manager.connect(1000);
        // Exactly 1000 ms reaches the timeout; the timeout test shows that 999 ms does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
