/*
 * Stand-in for the device: a Bluetooth LE Cycling Speed and Cadence sensor, played on Robolectric's
 * Bluetooth shadows. It advertises its name, accepts every GATT connection the app makes, offers
 * the CSC service (CSC Measurement, notified) and the Battery service, answers a battery read with
 * its level, sends the CSC Measurements that its caller builds from wheel and crank counts, and
 * drops the link, with or without an error status.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class CscSensor {
    public static final String NAME = "RB CSC 01";
    private static final String BASE_UUID = "-0000-1000-8000-00805f9b34fb";

    private final String mac;
    private final BluetoothDevice device;
    private final BluetoothGattService csc = new BluetoothGattService(uuid(0x1816), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService battery = new BluetoothGattService(uuid(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid(0x2A5B),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(uuid(0x2902),
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    private BluetoothGatt gatt;

    public CscSensor(String mac, int batteryLevel) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        measurement.addDescriptor(clientConfig);
        csc.addCharacteristic(measurement);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(uuid(0x2A19),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{(byte) batteryLevel});
        battery.addCharacteristic(level);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            ShadowBluetoothGatt link = shadowOf(newGatt);
            link.addDiscoverableService(csc);
            link.addDiscoverableService(battery);
            link.allowCharacteristicNotification(measurement);
            link.notifyConnection(mac);
        });
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x", shortUuid) + BASE_UUID);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The next scan finds the sensor, and so does a scan running now.
     */
    public void advertise() {
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        ByteBuffer data = ByteBuffer.allocate(name.length + 5);
        data.put(new byte[]{2, 0x01, 0x06, (byte) (name.length + 1), 0x09}).put(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(data.array()), -60, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * A measurement with wheel and crank data. False while the app has not turned notifications on.
     */
    public boolean send(long wheelRevolutions, int wheelEventTime, int crankRevolutions, int crankEventTime) {
        ByteBuffer value = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        value.put((byte) 0x03).putInt((int) wheelRevolutions).putShort((short) wheelEventTime)
                .putShort((short) crankRevolutions).putShort((short) crankEventTime);
        return notifyApp(value.array());
    }

    /**
     * A measurement with crank data only.
     */
    public boolean sendCrank(int crankRevolutions, int crankEventTime) {
        ByteBuffer value = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
        value.put((byte) 0x02).putShort((short) crankRevolutions).putShort((short) crankEventTime);
        return notifyApp(value.array());
    }

    private boolean notifyApp(byte[] value) {
        if (gatt == null || !shadowOf(gatt).isConnected()
                || !Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, clientConfig.getValue())) {
            return false;
        }
        measurement.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        return true;
    }

    /**
     * The link is lost, as when the sensor goes out of range.
     */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    /**
     * The link ends with an error status of the phone's stack, such as 8 for a link timeout.
     */
    public void dropLink(int status) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }
}
