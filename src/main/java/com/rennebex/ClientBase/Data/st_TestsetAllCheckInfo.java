package com.rennebex.ClientBase.Data;

import java.util.Arrays;

/**
 * Composite record laid out as: RegisterStatus byte, server info, device info, admin setting,
 * LockRegistration byte, version, org chart status, org chart info.
 */
public class st_TestsetAllCheckInfo {
    public st_SyncServerInfo ServerInfo;
    public st_RserverDeviceInfoExt    DeviceInfo;
    public st_OrgChartStatus OrgChartStatus;
    public char RegisterStatus; //serial number registration status
    public st_AdminSetting AdminMode;
    public st_OrgChartInfo OrgChartInfo;
    public char LockRegistration;
    public st_CurrentVersion SWVersion;

    public st_TestsetAllCheckInfo()
    {
        RegisterStatus=  '\uffff';
    }

    /**
     * Every member object must be non-null, otherwise the call throws and the catch returns null.
     */
    public byte[] getTestsetAllCheckInfoToByte() {
        byte[] buffer  = null;
        try {
            buffer  = new byte[st_TestsetAllCheckInfo.size];
            int offset=0;

            // Only the low byte of RegisterStatus is stored; three zero bytes follow it, so the
            // parts start at byte 4, where load and the R-Server read them.
            buffer [offset]=(byte)(RegisterStatus);
            offset+=4;

            // Copies exactly the declared size of each part, so a member whose own serializer
            // returned null makes this throw and the whole result becomes null.
            System.arraycopy(ServerInfo.getSyncServerInfoToByte(), 0, buffer , offset, st_SyncServerInfo.size);
            offset+=st_SyncServerInfo.size;

            System.arraycopy(DeviceInfo.getRserverDeviceInfoExtToByte(), 0, buffer , offset, st_RserverDeviceInfoExt.size);
            offset+=st_RserverDeviceInfoExt.size;

            System.arraycopy(AdminMode.getAdminSettingToByte(), 0, buffer , offset, st_AdminSetting.size);
            offset+=st_AdminSetting.size;

            buffer [offset]=(byte)(LockRegistration);
            offset++;

            System.arraycopy(SWVersion.getCurrentVersionToByte(), 0, buffer , offset, st_CurrentVersion.size);
            offset+=st_CurrentVersion.size;


            System.arraycopy(OrgChartStatus.getOrgChartStatusToByte(), 0, buffer , offset, st_OrgChartStatus.size);
            offset+=st_OrgChartStatus.size;

            System.arraycopy(OrgChartInfo.getOrgChartInfoToByte(), 0, buffer , offset, st_OrgChartInfo.size);

        } catch (Exception e) {
            buffer  = null;
        }

        return buffer ;
    }

    public static st_TestsetAllCheckInfo load(byte[] buffer) {
        st_TestsetAllCheckInfo allCheckInfo = new st_TestsetAllCheckInfo();
        int offset = 0;

        allCheckInfo.RegisterStatus = (char)buffer[offset];
        // RegisterStatus is one byte and three zero bytes, so the parts start at byte 4.
        offset+=4;
        allCheckInfo.ServerInfo = st_SyncServerInfo.load(Arrays.copyOfRange(buffer,offset,offset+st_SyncServerInfo.size));
        offset += st_SyncServerInfo.size;

        allCheckInfo.DeviceInfo = st_RserverDeviceInfoExt.load(Arrays.copyOfRange(buffer,offset,offset+st_RserverDeviceInfoExt.size));
        offset += st_RserverDeviceInfoExt.size;

        allCheckInfo.AdminMode = st_AdminSetting.load(Arrays.copyOfRange(buffer,offset,offset+st_AdminSetting.size));
        offset += st_AdminSetting.size;

        allCheckInfo.LockRegistration = (char)buffer[offset];
        offset++;

        allCheckInfo.SWVersion = st_CurrentVersion.load(Arrays.copyOfRange(buffer,offset,offset+st_CurrentVersion.size));
        offset += st_CurrentVersion.size;

        allCheckInfo.OrgChartStatus = st_OrgChartStatus.load(Arrays.copyOfRange(buffer,offset,offset+st_OrgChartStatus.size));
        offset += st_OrgChartStatus.size;

        allCheckInfo.OrgChartInfo = st_OrgChartInfo.load(Arrays.copyOfRange(buffer,offset,offset+st_OrgChartInfo.size));

        return allCheckInfo;
    }

    /**
     * Counts four bytes for RegisterStatus (its byte and three zero bytes) and one for
     * LockRegistration.
     */
    public static int size = st_SyncServerInfo.size+ 4+ st_RserverDeviceInfoExt.size+ st_AdminSetting.size
            +1+ st_CurrentVersion.size+ st_OrgChartStatus.size+ st_OrgChartInfo.size;

    public  enum DeviceStatus  //serial number registration status
    {
        Unregistered ,	//Unregistered (revoked)
        RegisteredAuthorized ,	//Registered (permitted)
        RegisteredUnauthorized ,	//Registered (revoked)
        RegisteredRMA,		//Registered (RMA Claimed)
        Unknown,			//All other status (Initial)
        RegisterSucceed,	//Registration succeeded
        RegisterFailed,		//Registration failed
        UnregisterSucceed, 	 //UnRegistration succeeded
        UnregisterFailed		//UnRegistration failed
    }

}
