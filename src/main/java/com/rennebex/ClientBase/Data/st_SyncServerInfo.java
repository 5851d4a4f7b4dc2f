/*
 * Converts a server name, a location and six ints to and from a 124-byte layout: two zero-padded
 * 50-byte text fields at offsets 0 and 50, then six four-byte ints from offset 100, each converted
 * by DataConverter. The writer and load use the same offsets, and st_TestsetAllCheckInfo places
 * this block directly after its four-byte status prefix.
 */
package com.rennebex.ClientBase.Data;

import com.rennebex.lib.common.DataConverter;

public class st_SyncServerInfo {
    public String szServerName;
    public String szServerLocation;

    public int[] nArrDate = new int[6];

    /**
     * Returns null if any step throws. Strings longer than 50 chars are cut, and only the low
     * eight bits of each char are stored.
     */
    public byte[] getSyncServerInfoToByte() {
        byte[] buffer = null;
        try {
            buffer = new byte[st_SyncServerInfo.size];
            int offset = 0;
            if (szServerName != null) {
                if (szServerName.length() != 0) {
                    szServerName.getBytes(0, szServerName.length() > 50 ? 50 : szServerName.length(), buffer, offset);
                }
            }
            offset += 50;

            if (szServerLocation != null) {
                if (szServerLocation.length() != 0) {
                    szServerLocation.getBytes(0, szServerLocation.length() > 50 ? 50 : szServerLocation.length(), buffer, offset);
                }
            }
            offset += 50;

            if (nArrDate != null) {
                for (int k = 0; k < nArrDate.length; k++) {
                    // The k-th int goes at 100 + 4k, so the sixth one ends at byte 124, the size.
                    DataConverter.intToBytes(buffer, offset + k * 4, nArrDate[k]);
                }
            }
        } catch (Exception e) {
            buffer = null;
        }

        return buffer;
    }

    /**
     * Each string ends at its first zero byte; a 50-byte name with no zero is taken whole.
     */
    public static st_SyncServerInfo load(byte[] buffer) {
        st_SyncServerInfo svrinfo = new st_SyncServerInfo();
        int offset = 0;
        svrinfo.szServerName = new String(buffer, offset, 50);
        if (svrinfo.szServerName.indexOf(0) != -1)
            svrinfo.szServerName = svrinfo.szServerName.substring(0, svrinfo.szServerName.indexOf(0));
        offset += 50;
        svrinfo.szServerLocation = new String(buffer, offset, 50);
        if (svrinfo.szServerLocation.indexOf(0) != -1)
            svrinfo.szServerLocation = svrinfo.szServerLocation.substring(0, svrinfo.szServerLocation.indexOf(0));
        offset += 50;

        // Reads nArrDate.length ints, which is six, one every four bytes from offset 100.
        for (int k = 0; k < svrinfo.nArrDate.length; k++) {
            svrinfo.nArrDate[k] = DataConverter.bytesToInt(buffer, offset);
            offset += 4;
        }

        return svrinfo;
    }

    public static int size = 124;
}
