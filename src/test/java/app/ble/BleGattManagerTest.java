/*
 * Checks BleGattManager's listener contract with Robolectric shadows. setUp builds one service
 * holding a full characteristic and a notify-only one without a descriptor, and Recorder turns
 * each listener call into a string in events. Tests drive the stack by calling client.connect or
 * the manager's registered callback directly, and they advance the main looper to fire timeouts.
 * gatt() always returns the newest client, so retries and reconnects are followed without extra
 * bookkeeping.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mc.CharacteristicListener;
import mc.ConnectionListener;
import mc.MtuListener;
import mc.RssiListener;
import mc.ServicesListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleGattManagerTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final String CHR = "00002a37-0000-1000-8000-00805f9b34fb";
    private static final String PLAIN_CHR = "00002a38-0000-1000-8000-00805f9b34fb";
    private static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String UNKNOWN = "0000ffff-0000-1000-8000-00805f9b34fb";

    /**
     * Listener calls in arrival order; tests compare the whole list, so a missing or extra event
     * fails the test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The last list passed to onServiceDiscovered, kept for the map checks.
     */
    private List<Map<String, Object>> discoveredCharacteristics;
    private BluetoothDevice device;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor clientConfig;
    private BleGattManager manager;

    /**
     * Keeps events short: a disconnect keeps only requested, and an operation keeps its code,
     * UUID, success and value.
     */
    private class Recorder implements ConnectionListener, CharacteristicListener, ServicesListener, MtuListener, RssiListener {
        public void onConnected(String address) { events.add("connected " + address); }
        public void onDisconnected(String address, boolean requested) { events.add("disconnected " + requested); }
        public void onConnectTimeout(String address) { events.add("timeout " + address); }
        public void onGattOperation(short operation, String address, String uuid, boolean success, byte[] value) {
            events.add("op " + operation + " " + uuid + " " + success + " " + Arrays.toString(value));
        }
        public void onServiceDiscovered(String address, String serviceUuid, List<Map<String, Object>> characteristics) {
            events.add("service " + serviceUuid);
            discoveredCharacteristics = characteristics;
        }
        public void onMtuChanged(String address, boolean success, int mtu) { events.add("mtu " + success + " " + mtu); }
        public void onRssiChanged(String address, int rssi) { events.add("rssi " + rssi); }
    }

    @Before
    public void setUp() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHR),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        clientConfig = new BluetoothGattDescriptor(UUID.fromString(CCCD),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(clientConfig);
        service.addCharacteristic(characteristic);
        // Notify-only with no descriptor, used to show that setNotification fails without a client
        // configuration descriptor.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(PLAIN_CHR),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        // The remote device: every client that connectGatt makes can discover the service.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        Recorder recorder = new Recorder();
        // The RSSI test expects a first reading of -44, equal to this argument, to raise no event.
        manager = new BleGattManager(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), device,
                recorder, recorder, recorder, recorder, recorder, -44);
    }

    /** The newest client that the manager made. */
    private BluetoothGatt gatt() {
        // Every attempt, retry or reconnect adds a client, so the last one is the one in use.
        List<BluetoothGatt> clients = shadowOf(device).getBluetoothGatts();
        return clients.get(clients.size() - 1);
    }

    private BluetoothGattCallback callback() {
        // The callback the manager registered; calling it delivers stack events the shadow does
        // not produce by itself.
        return shadowOf(gatt()).getGattCallback();
    }

    private void idle(long millis) {
        // The manager's handler runs on this looper, so advancing its clock fires pending
        // timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Connects without a timeout, lets the link come up and discovers the service. */
    private BluetoothGatt connectAndDiscover() {
        manager.connect(0);
        gatt().connect();
        manager.discoverServices();
        // Drops the connected and service events, so each test checks only what its own calls
        // produce.
        events.clear();
        return gatt();
    }

    @Test
    public void connectReportsTheLinkAndIgnoresCallsWhileConnectingOrConnected() {
        manager.connect(1000);
        // Ignored because an attempt is already pending; the call after gatt().connect() is
        // ignored because the link is up, so only one client ever exists.
        manager.connect(1000);
        gatt().connect();
        manager.connect(1000);
        // 2000 ms is well past the 1000 ms timeout, which must not fire once connected.
        idle(2000);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertEquals(List.of("connected " + ADDRESS), events);
    }

    @Test
    public void connectWithNoAnswerTimesOutAndClosesTheClient() {
        manager.connect(1000);
        // At 999 ms nothing has happened; the next millisecond fires the timeout and closes the
        // client.
        idle(999);
        assertEquals(List.of(), events);
        idle(1);
        assertTrue(shadowOf(gatt()).isClosed());
        assertEquals(List.of("timeout " + ADDRESS), events);
    }

    @Test
    public void failedAttemptsAreRetriedOn133AndReportedOnceByTheTimeout() {
        manager.connect(1000);
        // Each 133 failure on the first three clients makes a new one, so there are four; the
        // fourth failure closes its client and reports nothing.
        for (int i = 0; i < 4; i++) {
            callback().onConnectionStateChange(gatt(), 133, BluetoothGatt.STATE_DISCONNECTED);
        }
        assertEquals(4, shadowOf(device).getBluetoothGatts().size());
        assertTrue(shadowOf(gatt()).isClosed());
        // Even long after the deadline only one timeout is reported, since giving up on retries
        // raises no event.
        idle(5000);
        assertEquals(List.of("timeout " + ADDRESS), events);
        // Another status fails the attempt at once; a new connect replaces its timeout.
        events.clear();
        manager.connect(1000);
        // With status 8 no new client is made.
        callback().onConnectionStateChange(gatt(), 8, BluetoothGatt.STATE_DISCONNECTED);
        idle(500);
        // The first timeout had 500 ms left; the empty list after 999 ms shows that this call
        // removed it, and its own timeout fires at 1000 ms.
        manager.connect(1000);
        idle(999);
        assertEquals(List.of(), events);
        idle(1);
        assertEquals(List.of("timeout " + ADDRESS), events);
    }

    @Test
    public void cancelConnectClosesAPendingAttemptSilentlyAndDisconnectsALink() {
        manager.connect(1000);
        // Closes the pending client, and idle(2000) shows that the timeout went with it.
        manager.cancelConnect();
        idle(2000);
        assertTrue(shadowOf(gatt()).isClosed());
        assertEquals(List.of(), events);
        connectAndDiscover();
        manager.cancelConnect();
        assertEquals(List.of("disconnected true"), events);
    }

    @Test
    public void disconnectIsReportedAsRequestedAndALostLinkAsNotRequested() {
        connectAndDiscover();
        manager.disconnect();
        assertEquals(List.of("disconnected true"), events);
        connectAndDiscover();
        // A link lost this way reports requested false and closes that client.
        callback().onConnectionStateChange(gatt(), 8, BluetoothGatt.STATE_DISCONNECTED);
        assertEquals(List.of("disconnected false"), events);
        assertTrue(shadowOf(gatt()).isClosed());
    }

    @Test
    public void discoverServicesReportsEachServiceWithItsCharacteristicsAndDescriptors() {
        manager.connect(0);
        gatt().connect();
        events.clear();
        manager.discoverServices();
        assertEquals(List.of("service " + SERVICE), events);
        // Both characteristics arrive in the order they were added; each map holds uuid,
        // properties and a list of one-key descriptor maps.
        assertEquals(2, discoveredCharacteristics.size());
        Map<String, Object> first = discoveredCharacteristics.get(0);
        assertEquals(CHR, first.get("uuid"));
        assertEquals(characteristic.getProperties(), first.get("properties"));
        assertEquals(List.of(Map.of("uuid", CCCD)), first.get("descriptors"));
    }

    @Test
    public void readCharacteristicReportsOperation0WithTheValue() {
        connectAndDiscover();
        characteristic.setValue(new byte[] {1, 2});
        manager.readCharacteristic(SERVICE, CHR);
        assertEquals(List.of("op 0 " + CHR + " true [1, 2]"), events);
    }

    @Test
    public void writeCharacteristicReportsOperation1AndSetsTheWriteType() {
        BluetoothGatt gatt = connectAndDiscover();
        // The write type is set on the characteristic before each write: true gives no-response,
        // false gives default.
        manager.writeCharacteristic(SERVICE, CHR, true, new byte[] {3});
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());
        manager.writeCharacteristic(SERVICE, CHR, false, new byte[] {4});
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, characteristic.getWriteType());
        assertEquals(List.of("op 1 " + CHR + " true [3]", "op 1 " + CHR + " true [4]"), events);
        // Only the latest written bytes are kept, so this checks the second write.
        assertEquals(4, shadowOf(gatt).getLatestWrittenBytes()[0]);
    }

    @Test
    public void setNotificationWritesTheClientConfigAndNotificationsArriveAsOperation2() {
        BluetoothGatt gatt = connectAndDiscover();
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        assertTrue(manager.setNotification(SERVICE, CHR, true));
        characteristic.setValue(new byte[] {9});
        callback().onCharacteristicChanged(gatt, characteristic);
        // The descriptor write (operation 4) comes first, so setNotification itself writes the
        // client configuration.
        assertEquals(List.of("op 4 " + CCCD + " true [1, 0]", "op 2 " + CHR + " true [9]"), events);
    }

    @Test
    public void setNotificationIsFalseWithoutAClientARoutingOrAClientConfigDescriptor() {
        // No client exists yet.
        assertFalse(manager.setNotification(SERVICE, CHR, true));
        BluetoothGatt gatt = connectAndDiscover();
        // Connected, but notification was never allowed on this client.
        assertFalse(manager.setNotification(SERVICE, CHR, true));
        BluetoothGattCharacteristic plain = gatt.getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(PLAIN_CHR));
        shadowOf(gatt).allowCharacteristicNotification(plain);
        // Allowed, but the characteristic has no client configuration descriptor.
        assertFalse(manager.setNotification(SERVICE, PLAIN_CHR, true));
        // None of the three refusals wrote a descriptor.
        assertEquals(List.of(), events);
    }

    @Test
    public void descriptorsAreReadAsOperation3AndWrittenAsOperation4() {
        connectAndDiscover();
        clientConfig.setValue(new byte[] {5});
        manager.readDescriptor(SERVICE, CHR, CCCD);
        manager.writeDescriptor(SERVICE, CHR, CCCD, new byte[] {2, 0});
        assertEquals(List.of("op 3 " + CCCD + " true [5]", "op 4 " + CCCD + " true [2, 0]"), events);
    }

    @Test
    public void requestMtuReportsTheNewMtu() {
        connectAndDiscover();
        assertTrue(manager.requestMtu(185));
        assertEquals(List.of("mtu true 185"), events);
    }

    @Test
    public void rssiReportingPollsWhileEnabledAndReportsOnlyChanges() {
        BluetoothGatt gatt = connectAndDiscover();
        BluetoothGattCallback managerCallback = callback();
        // The stand-in answers reads at once: count them instead, and deliver readings by hand.
        int[] reads = {0};
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                reads[0]++;
            }
        });
        assertTrue(manager.setRssiReporting(true));
        // Each reading starts another read; -44 equals the constructor value and the second -50
        // repeats, so only -50 and -58 are reported.
        for (int rssi : new int[] {-44, -50, -50, -58}) {
            managerCallback.onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS);
        }
        // A failed reading is not reported but still starts a read: 1 from enabling, 4 from
        // successes, 1 here, making 6.
        managerCallback.onReadRemoteRssi(gatt, -70, BluetoothGatt.GATT_FAILURE);
        assertEquals(6, reads[0]);
        manager.setRssiReporting(false);
        // Once disabled, a late reading neither reads again nor reports.
        managerCallback.onReadRemoteRssi(gatt, -80, BluetoothGatt.GATT_SUCCESS);
        assertEquals(6, reads[0]);
        assertEquals(List.of("rssi -50", "rssi -58"), events);
    }

    @Test
    public void typeIsKnownOnceTheDeviceTypeIsResolved() {
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_UNKNOWN);
        assertFalse(manager.isTypeKnown());
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        assertTrue(manager.isTypeKnown());
    }

    @Test
    public void failedOperationsAreReportedAsFalseWithANullValue() {
        BluetoothGatt gatt = connectAndDiscover();
        BluetoothGattCallback callback = callback();
        // Each failure reports false with a null value; the MTU failure still carries 23, and a
        // failed discovery reports no service.
        callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
        callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
        callback.onDescriptorRead(gatt, clientConfig, BluetoothGatt.GATT_FAILURE);
        callback.onDescriptorWrite(gatt, clientConfig, BluetoothGatt.GATT_FAILURE);
        callback.onMtuChanged(gatt, 23, BluetoothGatt.GATT_FAILURE);
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertEquals(List.of("op 0 " + CHR + " false null", "op 1 " + CHR + " false null",
                "op 3 " + CCCD + " false null", "op 4 " + CCCD + " false null", "mtu false 23"), events);
    }

    @Test
    public void unknownUuidsDoNothing() {
        BluetoothGatt gatt = connectAndDiscover();
        characteristic.setValue(new byte[] {1});
        // Each call misses at the service, characteristic or descriptor lookup and does nothing.
        manager.readCharacteristic(UNKNOWN, CHR);
        manager.readCharacteristic(SERVICE, UNKNOWN);
        manager.writeCharacteristic(SERVICE, UNKNOWN, false, new byte[] {1});
        manager.readDescriptor(SERVICE, CHR, UNKNOWN);
        manager.writeDescriptor(SERVICE, UNKNOWN, CCCD, new byte[] {1});
        assertFalse(manager.setNotification(SERVICE, UNKNOWN, true));
        assertEquals(List.of(), events);
        // Null shows that no write reached the client.
        assertEquals(null, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void callsThatNeedALinkAreIgnoredOrRefusedWithoutOne() {
        // Without a link, disconnect reports nothing.
        manager.disconnect();
        manager.connect(0);
        // connect(0) never brought the link up, so reporting is refused.
        assertFalse(manager.setRssiReporting(true));
        assertEquals(List.of(), events);
    }
}
