package com.minozo.trackernew.bles.controllers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.minozo.trackernew.entry.RideInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.UUID;

/**
 * The link to a Cycling Speed and Cadence sensor: each CSC Measurement becomes a RideInfo.
 */
public class BrController extends BaseController {
    private static final UUID CSC_SERVICE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    private static final UUID CSC_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int FLAG_WHEEL = 0x01;
    private static final int FLAG_CRANK = 0x02;
    private static BrController instance;
    private OnBrControllerListener listener;
    // The last counts and event times; a measurement without one part keeps that part's last values.
    private int wheel, wheelTime, crank, crankTime;

    public interface OnBrControllerListener {
        void onBrValueChanged(RideInfo rideInfo);
    }

    private BrController(Context context) {
        super(context);
    }

    public static synchronized BrController getInstance(Context context) {
        if (instance == null) {
            instance = new BrController(context);
        }
        return instance;
    }

    public void setOnBrControllerListener(OnBrControllerListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onServicesDiscovered(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(CSC_SERVICE);
        BluetoothGattCharacteristic measurement = service == null ? null : service.getCharacteristic(CSC_MEASUREMENT);
        if (measurement != null && gatt.setCharacteristicNotification(measurement, true)) {
            BluetoothGattDescriptor config = measurement.getDescriptor(CLIENT_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }
    }

    /**
     * Flags byte, then the wheel part (uint32 revolutions, uint16 event time) and the crank part
     * (uint16 revolutions, uint16 event time), each only where its flag is set; little-endian.
     */
    @Override
    protected void onCharacteristicChanged(UUID uuid, byte[] value) {
        if (!CSC_MEASUREMENT.equals(uuid)) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        int flags = buffer.get();
        if ((flags & FLAG_WHEEL) != 0) {
            wheel = buffer.getInt();
            wheelTime = buffer.getShort() & 0xFFFF;
        }
        if ((flags & FLAG_CRANK) != 0) {
            crank = buffer.getShort() & 0xFFFF;
            crankTime = buffer.getShort() & 0xFFFF;
        }
        if (listener != null) {
            listener.onBrValueChanged(new RideInfo(Calendar.getInstance().getTimeInMillis(), wheel, wheelTime, crank, crankTime));
        }
    }
}
