/*
 * Holds the figures of one ride as floats: current, average, maximum and minimum speed, then
 * distance, then current, average, maximum and minimum crank. DbRideRecord fills it from nine
 * columns and reads it back through the getters. It is also Parcelable and writes and reads the
 * nine floats in one fixed order.
 */
package com.minozo.trackernew.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describe:记录
 */
public class RideRecord implements Parcelable {


    private float speed;
    private float avgSpeed;
    private float maxSpeed;
    private float minSpeed;
    private float distance;
    private float crank;
    private float avgCrank;
    private float maxCrank;
    private float minCrank;


    /**
     * Arguments come as speed, avg, max, min, then distance, then crank, avg, max, min;
     * DbRideRecord.findAll passes them in this order.
     */
    public RideRecord(float speed, float avgSpeed, float maxSpeed, float minSpeed, float distance, float crank, float avgCrank, float maxCrank, float minCrank) {
        this.speed = speed;
        this.avgSpeed = avgSpeed;
        this.maxSpeed = maxSpeed;
        this.minSpeed = minSpeed;
        this.distance = distance;
        this.crank = crank;
        this.avgCrank = avgCrank;
        this.maxCrank = maxCrank;
        this.minCrank = minCrank;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public float getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(float minSpeed) {
        this.minSpeed = minSpeed;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getCrank() {
        return crank;
    }

    public void setCrank(float crank) {
        this.crank = crank;
    }

    public float getAvgCrank() {
        return avgCrank;
    }

    public void setAvgCrank(float avgCrank) {
        this.avgCrank = avgCrank;
    }

    public float getMaxCrank() {
        return maxCrank;
    }

    public void setMaxCrank(float maxCrank) {
        this.maxCrank = maxCrank;
    }

    public float getMinCrank() {
        return minCrank;
    }

    public void setMinCrank(float minCrank) {
        this.minCrank = minCrank;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array fixes the parcel order, and each value is written as one float, nine in all.
        float[] fargs = {speed, avgSpeed, maxSpeed, minSpeed, distance, crank,
                avgCrank, maxCrank, minCrank};
        for (int i = 0; i < fargs.length; i++) {
            dest.writeFloat(fargs[i]);
        }
    }

    private RideRecord(Parcel parcel) {
        // Reads exactly nine floats to match the array length in writeToParcel. Changing one count
        // without the other shifts every later field.
        float[] out = new float[9];
        for (int i = 0; i < out.length; i++) {
            out[i] = parcel.readFloat();
        }
        // Indices follow the write order; for example, maxSpeed is the third float written, so it
        // comes back from out[2].
        speed = out[0];
        avgSpeed = out[1];
        maxSpeed = out[2];
        minSpeed = out[3];
        distance = out[4];
        crank = out[5];
        avgCrank = out[6];
        maxCrank = out[7];
        minCrank = out[8];

    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the private constructor
     * that reads the nine floats.
     */
    public static final Creator<RideRecord> CREATOR = new Creator<RideRecord>() {

        @Override
        public RideRecord createFromParcel(Parcel source) {
            return new RideRecord(source);
        }

        @Override
        public RideRecord[] newArray(int i) {
            return new RideRecord[i];
        }
    };


}
