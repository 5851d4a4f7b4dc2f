/*
 * Holds one device's identity and technician details and moves them between three forms:
 * fixed-layout byte buffers built field by field with zero padding, byte buffers parsed back into
 * a new instance, and a Java-serialized copy kept in a file. The old and new layouts differ in
 * slot sizes. The old one uses a 128-byte version, 16-byte technician slots and a 20-byte company
 * slot, while the new one uses 256 and 64 each. Each encoder writes fields at offsets summed from
 * the slots before them, and each parser walks the same order with a running offset. save and the
 * no-argument load meet at savedPath, so what save writes is what load returns.
 */
package com.rennebex.ClientBase.Data;

import com.rennebex.v_connect.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DeviceInfo implements Serializable {
    /**
     * Full length of a buffer parsed by new_load with all three optional trailing fields: 509
     * fixed bytes plus 32 + 32 + 16 gives 589.
     */
    public static final int newVersionLen = 0x24D;
    /**
     * Same total for the old layout parsed by load: 241 fixed bytes plus 32 + 32 + 16 gives 321.
     */
    public static final int oldVerSionLen = 0x141;

    /**
     * Evaluated once when the class is first used, so App.sharedInstance must already be set by
     * then.
     */
    public static String savedPath = App.sharedInstance.getExternalFilesDir(null) + "/DeviceInfo.data";

    public byte cDeviceType;
    public String szSerialNum;
    /**
     * Six-byte slots in every layout. The encoders copy Mac.length and CMMac.length bytes, so both
     * arrays are expected to stay six bytes long.
     */
    public byte[] Mac = new byte[6];
    public byte[] CMMac = new byte[6];
    public String szVersion;
    public String szTechID = "";
    public String TechnicianName = "";
    public String szCompany;
    /**
     * Stays null when a parsed buffer ends before its slot.
     */
    public String supervisorId;
    public String serverAddress = "";
    /**
     * Set only by new_load, so it tells which layout produced this instance; load and a fresh
     * object leave it false.
     */
    public boolean newVersion = false;
    /**
     * Keeps its empty default when a parsed buffer is too short to hold this field.
     */
    public String deviceName = "";
    public String newSerialNum = "";

    /**
     * Builds the 241-byte old-layout buffer: type at 0, serial at 1, Mac at 17, CMMac at 23,
     * version at 29, technician ID at 157, technician name at 173, company at 189 and supervisorId
     * at 209 to 240. Strings are cut to their slot, so a 20-char serial keeps its first 16.
     * Unfilled bytes stay zero and mark where each string ends.
     */
    public byte[] getRServer_DeviceInfoToByte() {
        byte[] data = null;
        try {
            data = new byte[241];

            data[0] = this.cDeviceType;

            // without a serial number only the device type is written
            if(this.szSerialNum != null) {
                // String.getBytes(int,int,byte[],int) keeps only the low eight bits of each char,
                // one byte per char.
                if (this.szSerialNum.length() != 0)
                    this.szSerialNum.getBytes(0, (this.szSerialNum.length() > 16 ? 16 : this.szSerialNum.length()), data, 1);

                if(this.Mac != null)
                    System.arraycopy(this.Mac, 0, data, 1 + 16, this.Mac.length);

                if(this.CMMac != null)
                    System.arraycopy(this.CMMac, 0, data, 6 + 1 + 16, this.CMMac.length);

                if(this.szVersion != null) {
                    if (this.szVersion.length() != 0)
                        this.szVersion.getBytes(0, (this.szVersion.length() > 128 ? 128 : this.szVersion.length()), data, 12 + 1 + 16);
                }

                if(this.szTechID != null) {
                    if (this.szTechID.length() != 0)
                        this.szTechID.getBytes(0, (this.szTechID.length() > 16 ? 16 : this.szTechID.length()), data, 128 + 12 + 1 + 16);
                }

                if(this.TechnicianName != null) {
                    if (this.TechnicianName.length() != 0)
                        this.TechnicianName.getBytes(0, (this.TechnicianName.length() > 16 ? 16 : this.TechnicianName.length()), data, 16 + 128 + 12 + 1 + 16);
                }

                if(this.szCompany != null) {
                    if (this.szCompany.length() != 0)
                        this.szCompany.getBytes(0, (this.szCompany.length() > 20 ? 20 : this.szCompany.length()), data, 16 + 16 + 128 + 12 + 1 + 16);
                }

                if (this.supervisorId != null) {
                    if (this.supervisorId.length() != 0) {
                        // The sum is 209, the offset that load reads as serverAddress in incoming
                        // data.
                        this.supervisorId.getBytes(0, (this.supervisorId.length() > 32 ? 32 : this.supervisorId.length()), data, 20 + 16 + 16 + 128 + 12 + 1 + 16);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception turns the whole result into null, so callers must check for null
            // before use.
            data = null;
        }
        return data;
    }

    /**
     * Same old layout stopped at 209 bytes: it ends after the 20-byte company slot and has no
     * supervisorId.
     */
    public byte[] getDeviceInfoToByte() {
        byte[] data = null;
        try {
            data = new byte[209];
            data[0] = this.cDeviceType;
            if(this.szSerialNum != null) {
                if (this.szSerialNum.length() != 0)
                    this.szSerialNum.getBytes(0, (this.szSerialNum.length() > 16 ? 16 : this.szSerialNum.length()), data, 1);

                if(this.Mac != null)
                    System.arraycopy( this.Mac, 0, data,  1+16, this.Mac.length );

                if(this.CMMac != null)
                    System.arraycopy( this.CMMac, 0, data,  6+1+16, this.CMMac.length );

                if(this.szVersion != null) {
                    if (this.szVersion.length() != 0)
                        this.szVersion.getBytes(0, (this.szVersion.length() > 128 ? 128 : this.szVersion.length()), data, 12+1+16);
                }

                if(this.szTechID != null) {
                    if (this.szTechID.length() != 0)
                        this.szTechID.getBytes(0, (this.szTechID.length() > 16 ? 16 : this.szTechID.length()), data, 128+12+1+16);
                }

                if(this.TechnicianName != null) {
                    if (this.TechnicianName.length() != 0)
                        this.TechnicianName.getBytes(0, (this.TechnicianName.length() > 16 ? 16 : this.TechnicianName.length()), data, 16+128+12+1+16);
                }

                if(this.szCompany != null) {
                    if (this.szCompany.length() != 0)
                        this.szCompany.getBytes(0, (this.szCompany.length() > 20 ? 20 : this.szCompany.length()), data, 16+16+128+12+1+16);
                }
            }

        }catch(Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * Builds the 509-byte new layout: type at 0, serial at 1, Mac at 17, CMMac at 23, a 256-byte
     * version at 29, and 64-byte technician ID, technician name and company at 285, 349 and 413.
     * supervisorId takes 477 to 508.
     */
    public byte[] getNewDeviceInfoToByte() {
        byte[] data = null;
        try {
            data = new byte[509];
            data[0] = this.cDeviceType;
            if(this.szSerialNum != null) {
                if (this.szSerialNum.length() != 0)
                    this.szSerialNum.getBytes(0, (this.szSerialNum.length() > 16 ? 16 : this.szSerialNum.length()), data, 1);

                if(this.Mac != null)
                    System.arraycopy( this.Mac, 0, data,  1+16, this.Mac.length );

                if(this.CMMac != null)
                    System.arraycopy( this.CMMac, 0, data,  6+1+16, this.CMMac.length );

                if(this.szVersion != null) {
                    if (this.szVersion.length() != 0)
                        this.szVersion.getBytes(0, (this.szVersion.length() > 256 ? 256 : this.szVersion.length()), data, 12+1+16);
                }

                if(this.szTechID != null) {
                    if (this.szTechID.length() != 0)
                        this.szTechID.getBytes(0, (this.szTechID.length() > 64 ? 64 : this.szTechID.length()), data, 256+12+1+16);
                }

                if(this.TechnicianName != null) {
                    if (this.TechnicianName.length() != 0)
                        this.TechnicianName.getBytes(0, (this.TechnicianName.length() > 64 ? 64 : this.TechnicianName.length()), data, 64+256+12+1+16);
                }

                if(this.szCompany != null) {
                    if (this.szCompany.length() != 0)
                        this.szCompany.getBytes(0, (this.szCompany.length() > 64 ? 64 : this.szCompany.length()), data, 64+64+256+12+1+16);
                }

                if (this.supervisorId != null) {
                    if (this.supervisorId.length() != 0) {
                        this.supervisorId.getBytes(0, (this.supervisorId.length() > 32 ? 32 : this.supervisorId.length()), data, 64+64+64+256+12+1+16);
                    }
                }
            }

        }catch(Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * Parses the old layout, and data must hold at least 241 bytes. Strings decode with the
     * platform charset and stop at their first zero char, while a slot with no zero is taken
     * whole.
     */
    public static DeviceInfo load(byte[] data){
        DeviceInfo deviceInfo = new DeviceInfo();
        int offset = 0;
        int length;

        offset = 0;
        length = 1;
        deviceInfo.cDeviceType = data[offset];

        offset += length;
        length = 16;

        deviceInfo.szSerialNum = new String(data, offset, length);
        if (deviceInfo.szSerialNum.indexOf(0) != -1)
            deviceInfo.szSerialNum = deviceInfo.szSerialNum.substring(0, deviceInfo.szSerialNum.indexOf(0));

        offset += length;
        length = 6;
        System.arraycopy( data, offset, deviceInfo.Mac, 0, length );

        offset += length;
        length = 6;
        System.arraycopy( data, offset, deviceInfo.CMMac, 0, length );

        offset += length;
        length = 128;
        deviceInfo.szVersion = new String(data, offset, length);
        if (deviceInfo.szVersion.indexOf(0) != -1)
            deviceInfo.szVersion = deviceInfo.szVersion.substring(0,deviceInfo.szVersion.indexOf(0));

        offset += length;
        length = 16;
        deviceInfo.szTechID = new String(data, offset, length);
        if (deviceInfo.szTechID.indexOf(0) != -1)
            deviceInfo.szTechID = deviceInfo.szTechID.substring(0,deviceInfo.szTechID.indexOf(0));

        offset += length;
        length = 16;
        deviceInfo.TechnicianName = new String(data, offset, length);
        if (deviceInfo.TechnicianName.indexOf(0) != -1)
            deviceInfo.TechnicianName = deviceInfo.TechnicianName.substring(0,deviceInfo.TechnicianName.indexOf(0));

        offset += length;
        length = 20;
        deviceInfo.szCompany = new String(data, offset, length);
        if (deviceInfo.szCompany.indexOf(0) != -1)
            deviceInfo.szCompany = deviceInfo.szCompany.substring(0,deviceInfo.szCompany.indexOf(0));

        offset += length;
        length = 32;
        // serverAddress comes only from parsed input; none of the three encoders write it.
        deviceInfo.serverAddress = new String(data, offset, length);
        if (deviceInfo.serverAddress.indexOf(0) != -1)
            deviceInfo.serverAddress = deviceInfo.serverAddress.substring(0, deviceInfo.serverAddress.indexOf(0));

        // offset is now 241. Each optional field below is read only when the buffer runs past its
        // start, so a 273-byte buffer yields supervisorId but not deviceName.
        offset += length;
        // The test asks for just one byte past offset, so a buffer that ends inside a 32-byte
        // field makes new String throw. data has to end on a field boundary.
        if (data.length > offset) {
            length = 32;
            deviceInfo.supervisorId = new String(data, offset, length);
            if (deviceInfo.supervisorId.indexOf(0) != -1)
                deviceInfo.supervisorId = deviceInfo.supervisorId.substring(0, deviceInfo.supervisorId.indexOf(0));
        }

        // A skipped field still advances offset by the last length, 32 here, so later fields keep
        // their fixed positions.
        offset += length;
        if (data.length > offset) {
            length = 32;
            deviceInfo.deviceName = new String(data, offset, length);
            if (deviceInfo.deviceName.indexOf(0) != -1)
                deviceInfo.deviceName = deviceInfo.deviceName.substring(0, deviceInfo.deviceName.indexOf(0));
        }

        offset += length;
        // Starts at 305. A 321-byte buffer, oldVerSionLen, holds all three optional fields.
        if (data.length > offset) {
            length = 16;
            deviceInfo.newSerialNum = new String(data, offset, length);
            if (deviceInfo.newSerialNum.indexOf(0) != -1)
                deviceInfo.newSerialNum = deviceInfo.newSerialNum.substring(0, deviceInfo.newSerialNum.indexOf(0));
        }
        return deviceInfo;
    }

    /**
     * Reads back the instance that save serialized to savedPath. A missing file, a read error or
     * an unknown class is printed and gives a fresh default instance, as does a stored null, so
     * the result is never null.
     */
    public static DeviceInfo load() {
        FileInputStream fi = null;
        ObjectInputStream oi = null;

        try {
            fi = new FileInputStream(savedPath);
            oi = new ObjectInputStream(fi);
            DeviceInfo info = (DeviceInfo) oi.readObject();
            if (info != null) {
                return info;
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fi != null)
                    fi.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new DeviceInfo();
    }

    /**
     * Parses the new layout in the same order as load. serverAddress sits at 477, and the optional
     * supervisorId, deviceName and newSerialNum start at 509, 541 and 573. data needs at least 509
     * bytes, and 589 (newVersionLen) holds every field.
     */
    public static DeviceInfo new_load(byte[] data){
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.newVersion = true;
        int offset = 0;
        int length;

        offset = 0;
        length = 1;
        deviceInfo.cDeviceType = data[offset];

        offset += length;
        length = 16;
        deviceInfo.szSerialNum = new String(data, offset, length);
        if (deviceInfo.szSerialNum.indexOf(0) != -1)
            deviceInfo.szSerialNum = deviceInfo.szSerialNum.substring(0,deviceInfo.szSerialNum.indexOf(0));

        offset += length;
        length = 6;
        System.arraycopy( data, offset, deviceInfo.Mac, 0, length );

        offset += length;
        length = 6;
        System.arraycopy( data, offset, deviceInfo.CMMac, 0, length );

        offset += length;
        length = 256;
        deviceInfo.szVersion = new String(data, offset, length);
        if (deviceInfo.szVersion.indexOf(0) != -1)
            deviceInfo.szVersion = deviceInfo.szVersion.substring(0,deviceInfo.szVersion.indexOf(0));

        offset += length;
        length = 64;
        deviceInfo.szTechID = new String(data, offset, length);
        if (deviceInfo.szTechID.indexOf(0) != -1)
            deviceInfo.szTechID = deviceInfo.szTechID.substring(0,deviceInfo.szTechID.indexOf(0));

        offset += length;
        length = 64;
        deviceInfo.TechnicianName = new String(data, offset, length);
        if (deviceInfo.TechnicianName.indexOf(0) != -1)
            deviceInfo.TechnicianName = deviceInfo.TechnicianName.substring(0,deviceInfo.TechnicianName.indexOf(0));

        offset += length;
        length = 64;
        deviceInfo.szCompany = new String(data, offset, length);
        if (deviceInfo.szCompany.indexOf(0) != -1)
            deviceInfo.szCompany = deviceInfo.szCompany.substring(0,deviceInfo.szCompany.indexOf(0));

        offset += length;
        length = 32;
        deviceInfo.serverAddress = new String(data, offset, length);
        if (deviceInfo.serverAddress.indexOf(0) != -1)
            deviceInfo.serverAddress = deviceInfo.serverAddress.substring(0, deviceInfo.serverAddress.indexOf(0));

        offset += length;
        if (data.length > offset) {
            length = 32;
            deviceInfo.supervisorId = new String(data, offset, length);
            if (deviceInfo.supervisorId.indexOf(0) != -1)
                deviceInfo.supervisorId = deviceInfo.supervisorId.substring(0, deviceInfo.supervisorId.indexOf(0));
        }

        offset += length;
        if (data.length > offset) {
            length = 32;
            deviceInfo.deviceName = new String(data, offset, length);
            if (deviceInfo.deviceName.indexOf(0) != -1)
                deviceInfo.deviceName = deviceInfo.deviceName.substring(0, deviceInfo.deviceName.indexOf(0));
        }

        offset += length;
        if (data.length > offset) {
            length = 16;
            deviceInfo.newSerialNum = new String(data, offset, length);
            if (deviceInfo.newSerialNum.indexOf(0) != -1)
                deviceInfo.newSerialNum = deviceInfo.newSerialNum.substring(0, deviceInfo.newSerialNum.indexOf(0));
        }
        return deviceInfo;
    }

    /**
     * Writes this whole object with Java serialization to savedPath, creating the directory first
     * if needed. Failures are only printed, so callers get no signal that the write failed.
     */
    public void save() {
        try {
            File file = new File(savedPath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // try-with-resources closes the stream, and with it the file, even when writeObject
            // throws.
            try (ObjectOutputStream oo = new ObjectOutputStream(new FileOutputStream(file))) {
                oo.writeObject(this);
                oo.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
