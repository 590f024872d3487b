/*
 * Holds one stored ride: the device mac, the start time and total time as longs, and a RideRecord
 * with speed, crank and distance figures. DbRideRecord reads and writes rows through these fields
 * and formats startDate into its date column, so the setters change what the next write stores.
 */
package com.minozo.trackernew.entry;

public class RideHistory {

    private String mac;
    private long startDate;
    private long totalTime;
    private RideRecord rideRecord;

    public RideHistory(String mac, long startDate, long totalTime, RideRecord rideRecord) {
        this.mac = mac;
        this.startDate = startDate;
        this.totalTime = totalTime;
        this.rideRecord = rideRecord;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public RideRecord getRideRecord() {
        return rideRecord;
    }

    public void setRideRecord(RideRecord rideRecord) {
        this.rideRecord = rideRecord;
    }
}
