package com.minozo.trackernew.bles.scanner;

import java.nio.charset.StandardCharsets;

/**
 * Advertising data of one scan hit: length-type-value structures, of which the local name is read.
 */
public class ScanRecord {
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;

    private final byte[] bytes;
    private final String deviceName;

    private ScanRecord(byte[] bytes, String deviceName) {
        this.bytes = bytes;
        this.deviceName = deviceName;
    }

    /**
     * Reads structures until a zero length or the end of the bytes; a structure that runs past the
     * end is not read.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        String name = null;
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if (type == DATA_TYPE_LOCAL_NAME_COMPLETE || type == DATA_TYPE_LOCAL_NAME_SHORT && name == null) {
                name = new String(scanRecord, i + 2, length - 1, StandardCharsets.UTF_8);
            }
            i += length + 1;
        }
        return new ScanRecord(scanRecord, name);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
