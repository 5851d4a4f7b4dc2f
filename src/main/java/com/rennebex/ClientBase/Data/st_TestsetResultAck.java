/*
 * Maps a result acknowledgement to and from 264 bytes: a 256-byte zero-padded name, then
 * nResultType at 256 and Status at 260, both converted by DataConverter.
 */
package com.rennebex.ClientBase.Data;

import com.rennebex.lib.common.DataConverter;

public class st_TestsetResultAck {
    public String ResultName;
    public int nResultType;
    public int Status;
    public static st_TestsetResultAck load(byte[] rawData){
        st_TestsetResultAck v = new st_TestsetResultAck();
        var len = 0;
        v.ResultName = new String(rawData, len, 256);
        // Needs a zero byte within the 256 name bytes. With none, indexOf returns -1 and substring
        // throws.
        v.ResultName = v.ResultName.substring(0, v.ResultName.indexOf(0));
        len = 256;
        v.nResultType = DataConverter.bytesToInt(rawData,len);
        len += 4;
        v.Status = DataConverter.bytesToInt(rawData,len);
        return v;
    }

    public byte[] getBytes(){
        byte[] v = null;
        try {
            v = new byte[256 + 4 + 4];
            var len = 0;
            if (ResultName != null) {
                // Any exception here makes getBytes return null.
                System.arraycopy(ResultName.getBytes(), 0, v, len, ResultName.getBytes().length);
            }
            len += 256;
            DataConverter.intToBytes(v, len, nResultType);
            len += 4;
            DataConverter.intToBytes(v, len, Status);
        }catch (Exception e){
            v = null;
        }
        return v;
    }


}
