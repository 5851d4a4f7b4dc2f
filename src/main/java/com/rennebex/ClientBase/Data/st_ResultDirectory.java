package com.rennebex.ClientBase.Data;

import com.rennebex.lib.common.DataConverter;

public class st_ResultDirectory {
    public String szDirName;
    public int nResultType;
    public int nFileCount;

    /**
     * Layout: 32-byte name, then a type int at 32 and a count int at 36. The name ends at its first
     * zero byte or fills all 32.
     */
    public static st_ResultDirectory load(byte[] data){
        st_ResultDirectory resultDirectory = new st_ResultDirectory();
        int offset = 0;
        int length = 32;

        resultDirectory.szDirName = new String(data, offset, length);
        if (resultDirectory.szDirName.indexOf(0) != -1)
            resultDirectory.szDirName = resultDirectory.szDirName.substring(0, resultDirectory.szDirName.indexOf(0));

        offset += length;
        length = 4;
        resultDirectory.nResultType = DataConverter.bytesToInt( data, offset );

        offset += length;
        resultDirectory.nFileCount = DataConverter.bytesToInt( data, offset );

        return resultDirectory;
    }

    public byte[] getBytes(){
        byte[] data = null;
        try {
            data = new byte[32+4+4];
            if(this.szDirName != null) {
                // Uses the platform-default encoding. A name longer than 32 bytes is cut to its slot.
                System.arraycopy( this.szDirName.getBytes(), 0,
                    data, 0, Math.min(this.szDirName.getBytes().length, 32) );

            }

            DataConverter.intToBytes(data, 32, nResultType);
            DataConverter.intToBytes(data, 36, nFileCount);

        }catch(Exception e) {
            data = null;
        }
        return data;
    }
}
