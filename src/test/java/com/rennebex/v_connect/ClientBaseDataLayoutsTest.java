package com.rennebex.v_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennebex.ClientBase.Data.DeviceInfo;
import com.rennebex.ClientBase.Data.st_AdminSetting;
import com.rennebex.ClientBase.Data.st_CoreProfileInfo;
import com.rennebex.ClientBase.Data.st_CurrentVersion;
import com.rennebex.ClientBase.Data.st_OrgChartInfo;
import com.rennebex.ClientBase.Data.st_OrgChartStatus;
import com.rennebex.ClientBase.Data.st_ProfileInfo;
import com.rennebex.ClientBase.Data.st_ResultDirectory;
import com.rennebex.ClientBase.Data.st_ResultFile;
import com.rennebex.ClientBase.Data.st_RserverDeviceInfoExt;
import com.rennebex.ClientBase.Data.st_SyncServerInfo;
import com.rennebex.ClientBase.Data.st_TestsetAllCheckInfo;
import com.rennebex.ClientBase.Data.st_TestsetFile2;
import com.rennebex.ClientBase.Data.st_TestsetResultAck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** The byte layouts of ClientBase/Data as the test set and the R-Server exchange them. */
@RunWith(RobolectricTestRunner.class)
public class ClientBaseDataLayoutsTest {

    /**
     * Copies s.length() bytes and writes no terminator, so this fits only ASCII text in a
     * zero-filled array.
     */
    static void put(byte[] b, int at, String s) {
        System.arraycopy(s.getBytes(), 0, b, at, s.length());
    }

    /**
     * A slot with no zero byte reads back as all len bytes.
     */
    static String text(byte[] b, int at, int len) {
        String s = new String(b, at, len);
        return s.substring(0, s.indexOf(0) < 0 ? len : s.indexOf(0));
    }

    /** Fills the slots every DeviceInfo layout shares; version, tech, name, company, server address at the given offsets. */
    static byte[] deviceInfo(int length, int... at) {
        byte[] b = new byte[length];
        // Byte 0 is the device type and bytes 1 to 16 the serial. Mac starts at 17 and CMMac at
        // 23, so CMMac[5] is byte 28 and the texts start at 29.
        b[0] = 5;
        put(b, 1, "ABCDEFGHIJKLMNOP"); // a full 16-byte serial, no terminator
        b[17] = 0x11;
        b[28] = 0x66;
        String[] values = {"1.2.3", "T1", "Tom", "Acme", "10.0.0.9", "S1", "V-Test 500", "NEWSN"};
        for (int i = 0; i < at.length; i++) {
            put(b, at[i], values[i]);
        }
        return b;
    }

    static void assertLoaded(DeviceInfo d) {
        assertEquals(5, d.cDeviceType);
        assertEquals("ABCDEFGHIJKLMNOP", d.szSerialNum);
        assertEquals(0x11, d.Mac[0]);
        assertEquals(0x66, d.CMMac[5]);
        assertEquals(Arrays.asList("1.2.3", "T1", "Tom", "Acme", "10.0.0.9", "S1", "V-Test 500", "NEWSN"), Arrays.asList(
                d.szVersion, d.szTechID, d.TechnicianName, d.szCompany, d.serverAddress, d.supervisorId, d.deviceName, d.newSerialNum));
    }

    @Test
    public void deviceInfoLoads321AndNewLoads589Bytes() {
        // Old layout: version 29 (128 bytes), tech 157 (16), name 173 (16), company 189 (20),
        // server 209 (32), supervisor 241 (32), device name 273 (32), new serial 305 (16), ending
        // at 321.
        DeviceInfo old = DeviceInfo.load(deviceInfo(321, 29, 157, 173, 189, 209, 241, 273, 305));
        assertLoaded(old);
        assertFalse(old.newVersion);
        // Wide layout: version 29 (256), then 285, 349 and 413 (64 each), then 477, 509 and 541
        // (32 each), new serial 573 (16), ending at 589.
        DeviceInfo wide = DeviceInfo.new_load(deviceInfo(589, 29, 285, 349, 413, 477, 509, 541, 573));
        assertLoaded(wide);
        assertTrue(wide.newVersion);
    }

