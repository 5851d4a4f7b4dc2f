/*
 * Moves region, district and system names between an object and a 384-byte buffer of three
 * 128-byte slots at 0, 128 and 256. Names are written one byte per char and read back up to each
 * slot's first zero byte.
 */
package com.rennebex.ClientBase.Data;

public class st_OrgChartInfo {
    public String szRegion;
    public String szDistrict;
    public String szSystem;
    public static int size = 384;

    public byte[] getOrgChartInfoToByte(){
        byte[] data = null;
        try {
            data = new byte[size];
            // A name over 128 chars keeps its first 128. A null or empty name leaves its slot
            // zero, which load reads as an empty string.
            if(this.szRegion != null)
            {
                if(this.szRegion.length() != 0)
                    this.szRegion.getBytes(0, (this.szRegion.length() > 128 ? 128 : this.szRegion.length()), data, 0);
            }

            if(this.szDistrict != null)
            {
                if(this.szDistrict.length() != 0)
                    this.szDistrict.getBytes(0, (this.szDistrict.length() > 128 ? 128 : this.szDistrict.length()), data, 128);
            }

            if(this.szSystem != null)
            {
                if(this.szSystem.length() != 0)
                    this.szSystem.getBytes(0, (this.szSystem.length() > 128 ? 128 : this.szSystem.length()), data, 128 + 128);
            }
        }catch (Exception e){
            // Any exception makes the whole result null, not a partly filled buffer.
            data = null;
        }
        return data;
    }

    /**
     * data must hold at least 384 bytes; a shorter buffer makes one of the new String calls throw.
     */
    public static st_OrgChartInfo load(byte[] data){
        st_OrgChartInfo orgChartInfo = new st_OrgChartInfo();
        int offset = 0;
        int length;

        offset = 0;
        length = 128;
        orgChartInfo.szRegion = new String(data, offset, length);
        // Each slot ends at its first zero byte. A name filling all 128 bytes is taken whole.
        if (orgChartInfo.szRegion.indexOf(0) != -1)
            orgChartInfo.szRegion = orgChartInfo.szRegion.substring(0,orgChartInfo.szRegion.indexOf(0));

        offset += length;
        length = 128;
        orgChartInfo.szDistrict = new String(data, offset, length);
        if (orgChartInfo.szDistrict.indexOf(0) != -1)
            orgChartInfo.szDistrict = orgChartInfo.szDistrict.substring(0,orgChartInfo.szDistrict.indexOf(0));

        offset += length;
        length = 128;
        orgChartInfo.szSystem = new String(data, offset, length);
        if (orgChartInfo.szSystem.indexOf(0) != -1)
            orgChartInfo.szSystem = orgChartInfo.szSystem.substring(0,orgChartInfo.szSystem.indexOf(0));

        return orgChartInfo;
    }
}
