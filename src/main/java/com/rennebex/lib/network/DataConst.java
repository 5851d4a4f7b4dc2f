/*
 * Constants for the network package: timeouts (Client uses MINI_TIME_OUT as milliseconds), the
 * header application flag, socket buffer sizes in bytes, and the largest body the reader keeps.
 */
package com.rennebex.lib.network;

public final class DataConst {
    public static final int SHORT_TIME_OUT  = 5000;
    public static final int MINOR_TIME_OUT  = 500;
    public static final int MINI_TIME_OUT   = 3000;
    public static final int NORMAL_TIME_OUT = 8000;
    public static final int LONG_TIME_OUT   = 10000;
    public static final int NANO_TIME_OUT   = 100;

    public static final byte[] APP_FLAG = { 'C', 'X', '1', '8', '0' };

    public static final int SEND_BUFFER_SIZE = 65536;
    public static final int RECEIVE_BUFFER_SIZE = 131072;
    public static final int MAX_SIZE_OF_PACKET = 65503;
}
