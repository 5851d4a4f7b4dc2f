/*
 * Frame types the reader consumes itself instead of queueing them for listeners.
 */
package com.rennebex.lib.network;

public final class DefinedMessages {
    public static final int MSG_DATA_CORRECT = 0;
    public static final int MSG_DATA_ERROR   = 1;
    public static final int MSG_CONNECT      = 2;
}
