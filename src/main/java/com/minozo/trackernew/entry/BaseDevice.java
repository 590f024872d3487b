/*
 * Holds one sensor's name, mac, signal strength, advertising bytes, last connection time and
 * profile type, made from a scan hit or a stored row and passed between components as a
 * Parcelable.
 */
package com.minozo.trackernew.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.minozo.trackernew.bles.scanner.ScanRecord;

/**
 * A found or remembered sensor. The raw advertising bytes travel in the parcel; the parsed record
 * does not, and can be made again with ScanRecord.parseFromBytes.
 */
public class BaseDevice implements Parcelable {

    private String name;
    private String mac;
    private int rssi;
    private byte[] scanRecordBytes;
    private ScanRecord scanRecord;
    private long connectedTime; //最后连接时间（秒）
    /**
     * Neither the constructor nor a setter sets it, so it is 0 except on an instance read from a
     * parcel.
     */
    private int profileType;

    public BaseDevice(String name, String mac, int rssi, byte[] scanRecordBytes, ScanRecord scanRecord) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        this.scanRecordBytes = scanRecordBytes;
        this.scanRecord = scanRecord;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public long getConnectedTime() {
        return connectedTime;
    }

    public void setConnectedTime(long connectedTime) {
        this.connectedTime = connectedTime;
    }

    public int getProfileType() {
        return profileType;
    }

    /**
     * Returns the raw advertising bytes, not the parsed record; null for devices read back by
     * DbBaseDevice.findAll.
     */
    public byte[] getScanRecord() {
        return scanRecordBytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads in exactly this order.
        dest.writeString(name);
        dest.writeString(mac);
        dest.writeInt(rssi);
        // A null array is written as such, and createByteArray gives null back for it.
        dest.writeByteArray(scanRecordBytes);
        dest.writeLong(connectedTime);
        dest.writeInt(profileType);
    }

    /**
     * Used through CREATOR; the field scanRecord is left null.
     */
    private BaseDevice(Parcel source) {
        name = source.readString();
        mac = source.readString();
        rssi = source.readInt();
        scanRecordBytes = source.createByteArray();
        connectedTime = source.readLong();
        profileType = source.readInt();
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild instances from a parcel.
     */
    public static final Creator<BaseDevice> CREATOR = new Creator<BaseDevice>() {

        @Override
        public BaseDevice createFromParcel(Parcel source) {
            return new BaseDevice(source);
        }

        @Override
        public BaseDevice[] newArray(int i) {
            return new BaseDevice[i];
        }
    };
}
