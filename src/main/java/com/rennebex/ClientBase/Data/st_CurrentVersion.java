/*
 * Carries one version string as a fixed 128-byte field, written one byte per char with zero
 * padding and read back up to its first zero byte.
 */
package com.rennebex.ClientBase.Data;

public class st_CurrentVersion {
    public String CurrentVersion;
    public static int size = 128;

    public byte[] getCurrentVersionToByte(){
        byte[] data = null;
        try
        {
            data = new byte[size];
            // Null or empty text leaves all 128 bytes zero, which load reads back as an empty
            // string. Longer text keeps its first 128 chars.
            if(this.CurrentVersion != null)
            {
                if(this.CurrentVersion.length() != 0)
                    this.CurrentVersion.getBytes(0, (this.CurrentVersion.length() > 128 ? 128 : this.CurrentVersion.length()), data, 0);
            }
        }catch(Exception e)
        {
            data = null;
        }
        return data;
    }

    public static st_CurrentVersion load(byte[] data){
        st_CurrentVersion version = new st_CurrentVersion();
        int offset = 0;
        int length;

        offset = 0;
        length = 128;
        version.CurrentVersion = new String(data, offset, length);
        // A version filling all 128 bytes has no terminator and is taken whole.
        if (version.CurrentVersion.indexOf(0) != -1)
            version.CurrentVersion = version.CurrentVersion.substring(0,version.CurrentVersion.indexOf(0));

        return version;
    }
}
