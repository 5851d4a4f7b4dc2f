/*
 * Converts a device record to and from a fixed 241-byte layout: a type byte, a 16-byte serial
 * number, two 6-byte hardware addresses, then zero-padded text fields of 128, 16, 16, 20 and 32
 * bytes. getRserverDeviceInfoExtToByte writes each field at its offset and load reads it back from
 * the same offset, so those offsets and size must change together. st_TestsetAllCheckInfo places
 * this whole block at a fixed position inside its own buffer.
 */
package com.rennebex.ClientBase.Data;

public class st_RserverDeviceInfoExt {

    public char cDeviceType;

    public String szSerialNum;


    public byte[] Mac = new byte[6];

    public byte[] CMMac = new byte[6];
    public String szVersion;

    public String szTechID;

    public String TechnicianName;
    public String szCompany;
    public String szSupervisorID;

    /**
     * Returns a new size-byte buffer, or null if any step throws. Bytes left unset stay zero, and
     * that zero ends each string for load. String.getBytes(int,int,byte[],int) keeps only the low
     * eight bits of each char, and each string is cut to its field width.
     */
    public byte[] getRserverDeviceInfoExtToByte() {
        byte[] buffer  = null;
        try {
            buffer  = new byte[size];
            int offset = 0;
            buffer [offset] = (byte)cDeviceType;
            offset++;
            // When szSerialNum is null, every field from the serial number through szCompany is
            // skipped and left zero, so only cDeviceType and szSupervisorID are written.
            if(szSerialNum != null) {
                if (szSerialNum.length() != 0) {
                    szSerialNum.getBytes(0, szSerialNum.length() > 16 ? 16 : szSerialNum.length(), buffer , offset);
                }
                offset+=16;

                if(Mac != null)
                {
                    // Mac goes at the fixed offset 17 (one type byte plus 16 serial bytes) and
                    // CMMac goes at 23, whatever the running offset holds.
                    System.arraycopy(Mac, 0, buffer , 17, Mac.length);
                }
                offset+=6;

                if(CMMac != null)
                {
                    System.arraycopy(CMMac, 0, buffer , 23, CMMac.length);
                }
                offset+=6;

                if (szVersion != null) {
                    if (szVersion.length() != 0) {
                        szVersion.getBytes(0, szVersion.length() > 128 ? 128 : szVersion.length(), buffer , offset);
                    }
                }
                offset += 128;

                if (szTechID != null) {
                    if (szTechID.length() != 0) {
                        szTechID.getBytes(0, szTechID.length() > 16 ? 16 : szTechID.length(), buffer , offset);
                    }
                }
                offset += 16;

                if (TechnicianName != null) {
                    if (TechnicianName.length() != 0) {
                        TechnicianName.getBytes(0, TechnicianName.length() > 16 ? 16 : TechnicianName.length(), buffer , offset);
                    }
                }
                offset += 16;


                if (szCompany != null) {
                    if (szCompany.length() != 0) {
                        szCompany.getBytes(0, szCompany.length() > 20 ? 20 : szCompany.length(), buffer , offset);
                    }
                }
            }
            // Set outright rather than advanced, because the branch above may be skipped: 1 + 16 +
            // 6 + 6 + 128 + 16 + 16 + 20 = 209, and 209 + 32 ends at 241.
            offset = 209;

            if (szSupervisorID != null) {
                if (szSupervisorID.length() != 0) {
                    szSupervisorID.getBytes(0, szSupervisorID.length() > 32 ? 32 : szSupervisorID.length(), buffer , offset);
                }
            }

        } catch (Exception e) {
            buffer  = null;
        }

        return buffer ;
    }

    /**
     * Expects at least 241 bytes. Each string ends at its first zero byte; a field that fills its
     * whole width with no zero is taken whole.
     */
    public static st_RserverDeviceInfoExt load(byte[] buffer) {
        st_RserverDeviceInfoExt rserverDeviceInfoExt = new st_RserverDeviceInfoExt();
        int offset = 0;
        // The cast widens the signed byte, so a byte of 0x80 or above gives a char from U+FF80
        // upward rather than its unsigned value.
        rserverDeviceInfoExt.cDeviceType = (char) buffer[offset];
        offset++;
        // new String(byte[],int,int) decodes with the platform default charset.
        rserverDeviceInfoExt.szSerialNum = new String(buffer, offset, 16);
        if (rserverDeviceInfoExt.szSerialNum.indexOf(0) != -1)
            rserverDeviceInfoExt.szSerialNum = rserverDeviceInfoExt.szSerialNum.substring(0,rserverDeviceInfoExt.szSerialNum.indexOf(0));
        offset += 16;
        System.arraycopy(buffer, offset, rserverDeviceInfoExt.Mac, 0,6);
        offset += 6;
        System.arraycopy(buffer, offset, rserverDeviceInfoExt.CMMac, 0,6);
        offset += 6;
        rserverDeviceInfoExt.szVersion = new String(buffer, offset, 128);
        if (rserverDeviceInfoExt.szVersion.indexOf(0) != -1)
            rserverDeviceInfoExt.szVersion = rserverDeviceInfoExt.szVersion.substring(0,rserverDeviceInfoExt.szVersion.indexOf(0));
        offset += 128;
        rserverDeviceInfoExt.szTechID = new String(buffer, offset, 16);
        if (rserverDeviceInfoExt.szTechID.indexOf(0) != -1)
            rserverDeviceInfoExt.szTechID = rserverDeviceInfoExt.szTechID.substring(0,rserverDeviceInfoExt.szTechID.indexOf(0));
        offset += 16;
        rserverDeviceInfoExt.TechnicianName = new String(buffer, offset, 16);
        if (rserverDeviceInfoExt.TechnicianName.indexOf(0) != -1)
            rserverDeviceInfoExt.TechnicianName = rserverDeviceInfoExt.TechnicianName.substring(0,rserverDeviceInfoExt.TechnicianName.indexOf(0));
        offset += 16;
        rserverDeviceInfoExt.szCompany = new String(buffer, offset, 20);
        if (rserverDeviceInfoExt.szCompany.indexOf(0) != -1)
            rserverDeviceInfoExt.szCompany = rserverDeviceInfoExt.szCompany.substring(0,rserverDeviceInfoExt.szCompany.indexOf(0));
        offset += 20;
        // The supervisor field spans bytes 209 to 240, the last bytes that load reads.
        rserverDeviceInfoExt.szSupervisorID = new String(buffer, offset, 32);
        if (rserverDeviceInfoExt.szSupervisorID.indexOf(0) != -1)
            rserverDeviceInfoExt.szSupervisorID = rserverDeviceInfoExt.szSupervisorID.substring(0,rserverDeviceInfoExt.szSupervisorID.indexOf(0));

        return rserverDeviceInfoExt;
    }

    /**
     * The sum of all field widths; the writer, load and the layout of st_TestsetAllCheckInfo all
     * rely on it.
     */
    public static int size = 241;
}
