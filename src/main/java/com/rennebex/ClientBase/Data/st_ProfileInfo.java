/*
 * Holds up to 100 profile entries as one 6404-byte buffer: a count int at 0, then 100 fixed
 * 64-byte st_CoreProfileInfo records. Slot i starts at 4 + 64i, so slot 99 starts at 6340.
 */
package com.rennebex.ClientBase.Data;

import com.rennebex.lib.common.DataConverter;

public class st_ProfileInfo {
    public int nCount;
    public st_CoreProfileInfo[] ArrInfo = new st_CoreProfileInfo[100];
    public static int size = 4+st_CoreProfileInfo.size*100;

    public byte[] getProfileInfoToByte(){
        byte[] data = null;
        try {
            data = new byte[size];
            DataConverter.intToBytes(data, 0, nCount);
            int offset = 4;
            // If an entry's own encoder returns null, arraycopy throws and this method returns
            // null.
            for(int i = 0; i < 100; i++)
            {
                // All 100 slots are written whatever nCount says; a null entry leaves its slot zero.
                if (ArrInfo[i] != null)
                    System.arraycopy(ArrInfo[i].getCoreProfileInfoToByte(), 0, data, offset, st_CoreProfileInfo.size);
                // Advances even past a null slot so later entries keep their fixed positions.
                offset += st_CoreProfileInfo.size;
            }
        }catch(Exception e)
        {
            data = null;
        }
        return data;
    }

    public static st_ProfileInfo load(byte[] data){
        st_ProfileInfo profileInfo = new st_ProfileInfo();
        profileInfo.nCount = DataConverter.bytesToInt( data, 0 );
        int offset = 4;
        // All 100 slots are parsed regardless of nCount; an empty slot reads as an empty name.
        for(int i = 0; i < 100; i++)
        {
            // data must hold all 6404 bytes. Each slot is copied into its own 64-byte array before
            // parsing.
            byte[] temp = new byte[st_CoreProfileInfo.size];
            System.arraycopy( data, offset,
                    temp, 0, st_CoreProfileInfo.size);
            profileInfo.ArrInfo[i] = st_CoreProfileInfo.load(temp);
            offset += st_CoreProfileInfo.size;
        }

        return profileInfo;
    }

}