    @Test
    public void deviceInfoWritersPutFieldsWhereTheServersReadThem() {
        DeviceInfo d = new DeviceInfo();
        d.cDeviceType = 5;
        d.szSerialNum = "VT500A0012345678XYZ"; // cut to 16
        d.Mac = new byte[]{1, 2, 3, 4, 5, 6};
        d.szVersion = "1.2.3";
        d.szTechID = "T1";
        d.TechnicianName = "Tom";
        d.szCompany = "Acme";
        d.supervisorId = "S1";
        byte[] b = d.getDeviceInfoToByte();
        // 209 is the end of the 20-byte company slot at 189; the server address is not written.
        assertEquals(209, b.length);
        assertEquals(Arrays.asList("VT500A0012345678", "1.2.3", "T1", "Tom", "Acme"), Arrays.asList(
                new String(b, 1, 16), text(b, 29, 128), text(b, 157, 16), text(b, 173, 16), text(b, 189, 20)));
        assertArrayEquals(d.Mac, Arrays.copyOfRange(b, 17, 23));

        byte[] r = d.getRServer_DeviceInfoToByte();
        // 241 = 209 plus the 32-byte supervisor slot.
        assertEquals(241, r.length);
        assertArrayEquals(b, Arrays.copyOf(r, 209));
        assertEquals("S1", text(r, 209, 32));
        // load reads the supervisor slot as the server address and stops at 241
        DeviceInfo back = DeviceInfo.load(r);
        assertEquals("S1", back.serverAddress);
        assertNull(back.supervisorId);
        assertEquals("", back.deviceName);

        d.szSerialNum = null; // only the device type is written
        // The length stays 241 and every byte after the device type stays zero.
        assertArrayEquals(Arrays.copyOf(new byte[]{5}, 241), d.getRServer_DeviceInfoToByte());
    }

    @Test
    public void checkInfoLoadReadsStatusThenPartsFromByteFour() {
        // Layout: status at 0, bytes 1 to 3 unused, server info at 4, device info at 128, admin
        // mode at 369, lock flag at 576, version at 577, org chart status at 705 and info at 706.
        byte[] b = new byte[1090];
        b[0] = 2;
        b[1] = 9; // skipped with the next two
        put(b, 4, "RS-1");
        put(b, 54, "Lab");
        // Ints are little-endian. nArrDate[5] is at 104 + 5*4 = 124, and nDaysCount follows the
        // 200-byte message, at 369 + 3 + 200.
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(104, 2024).putInt(124, 31).putInt(369 + 203, 30);
        b[128] = 5;
        put(b, 129, "VT500A0012345");
        put(b, 128 + 209, "S1");
        b[369] = 1;
        put(b, 372, "Locked");
        b[576] = 1;
        put(b, 577, "2.0");
        b[705] = 3;
        put(b, 706, "North");
        put(b, 962, "Sys");

        st_TestsetAllCheckInfo c = st_TestsetAllCheckInfo.load(b);
        assertEquals(Arrays.asList(2, "RS-1", "Lab", 2024, 31, 5, "VT500A0012345", "S1"), Arrays.asList((int) c.RegisterStatus,
                c.ServerInfo.szServerName, c.ServerInfo.szServerLocation, c.ServerInfo.nArrDate[0], c.ServerInfo.nArrDate[5],
                (int) c.DeviceInfo.cDeviceType, c.DeviceInfo.szSerialNum, c.DeviceInfo.szSupervisorID));
        assertEquals(Arrays.asList(1, "Locked", 200, 30, 1, "2.0", 3, "North", "", "Sys"), Arrays.asList((int) c.AdminMode.bEnable,
                c.AdminMode.strMessage.substring(0, 6), c.AdminMode.strMessage.length(), c.AdminMode.nDaysCount,
                (int) c.LockRegistration, c.SWVersion.CurrentVersion, (int) c.OrgChartStatus.status,
                c.OrgChartInfo.szRegion, c.OrgChartInfo.szDistrict, c.OrgChartInfo.szSystem)); // the message is not trimmed
    }

    @Test
    public void checkInfoWriterPutsPartsWhereLoadAndTheRServerReadThem() {
        st_TestsetAllCheckInfo c = new st_TestsetAllCheckInfo();
        c.RegisterStatus = 2;
        c.ServerInfo = new st_SyncServerInfo();
        c.ServerInfo.szServerName = "RS-1";
        // The unset serial reads back as "".
        c.DeviceInfo = new st_RserverDeviceInfoExt(); // no serial number
        c.DeviceInfo.szSupervisorID = "S1";
        c.AdminMode = new st_AdminSetting(); // no message
        c.AdminMode.nDaysCount = 30;
        c.LockRegistration = 1;
        c.SWVersion = new st_CurrentVersion();
        c.SWVersion.CurrentVersion = "2.0";
        c.OrgChartStatus = new st_OrgChartStatus();
        c.OrgChartInfo = new st_OrgChartInfo();
        c.OrgChartInfo.szSystem = "Sys";
        byte[] b = c.getTestsetAllCheckInfoToByte();
        // The length is fixed at 1090, even with parts left empty.
        assertEquals(1090, b.length);
        assertEquals(Arrays.asList("RS-1", "S1", 30), Arrays.asList(text(b, 4, 50), text(b, 128 + 209, 32),
                ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(369 + 203)));
        st_TestsetAllCheckInfo back = st_TestsetAllCheckInfo.load(b);
        assertEquals(Arrays.asList(2, "RS-1", "", "S1", 30, 1, "2.0", "Sys"), Arrays.asList((int) back.RegisterStatus,
                back.ServerInfo.szServerName, back.DeviceInfo.szSerialNum, back.DeviceInfo.szSupervisorID,
                back.AdminMode.nDaysCount, (int) back.LockRegistration, back.SWVersion.CurrentVersion, back.OrgChartInfo.szSystem));
    }

