/*
 * Holds a serial number and a version, packs them into a 272-byte buffer, and persists the whole
 * object with Java serialization to one file in the app's external files directory. load returns
 * the saved copy, or a new empty one if reading fails.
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

public class st_UpdateVersionInfo implements Serializable {
    public String version;
    public String serialNum;

    public byte[] get_st_UpdateVersionInfoToByte() {
        byte[] buffer = null;
        try {
            buffer = new byte[16+256];
            if (serialNum != null) {
                if (serialNum.length() != 0) {
                    serialNum.getBytes(0, Math.min(serialNum.length(), 16), buffer, 0);
                }
                // version is written only when serialNum is not null. A null version at this point
                // throws, and the method returns null.
                if (version.length() != 0) {
                    version.getBytes(0, Math.min(version.length(), 256), buffer, 16);
                }
            }
        } catch (Exception e) {
            buffer = null;
        }

        return buffer;
    }

    /**
     * Computed once when the class initializes, so App.sharedInstance must be set before this
     * class is first used.
     */
    private static String savedPath = App.sharedInstance.getExternalFilesDir(null)+"/st_UpdateVersionInfo.data";
    public static st_UpdateVersionInfo load(){
        st_UpdateVersionInfo ret ;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(savedPath))) {
            ret = (st_UpdateVersionInfo) in.readObject();
            if(ret!= null){
                return ret;
            }
        } catch (IOException | ClassNotFoundException e){
            e.printStackTrace();
        }finally {
            // This runs after return ret has already captured the read object, so it changes the
            // result only when reading failed or gave null. As a result load never returns null.
            ret = new st_UpdateVersionInfo();
        }
        return ret;
    }
    public void save(){
        ObjectOutputStream objOutputStream;
        try {
            File file = new File(savedPath);
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            objOutputStream = new ObjectOutputStream(new FileOutputStream(file));
            objOutputStream.writeObject(this);

            objOutputStream.flush();
            objOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
