/*
 * Carries one reading of wheel and crank counts, each with its last recorded time, plus the time
 * the reading was created. It can be passed between Android components as a Parcelable.
 */
package com.minozo.trackernew.entry;

import android.os.Parcel;
import android.os.Parcelable;

public class RideInfo implements Parcelable {

    private int wheel; //轮子个数
    private int wheelTime; //轮子上次记录时间
    private int crank; //曲柄个数
    private int crankTime; //曲柄上次记录时间
    private long createTime; //创建时间

    /**
     * Takes createTime first, although that field is declared last.
     */
    public RideInfo(long createTime, int wheel, int wheelTime, int crank, int crankTime) {
        this.wheel = wheel;
        this.wheelTime = wheelTime;
        this.crank = crank;
        this.crankTime = crankTime;
        this.createTime= createTime;

    }

    public int getWheel() {
        return wheel;
    }

    public void setWheel(int wheel) {
        this.wheel = wheel;
    }

    public int getWheelTime() {
        return wheelTime;
    }

    public void setWheelTime(int wheelTime) {
        this.wheelTime = wheelTime;
    }

    public int getCrank() {
        return crank;
    }

    public void setCrank(int crank) {
        this.crank = crank;
    }

    public int getCrankTime() {
        return crankTime;
    }

    public void setCrankTime(int crankTime) {
        this.crankTime = crankTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes createTime, wheel, wheelTime, crank and crankTime in that order. The private
        // Parcel constructor reads them in the same order, so a new field must go in at the same
        // place in both.
        dest.writeLong(this.createTime);
        dest.writeInt(this.wheel);
        dest.writeInt(this.wheelTime);
        dest.writeInt(this.crank);
        dest.writeInt(this.crankTime);
    }

    private RideInfo(Parcel source){
        this.createTime = source.readLong();
        this.wheel = source.readInt();
        this.wheelTime = source.readInt();
        this.crank = source.readInt();
        this.crankTime = source.readInt();
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the private Parcel
     * constructor.
     */
    public static final Creator<RideInfo> CREATOR = new Creator<RideInfo>() {

        @Override
        public RideInfo createFromParcel(Parcel source) {
            return new RideInfo(source);
        }

        @Override
        public RideInfo[] newArray(int i) {
            return new RideInfo[i];
        }
    };
}
