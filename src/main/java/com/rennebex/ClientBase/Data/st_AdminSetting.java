/*
 * Converts an admin setting between an object and a 207-byte buffer: three one-byte flags at 0 to
 * 2, a 200-byte message at 3 and a day-count int at 203, read and written through DataConverter.
 */
package com.rennebex.ClientBase.Data;

import com.rennebex.lib.common.DataConverter;

public class st_AdminSetting {
    public char bEnable;
    public char bLockDownEnable;
    public char TimeLockEnable;
    public String strMessage;
    public int nDaysCount;
    //200+1+1+1+4
    public static int size = 207;

    public static st_AdminSetting load(byte[] data){
        st_AdminSetting adminSetting = new st_AdminSetting();
        int offset = 0;
        int length = 1;
        // A negative byte sign-extends into the char, so 0x80 becomes 0xFF80; the cast back to
        // byte on write restores 0x80.
        adminSetting.bEnable = (char)data[offset];

        offset += length;
        length = 1;
        adminSetting.bLockDownEnable =(char) data[offset];

        offset += length;
        length = 1;
        adminSetting.TimeLockEnable =(char) data[offset];

        offset += length;
        length = 200;
        // The message is not cut at a zero byte, so its zero padding stays in the string.
        adminSetting.strMessage = new String(data, offset, length);

        offset += length;
        adminSetting.nDaysCount = DataConverter.bytesToInt( data, offset );

        return adminSetting;
    }

    public byte[] getAdminSettingToByte() {
        byte[] data = null;
        try {
            // Bytes the message does not reach stay zero. A message over 200 chars keeps its first
            // 200, one byte per char.
            data = new byte[size];

            data[0] = (byte) this.bEnable;
            data[1] = (byte) this.bLockDownEnable;
            data[2] = (byte) this.TimeLockEnable;

            if(this.strMessage != null) {
                if (this.strMessage.length() != 0)
                    this.strMessage.getBytes(0, (this.strMessage.length() > 200 ? 200 : this.strMessage.length()), data, 3);
                DataConverter.intToBytes(data, 203, this.nDaysCount );
            }else {
                // With no message the int still goes to offset 203, where load reads it.
                DataConverter.intToBytes(data, 203, this.nDaysCount);
            }

        }catch(Exception e) {
            data = null;
        }
        return data;
    }
}
