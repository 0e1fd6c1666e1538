/*
 * Static helpers that test whether a string is blank and order two dotted version names
 * numerically, part by part.
 */
package com.drateria.sdk.model.help;

/**
 * String checks and version comparison.
 */
public class StringHelper {

    public static boolean isNullOrWhiteSpace(String value) {
        // trim strips every leading and trailing character at or below a space, so a tab-only or
        // space-only value counts as blank.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Compares dotted version names part by part as numbers: -1, 0 or 1.
     */
    public static int compareVersionNames(String oldVersionName, String newVersionName) {
        String[] oldNumbers = oldVersionName.split("\\.");
        String[] newNumbers = newVersionName.split("\\.");
        int max = Math.max(oldNumbers.length, newNumbers.length);
        for (int i = 0; i < max; i++) {
            // A part missing from the shorter name counts as 0, so "1.2" equals "1.2.0". Parts
            // compare as numbers: "1.10" against "1.9" gives 1. A non-numeric part throws
            // NumberFormatException.
            int oldNumber = i < oldNumbers.length ? Integer.parseInt(oldNumbers[i].trim()) : 0;
            int newNumber = i < newNumbers.length ? Integer.parseInt(newNumbers[i].trim()) : 0;
            if (oldNumber != newNumber) {
                return oldNumber < newNumber ? -1 : 1;
            }
        }
        return 0;
    }
}
