/*
 * Carries a single status byte both ways as a one-byte buffer.
 */
package com.rennebex.ClientBase.Data;

public class st_OrgChartStatus {

    public char status;
    public static int size = 1;

    public static st_OrgChartStatus load(byte[] data){
        st_OrgChartStatus orgChartStatus = new st_OrgChartStatus();
        int offset = 0;

        // A negative byte sign-extends into the char, and the cast back to byte on write restores
        // it.
        orgChartStatus.status = (char) data[offset];

        return orgChartStatus;
    }

    public byte[] getOrgChartStatusToByte() {
        byte[] data = null;
        try {
            data = new byte[size];
            data[0] = (byte) this.status;

        }catch(Exception e) {
            data = null;
        }
        return data;
    }
}
