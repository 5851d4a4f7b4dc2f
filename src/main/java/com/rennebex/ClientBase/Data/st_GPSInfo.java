/*
 * Packs latitude, longitude and altitude into a 24-byte buffer as three 8-byte doubles at 0, 8 and
 * 16 via DataConverter; any failure returns null.
 */
package com.rennebex.ClientBase.Data;

import com.rennebex.lib.common.DataConverter;

public class st_GPSInfo {
    public double latitude;
    public double longitude;
    public double altitude;

    public static int size = 24;

    public byte[] getBytes(){
        byte[] bytes = null;
        try
        {
            bytes = new byte[size];
            DataConverter.doubleToBytes(bytes, 0, latitude);
            DataConverter.doubleToBytes(bytes, 8, longitude);
            DataConverter.doubleToBytes(bytes, 8*2, altitude);
        }
        catch (Exception e)
        {
            bytes = null;
        }
        return bytes;
    }
}
