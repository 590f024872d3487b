package com.minozo.trackernew.utils;

public class CalculateHelper {
    private static final float MILES_PER_KM = 0.621371f;

    /**
     * Also turns km/h into mph.
     */
    public static float kmToMile(float km) {
        return km * MILES_PER_KM;
    }
}
