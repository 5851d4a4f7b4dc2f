/*
 * Maps a result summary to and from 264 bytes: a 256-byte zero-padded name, then ResultType at 256
 * and FileCount at 260, both converted by DataConverter.
 */
package com.rennebex.ClientBase.Data;

import com.rennebex.lib.common.DataConverter;

public class st_TestsetResultInfoMin2 {
    public String ResultName;
    public int ResultType;
    public int FileCount;

    public static st_TestsetResultInfoMin2 load(byte[] rawData){
        st_TestsetResultInfoMin2 v = new st_TestsetResultInfoMin2();
        var len = 0;
        v.ResultName = new String(rawData, len, 256);
        // Needs a zero byte among the 256 name bytes. Otherwise indexOf returns -1 and substring
        // throws, so load fails instead of returning a record.
        v.ResultName = v.ResultName.substring(0,v. ResultName.indexOf(0));
        len = 256;
        v.ResultType = DataConverter.bytesToInt(rawData,len);
        len += 4;
        v.FileCount = DataConverter.bytesToInt(rawData,len);
        return v;
    }

    public byte[] getBytes(){
        byte[] v = null;
        try {
            v = new byte[256 + 4 + 4];
            var len = 0;
            if (ResultName != null) {
                // The name's default-charset bytes are copied uncut, and any exception makes the
                // method return null.
                System.arraycopy(ResultName.getBytes(), 0, v, len, ResultName.getBytes().length);
            }
            len += 256;
            DataConverter.intToBytes(v, len, ResultType);
            len += 4;
            DataConverter.intToBytes(v, len, FileCount);
        }catch (Exception e){
            v = null;
        }
        return v;
    }


}
