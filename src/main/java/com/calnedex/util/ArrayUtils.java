/*
 * isAllZero is true only for a non-empty array in which every element is 0, so an empty array
 * gives false.
 */
package com.calnedex.util;

public abstract class ArrayUtils {
    public static boolean isAllZero(int[] values) {
        if (values.length < 1) {
            return false;
        }

        for (int i=0; i<values.length; i++) {
            if (values[i] != 0)
                return false;
        }

        return true;
    }
}
