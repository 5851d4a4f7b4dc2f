/*
 * Maps a file entry to and from a 520-byte layout: 256 bytes of folder text, 256 bytes of name
 * text, then Index at 512 and Length at 516, both converted by DataConverter.
 */
package com.rennebex.ClientBase.Data;

import com.rennebex.lib.common.DataConverter;

public class st_TestsetFile2 {
    public String Folder;
    public String Name;
    public int Index;
    public int Length;
    public static st_TestsetFile2 load(byte[] rawData){
        st_TestsetFile2 v = new st_TestsetFile2();
        var len = 0;
        // Scans for the first zero byte. The length includes that zero, and trim removes it. With
        // no zero in the 256 bytes, len stays 0 and Folder becomes empty.
        for (var i = 0; i < 256; i++) {
            if(rawData[len+i] == 0){
                len = i+1;
                break;
            }
        }
        v.Folder = new String(rawData, 0, len).trim();
        len = 0;
        for (var i = 0; i < 256; i++) {
            if(rawData[256+i] == 0){
                len = i+1;
                break;
            }
        }
        v.Name = new String(rawData, 256, len).trim();
        len = 512;
        v.Index = DataConverter.bytesToInt(rawData,len);
        len += 4;
        v.Length = DataConverter.bytesToInt(rawData,len);

        return v;
    }

    public byte[] getBytes(){
        byte[] v = null;
        try {
            v = new byte[st_TestsetFile2.size];
            var len = 0;
            if(Folder != null) {
                // The default-charset bytes are copied without a length cap. Any exception, such
                // as writing past the 520-byte buffer, makes getBytes return null.
                System.arraycopy(Folder.getBytes(), 0, v, len, Folder.getBytes().length);
            }
            len += 256;
            if(Name != null) {
                System.arraycopy(Name.getBytes(), 0, v, len, Name.getBytes().length);
            }
            len += 256;
            DataConverter.intToBytes(v, len, Index);
            len += 4;
            DataConverter.intToBytes(v, len, Length);
        }catch (Exception e){
            v = null;
        }

        return v;
    }

    public static int size = 256+256+4+4;
}
