/*
 * Checks a dotted IPv4 string and returns it normalized. Returns null when it is empty, does not
 * have exactly four parts, or has a part that does not parse to 0 to 255.
 */
package com.rennebex.lib.network;

import android.text.TextUtils;

public final class NetworkUtility {
    // IPv4
    public static String getIPv4Address(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }

        String[] splitResult = null;
        try {
            splitResult = address.split("\\.");
        } catch (Exception e) {
            return null;
        }

        if (splitResult == null) {
            return null;
        }

        if (splitResult.length != 4) {
            return null;
        }

        try {
            int value = 0;

            for (int i = 0; i < 4; i++) {
                value = Integer.parseInt(splitResult[i]);

                if (value < 0 || value > 255) {
                    return null;
                }

                splitResult[i] = String.valueOf(value);
            }
        } catch (Exception e) {
            return null;
        }

        return (splitResult[0] + "." + splitResult[1] + "." + splitResult[2] + "." + splitResult[3]);
    }
}
