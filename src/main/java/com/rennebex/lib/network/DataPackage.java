/*
 * One received frame's type and body; an empty body leaves data null.
 */
package com.rennebex.lib.network;

public class DataPackage {
    public int type;
    public byte[] data;
}
