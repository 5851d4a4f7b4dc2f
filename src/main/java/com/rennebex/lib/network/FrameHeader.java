/*
 * Builds and reads the 32-byte frame header. Bytes 0 to 15 hold a 16-byte hash, 16 to 23 the
 * application flag, 24 to 27 the body length and 28 to 31 the frame type, with the integers
 * converted by DataConverter. toBytes fills a header array from a static pool, and poolData hands
 * it back once its bytes have been used. Each reader method needs an array of at least
 * TOTAL_LENGTH bytes and throws IllegalArgumentException for null or shorter input.
 */
package com.rennebex.lib.network;

import com.rennebex.lib.common.BufferPool;
import com.rennebex.lib.common.DataConverter;

public final class FrameHeader {
    private static final int MAX_BUFFER_COUNT = 100;
    /**
     * Static, so headers from every Client instance come from and return to this one pool.
     */
    private static BufferPool<byte[]> dataPool = new BufferPool<byte[]>(MAX_BUFFER_COUNT);

    /**
     * The caller must not use the array after handing it back, because toBytes may give it out
     * again.
     */
    public static void poolData(byte[] headerData) {
        if (headerData == null) {
            return;
        }

        dataPool.pool(headerData.length, headerData);
    }

    public static final int HASH_BEGIN_INDEX = 0;
    public static final int HASH_BYTE_LENGHT = 16;

    /**
     * The hash, flag, length and type fields add up to 16 + 8 + 4 + 4 = 32 bytes.
     */
    public static final int TOTAL_LENGTH   = 32;
    public static final int APPFLAG_BEGIN_INDEX     =  16;
    public static final int APPFLAG_BYTE_LENGTH     = 8;
    public static final int BODYLENGTH_BEGIN_INDEX =  24;
    public static final int BODYLENGTH_BYTE_LENGTH = 4;
    public static final int DATATYPE_BEGIN_INDEX   =  28;
    public static final int DATATYPE_BYTE_LENGTH   = 4;

    public static boolean sameApplicationFlag(byte[] headerData, byte[] appFlag) {
        if (headerData == null) {
            throw new IllegalArgumentException("headerData can not be null");
        }

        if (headerData.length < FrameHeader.TOTAL_LENGTH) {
            throw new IllegalArgumentException("headerData must be " + FrameHeader.TOTAL_LENGTH + " bytes");
        }

        if (appFlag == null) {
            return false;
        }

        // A header whose first flag byte is zero never matches.
        if (headerData[FrameHeader.APPFLAG_BEGIN_INDEX] == 0) {
            return false;
        }

        // Only min(flag length, 8) bytes are compared; with the 5-byte APP_FLAG, header bytes 21
        // to 23 are ignored.
        int length = Math.min(appFlag.length, FrameHeader.APPFLAG_BYTE_LENGTH);
        for (int i = 0; i < length; i++) {
            if (headerData[i + FrameHeader.APPFLAG_BEGIN_INDEX] != appFlag[i]) {
                return false;
            }
        }

        return true;
    }

    public static int getDataLength(byte[] headerData) {
        if (headerData == null) {
            throw new IllegalArgumentException("headerData can not be null");
        }

        if (headerData.length < FrameHeader.TOTAL_LENGTH) {
            throw new IllegalArgumentException("headerData must be " + FrameHeader.TOTAL_LENGTH + " bytes");
        }

        return DataConverter.bytesToInt(headerData, FrameHeader.BODYLENGTH_BEGIN_INDEX);
    }

    public static int getType(byte[] headerData) {
        if (headerData == null) {
            throw new IllegalArgumentException("headerData can not be null");
        }

        if (headerData.length < FrameHeader.TOTAL_LENGTH) {
            throw new IllegalArgumentException("headerData must be " + FrameHeader.TOTAL_LENGTH + " bytes");
        }

        return DataConverter.bytesToInt(headerData, FrameHeader.DATATYPE_BEGIN_INDEX);
    }

    // copies the hash stored in the header into the given buffer
    public static byte[] getHash(byte[] headerData, byte[] hash) {
        if (headerData == null) {
            throw new IllegalArgumentException("headerData can not be null");
        }

        if (headerData.length < FrameHeader.TOTAL_LENGTH) {
            throw new IllegalArgumentException("headerData must be " + FrameHeader.TOTAL_LENGTH + " bytes");
        }

        if (hash == null) {
            return null;
        }

        if (hash.length != FrameHeader.HASH_BYTE_LENGHT) {
            return null;
        }

        System.arraycopy(headerData, FrameHeader.HASH_BEGIN_INDEX, hash, 0, FrameHeader.HASH_BYTE_LENGHT);

        return hash;
    }

    public static boolean sameHash(byte[] headerData, byte[] hash) {
        if (headerData == null) {
            throw new IllegalArgumentException("headerData can not be null");
        }

        if (headerData.length < FrameHeader.TOTAL_LENGTH) {
            throw new IllegalArgumentException("headerData must be " + FrameHeader.TOTAL_LENGTH + " bytes");
        }

        // A null hash or one that is not 16 bytes long never matches.
        if (hash == null) {
            return false;
        }

        if (hash.length != FrameHeader.HASH_BYTE_LENGHT) {
            return false;
        }

        for (int i = 0; i < FrameHeader.HASH_BYTE_LENGHT; i++) {
            if (headerData[i + FrameHeader.HASH_BEGIN_INDEX] != hash[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Takes a pooled array, or a new zero-filled one, and writes only the fields given. The array
     * is not cleared, so a pooled one keeps its old bytes wherever nothing is written: in the hash
     * field when hash is null or not 16 bytes, and in flag bytes beyond appFlag's length. The
     * caller owns the result until it calls poolData.
     */
    public static byte[] toBytes(byte[] appFlag, int dataLength, int type, byte[] hash) {
        byte[] result = FrameHeader.dataPool.get(FrameHeader.TOTAL_LENGTH);
        if (result == null) {
            result = new byte[FrameHeader.TOTAL_LENGTH];
        }

        if (hash != null) {
            if (hash.length == FrameHeader.HASH_BYTE_LENGHT) {
                System.arraycopy(hash, 0, result, FrameHeader.HASH_BEGIN_INDEX, FrameHeader.HASH_BYTE_LENGHT);
            }
        }

        if (appFlag != null) {
            int length = Math.min(appFlag.length, FrameHeader.APPFLAG_BYTE_LENGTH);
            for (int i = 0; i < length; i++) {
                result[i + FrameHeader.APPFLAG_BEGIN_INDEX] = appFlag[i];
            }
        }

        DataConverter.intToBytes(result, FrameHeader.BODYLENGTH_BEGIN_INDEX, dataLength);
        DataConverter.intToBytes(result, FrameHeader.DATATYPE_BEGIN_INDEX, type);

        return result;
    }
}
