/*
 * Reads hardware addresses. getMac runs cat on the Wi-Fi interface's address file and keeps the
 * first line, then falls back to the Ethernet file read through loadFileAsString.
 * getBtAddressViaReflection asks the Bluetooth adapter's internal service field for its address
 * using the Mirror library.
 */
package com.rennebex.v_connect;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;

import net.vidageek.mirror.dsl.Mirror;

/** Some utility functions to get the MAC addresses of the device.
 */
public class MacUtils {

    /**
     * Returns an empty string when neither source gives a value; errors are printed, not thrown.
     */
    public static String getMac()
    {

        String macAddress ="";
        try
        {
            // MAC address for the Wifi interface
            Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
            LineNumberReader lineNumberReader = new LineNumberReader(inputStreamReader);
            String line = "";
            while (line != null){
                line = lineNumberReader.readLine();
                if (line != null){
                    // Only the first line is kept, trimmed; a blank first line leaves the result
                    // empty and triggers the fallback.
                    macAddress = line.trim();
                    break;
                }
            }
            lineNumberReader.close();
            process.destroy();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // fall back to the ethernet interface
        if(macAddress == null || "".equals(macAddress)){
            try {
                String ethAddress = loadFileAsString("/sys/class/net/eth0/address");
                // A colon-separated address is 17 characters, six hex pairs and five colons, so
                // substring(0, 17) drops the trailing newline. A shorter file throws, and the
                // result stays empty.
                macAddress = ethAddress.toUpperCase().substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return macAddress;
    }

    public static String loadFileAsString(String filePath) throws Exception {
        FileReader reader = new FileReader(filePath);
        String fileContent = loadReaderAsString(reader);
        reader.close();
        return fileContent;
    }

    public static String loadReaderAsString(Reader reader) throws Exception {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int readChars = reader.read(buffer);
        // read returns -1 at end of input, which ends the loop.
        while (readChars >= 0) {
            builder.append(buffer, 0, readChars);
            readChars = reader.read(buffer);
        }
        return builder.toString();
    }


    public static String getBtAddressViaReflection()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Mirror mirror = new Mirror();
        Object bluetoothManagerService =
                mirror.on(adapter).get().field("mService");

        // A null service field gives null, as does a getAddress result that is not a String.
        if (bluetoothManagerService == null) {
            Log.w("", "couldn't find bluetoothManagerService");
            return null;
        }

        Object address = mirror.on(bluetoothManagerService).invoke().method("getAddress").withoutArgs();
        if (address != null && address instanceof String) {
            Log.w("", "using reflection to get the BT MAC address: " + address);
            return (String) address;
        } else {
            return null;
        }
    }
}
