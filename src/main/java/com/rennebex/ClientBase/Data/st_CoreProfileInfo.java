/*
 * Maps one profile entry to a fixed 64-byte record and back: a 32-byte name, type and size ints at
 * 32 and 36, and six date ints at 40 through 63. DataConverter does every int conversion.
 */
package com.rennebex.ClientBase.Data;

import com.rennebex.lib.common.DataConverter;

public class st_CoreProfileInfo {
    public String szName;
    public int nType;
    public int nSize;
    public int[] nArrDate = new int[6];
    //32byte + 1 int = 36byte + 1 int = 40byte + 6 int = 24byte               ==> 64byte
    public static int size = 64;

    public static st_CoreProfileInfo load(byte[] data){
        st_CoreProfileInfo coreProfileInfo = new st_CoreProfileInfo();
        int offset = 0;
        int length;

        offset = 0;
        length = 32;
        coreProfileInfo.szName = new String(data, offset, length);
        // A 32-byte name with no zero byte is taken whole.
        if (coreProfileInfo.szName.indexOf(0) != -1)
            coreProfileInfo.szName = coreProfileInfo.szName.substring(0, coreProfileInfo.szName.indexOf(0));

        offset += length;
        length = 4;
        coreProfileInfo.nType = DataConverter.bytesToInt( data, offset );

        offset += length;
        length = 4;
        coreProfileInfo.nSize = DataConverter.bytesToInt( data, offset );

        offset += length;
        length = 4;
        // Date i sits at 40 + 4i, so the sixth is at 60 and ends on the record's last byte.
        for (int i = 0; i < coreProfileInfo.nArrDate.length; i++)
            coreProfileInfo.nArrDate[i] = DataConverter.bytesToInt( data, offset + i * length );

        return coreProfileInfo;
    }

    public byte[] getCoreProfileInfoToByte(){
        byte[] data = null;
        try {
            data = new byte[size];

            // A name over 32 chars keeps its first 32, one byte per char. A null or empty name
            // leaves the slot zero, which load reads as an empty string.
            if(this.szName != null)
            {
                if(this.szName.length() != 0)
                    this.szName.getBytes(0, (this.szName.length() > 32 ? 32 : this.szName.length()), data, 0);
            }

            DataConverter.intToBytes(data, 32, this.nType);
            DataConverter.intToBytes(data, 36, this.nSize);

            // nArrDate can hold at most six entries: a seventh would be written at 64, past the
            // buffer, and the catch then returns null. A null array leaves the dates zero.
            if(this.nArrDate != null)
                for (int i = 0; i < this.nArrDate.length; i++)
                    DataConverter.intToBytes(data, 32+4+4 + i * 4, this.nArrDate[i]);
        }catch(Exception e) {
            data = null;
        }
        return data;
    }
}
