/*
 * Reads a 37-byte block: a 32-byte password with spaces and zero bytes trimmed, the port at 32
 * converted by DataConverter, and enabled, which is true only when byte 36 equals 1.
 */
package com.rennebex.ClientBase.Data;

import com.rennebex.lib.common.DataConverter;

public class st_VNCInfo {
    public String pwd; // max length 32
    public int port;
    public boolean enabled;

    public static st_VNCInfo load(byte[] rawData){
        st_VNCInfo v = new st_VNCInfo();
        var len = 0;
        v.pwd = new String(rawData, len, 32).trim();
        len += 32;
        v.port = DataConverter.bytesToInt(rawData,len);
        len += 4;
        v.enabled = rawData[len] == 1;

        return v;
    }
    public static int size = 32+4+1;

}
