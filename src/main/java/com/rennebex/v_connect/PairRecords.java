package com.rennebex.v_connect;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The test sets paired before, saved as this whole object to PairRecords.data in the external
 * files dir, where BridgeFragment reads it back.
 */
public class PairRecords implements Serializable {

    public static class PairRecord implements Serializable {
        public String tesetTypeName;
        public String sn;

        public PairRecord(String tesetTypeName, String sn) {
            this.tesetTypeName = tesetTypeName;
            this.sn = sn;
        }
    }

    /**
     * These fields are the saved format: changing PairRecords or PairRecord changes the computed
     * serialVersionUID, and files saved before can no longer be read back.
     */
    private ArrayList<PairRecord> pairRecords = new ArrayList<PairRecord>();

    /**
     * The live list: changes made through it are saved only at the next add or remove.
     */
    public ArrayList<PairRecord> getPairRecords() {
        return pairRecords;
    }

    /**
     * Appends a test set and saves; returns its position, or -1 when the serial number is already
     * recorded (nothing inserted).
     */
    public int addRecord(String tesetTypeName, String sn) {
        for (PairRecord record : pairRecords) {
            // Serial numbers must match exactly, case and spaces included.
            if (record.sn.equals(sn)) {
                return -1;
            }
        }
        pairRecords.add(new PairRecord(tesetTypeName, sn));
        save();
        // The new record is last, so its position is size - 1.
        return pairRecords.size() - 1;
    }

    /**
     * Removes the test set with this serial number and saves; returns the position it had, or -1.
     */
    public int removeRecord(String sn) {
        for (int i = 0; i < pairRecords.size(); i++) {
            if (pairRecords.get(i).sn.equals(sn)) {
                pairRecords.remove(i);
                save();
                return i;
            }
        }
        return -1;
    }

    /**
     * Rewrites the whole file each time. A failure is only printed, and the list in memory keeps
     * the change.
     */
    private void save() {
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(App.sharedInstance.getExternalFilesDir(null) + "/PairRecords.data"));
            objectOutputStream.writeObject(this);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