    @Test
    public void textFillingItsWholeSlotReadsBack() {
        st_RserverDeviceInfoExt d = new st_RserverDeviceInfoExt();
        d.szSerialNum = "VT500A0012345678";
        d.szSupervisorID = "S1234567890123456789012345678901";
        st_RserverDeviceInfoExt dBack = st_RserverDeviceInfoExt.load(d.getRserverDeviceInfoExtToByte());
        assertEquals(Arrays.asList(d.szSerialNum, d.szSupervisorID), Arrays.asList(dBack.szSerialNum, dBack.szSupervisorID));

        st_SyncServerInfo s = new st_SyncServerInfo();
        s.szServerName = "R-Server of the north-east district, second floor.";
        s.szServerLocation = "Lab";
        st_SyncServerInfo sBack = st_SyncServerInfo.load(s.getSyncServerInfoToByte());
        assertEquals(Arrays.asList(s.szServerName, "Lab"), Arrays.asList(sBack.szServerName, sBack.szServerLocation));

        // Unfilled profile slots load as "".
        st_ProfileInfo p = new st_ProfileInfo(); // one profile, the other 99 slots left empty
        p.nCount = 1;
        p.ArrInfo[0] = new st_CoreProfileInfo();
        p.ArrInfo[0].szName = "Fiber link certification profile";
        p.ArrInfo[0].nType = 3;
        st_ProfileInfo pBack = st_ProfileInfo.load(p.getProfileInfoToByte());
        assertEquals(Arrays.asList(1, "Fiber link certification profile", 3, ""), Arrays.asList(pBack.nCount,
                pBack.ArrInfo[0].szName, pBack.ArrInfo[0].nType, pBack.ArrInfo[99].szName));
    }

    @Test
    public void resultRecordsRoundTrip() {
        st_TestsetResultAck ack = new st_TestsetResultAck();
        ack.ResultName = "SLM_0001";
        ack.nResultType = 7;
        ack.Status = -1;
        byte[] a = ack.getBytes();
        // 264 bytes: a 256-byte name, the type's low byte at 256, then the status.
        assertEquals(264, a.length);
        assertEquals(7, a[256]);
        st_TestsetResultAck ackBack = st_TestsetResultAck.load(a);
        assertEquals(Arrays.asList("SLM_0001", 7, -1), Arrays.asList(ackBack.ResultName, ackBack.nResultType, ackBack.Status));

        st_TestsetFile2 file = new st_TestsetFile2();
        file.Folder = "SLM_0001";
        file.Name = "SLM_0001.xml";
        file.Index = 2;
        file.Length = 65000;
        byte[] f = file.getBytes();
        // 520 bytes: two 256-byte texts, with the index's low byte at 512.
        assertEquals(520, f.length);
        assertEquals(2, f[512]);
        st_TestsetFile2 fileBack = st_TestsetFile2.load(f);
        assertEquals(Arrays.asList("SLM_0001", "SLM_0001.xml", 2, 65000),
                Arrays.asList(fileBack.Folder, fileBack.Name, fileBack.Index, fileBack.Length));

        st_ResultFile block = new st_ResultFile();
        block.szFolderName = "SLM_0001";
        block.szFileName = "SLM_0001.html";
        block.nBlockIndex = 3;
        block.nBlockLength = 4096;
        byte[] r = block.getBytes();
        // 72 bytes: two 32-byte texts, the index at 64 and the length at 68. 4096 is 0x1000, so
        // little-endian byte 69 is 0x10 = 16.
        assertEquals(72, r.length);
        assertEquals(3, r[64]);
        assertEquals(16, r[69]);
        st_ResultFile blockBack = st_ResultFile.load(r);
        assertEquals(Arrays.asList("SLM_0001", "SLM_0001.html", 3, 4096),
                Arrays.asList(blockBack.szFolderName, blockBack.szFileName, blockBack.nBlockIndex, blockBack.nBlockLength));
        // Only the folder is cut; the file name in its own slot is unchanged.
        block.szFolderName = "F23456789012345678901234567890AB-2024-06-01-A-0001"; // cut to its 32-byte slot
        st_ResultFile longBack = st_ResultFile.load(block.getBytes());
        assertEquals(Arrays.asList("F23456789012345678901234567890AB", "SLM_0001.html"), Arrays.asList(longBack.szFolderName, longBack.szFileName));

        st_ResultDirectory dir = new st_ResultDirectory();
        dir.szDirName = "D23456789012345678901234567890AB-2024-06-01"; // cut to its 32-byte slot
        dir.nResultType = 7;
        dir.nFileCount = 2;
        byte[] d = dir.getBytes();
        // A name filling all 32 bytes leaves no terminator. The type is at 32 and the file count
        // at 36.
        assertEquals(Arrays.asList("D23456789012345678901234567890AB", 7, 2), Arrays.asList(new String(d, 0, 32), (int) d[32], (int) d[36]));
    }
}
