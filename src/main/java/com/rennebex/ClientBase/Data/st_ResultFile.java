package com.rennebex.ClientBase.Data;

import com.rennebex.lib.common.DataConverter;

/**
 * Layout of 72 bytes: folder 32, file 32 at 32, block index at 64, block length at 68.
 */
public class st_ResultFile {
    public String szFolderName;
    public String szFileName;
    public int nBlockIndex;
    public int nBlockLength;

    public static int size = 32 + 32 + 4 + 4;

    public static st_ResultFile load(byte[] data){
        st_ResultFile resultFile = new st_ResultFile();
        int offset = 0;
        int length = 32;
        // length up to and including the terminator, the whole field when it has none
        int nameLength = length;

        for (int index = 0; index < length; index++) {
            if (data[offset + index] == '\0') {
                // The terminator is counted and then removed by trim(). With no terminator the
                // length stays 32, so a full 32-byte name is taken whole.
                nameLength = index + 1;
                break;
            }
        }

        resultFile.szFolderName = new String(data, offset, nameLength).trim();

        offset += length;
        length = 32;
        nameLength = length;

        for (int index = 0; index < length; index++) {
            if (data[offset + index] == '\0') {
                nameLength = index + 1;
                break;
            }
        }

        resultFile.szFileName = new String(data, offset, nameLength).trim();

        offset += length;
        length = 4;
        resultFile.nBlockIndex = DataConverter.bytesToInt( data, offset );

        offset += length;
        resultFile.nBlockLength = DataConverter.bytesToInt( data, offset );

        return resultFile;
    }

    public byte[] getBytes(){

        byte[] data = null;
        try {
            data = new byte[size];

            if(this.szFolderName != null) {
                // Default-encoded bytes, cut to the 32-byte slot.
                System.arraycopy( this.szFolderName.getBytes(), 0,
                        data, 0, Math.min(this.szFolderName.getBytes().length, 32) );
            }

            if(this.szFileName != null) {
                System.arraycopy( this.szFileName.getBytes(), 0,
                        data, 32, Math.min(this.szFileName.getBytes().length, 32) );
            }

            DataConverter.intToBytes(data, 32+32, nBlockIndex);
            DataConverter.intToBytes(data, 32+32+4, nBlockLength);

        }catch(Exception e) {
            data = null;
        }
        return data;
    }
}
