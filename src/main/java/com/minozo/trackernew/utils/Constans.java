/*
 * Holds shared constants: a debug flag and ready-made DecimalFormat instances that turn numbers
 * into text.
 */
package com.minozo.trackernew.utils;

import java.text.DecimalFormat;

public class Constans {
    public static final boolean IS_DEBUG = false;
    // Each name is its pattern: df_0_00 is "0.00".
    public static final DecimalFormat df_0 = new DecimalFormat("0");
    /**
     * Pads whole numbers to two digits, so 7 becomes "07".
     */
    public static final DecimalFormat df_00 = new DecimalFormat("00");
    public static final DecimalFormat df_0_0 = new DecimalFormat("0.0");
    public static final DecimalFormat df_0_00 = new DecimalFormat("0.00");
}
