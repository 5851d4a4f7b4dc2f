/*
 * Static helpers that turn primitive values into byte arrays and back, and that parse or format
 * MAC addresses, dotted IPv4 strings, UTF-16 text and a two-byte fixed-point number. Multi-byte
 * integer and floating-point methods put the least significant byte first by default, and
 * reverse=true puts the most significant first. bytesToShorts is the exception: it always reads
 * big-endian through ByteBuffer. Overloads that take an array and offset write in place without
 * bounds checks, while the others allocate a new array. The only shared state is the cached MD5
 * digest.
 */
package com.rennebex.lib.common;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.ShortBuffer;
import java.security.MessageDigest;

public final class DataConverter
{
    private static final String UNICODE="unicode";
    /**
     * Created on first use and shared by all callers, which is why getMD5Hash is synchronized: a
     * MessageDigest keeps running state between update and digest.
     */
    private static MessageDigest md5Digest=null;

    /**
     * Reads exactly the first six bytes. Masking with 0xFF makes a negative byte such as
     * (byte)0xAB print as AB instead of the sign-extended FFFFFFAB.
     */
    public static String bytesToMAC(byte data[]) {
        return String.format("%02X-%02X-%02X-%02X-%02X-%02X",data[0]&0xFF,data[1]&0xFF,data[2]&0xFF,data[3]&0xFF,data[4]&0xFF,data[5]&0xFF);
    }

    /**
     * Expects six hyphen-separated hex fields, e.g. "00-1A-2B-3C-4D-5E". A wrong field count
     * returns null, and a non-hex field is swallowed by the catch, which also leaves null. Each
     * parsed value is cast to byte, so only its low 8 bits are kept.
     */
    public static byte[] stringToMACBytes(String src){
        String[] items=src.split("-");
        byte[] eths=null;
        if(items==null)
            return null;
        if(items.length!=6)
            return null;
        try {
            byte[] parsed=new byte[6];
            for(int i=0;i<items.length;i++)
                parsed[i]=(byte)Integer.parseInt(items[i], 16);
            // Assigned only after every field has parsed, so a partly filled array is never
            // returned.
            eths=parsed;
        } catch (Exception e) {
        }
        return eths;
    }

    /**
     * Masking each byte with 0xFF prints values above 127 correctly, so a stored -64 appears as
     * 192.
     */
    public static String bytesToIP(byte data[]) {
        return String.format("%d.%d.%d.%d",data[0]&0xFF,data[1]&0xFF,data[2]&0xFF,data[3]&0xFF);
    }

    /**
     * Needs exactly four decimal fields. As in stringToMACBytes, any parse failure returns null
     * and each value keeps only its low 8 bits, so "300" becomes 44.
     */
    public static byte[] stringToIPBytes(String src){
        // split takes a regular expression, so the dot is escaped; an unescaped dot would match
        // every character.
        String[] items=src.split("\\.");
        byte[] ipBytes=null;
        if(items==null)
            return null;
        if(items.length!=4)
            return null;
        try {
            byte[] parsed=new byte[4];
            for(int i=0;i<items.length;i++)
                parsed[i]=(byte)Integer.parseInt(items[i], 10);
            ipBytes=parsed;
        } catch (Exception e) {
        }
        return ipBytes;
    }

    /**
     * Returns the 16-byte MD5 of length bytes starting at offset, or null when the platform offers
     * no MD5 provider.
     */
    public static synchronized byte[] getMD5Hash(byte data[],int offset,int length){
        if(md5Digest==null){
            try {
                md5Digest=MessageDigest.getInstance("MD5");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // Discards any data a previous caller fed in without finishing, so each hash covers only
        // this call's bytes.
        md5Digest.reset();
        md5Digest.update(data, offset, length);
        return md5Digest.digest();
    }

    /**
     * Reads the bytes from offset to the end as big-endian 16-bit values. A trailing odd byte is
     * ignored, so 5 remaining bytes give 2 shorts, and a null array gives null.
     */
    public static short[] bytesToShorts(byte data[],int offset){
        short[] result=null;
        if(data==null)
            return null;
        result=new short[(data.length-offset)/2];
        ByteBuffer byteBuffer=ByteBuffer.wrap(data,offset,data.length-offset);
        ShortBuffer shortBuffer=byteBuffer.asShortBuffer();
        shortBuffer.get(result);
        return result;
    }

    public static short bytesToShort(byte[] b , int offset){
        return bytesToShort(b,offset,false);
    }

    /**
     * By default b[offset] is the low byte, so 0x34,0x12 gives 0x1234. With reverse, b[offset] is
     * the high byte, giving 0x3412. Fewer than two bytes after offset throws
     * IllegalArgumentException.
     */
    public static short bytesToShort(byte[] b , int offset,boolean reverse){
        short s = 0;
        if(b==null||(b.length-offset)<2)
            throw new IllegalArgumentException("convert byte[] to int exception");
        if(reverse){
            for (int i = 1; i >= 0; i--) {
                // The casts keep each shift within 16 bits. Masking with 0xff stops a negative
                // byte from sign-extending over the bits already set.
                s =(short)(s<<8);
                s =(short)(s|(b[1-i+offset]&0xff));
            }
        }else{
            for (int i = 1; i >= 0; i--) {
                s =(short)(s<<8);
                s =(short)(s|(b[i+offset]&0xff));
            }
        }
        return s;
    }

    public static void shortToBytes(byte[] src,int offset,short value){
        shortToBytes(src,offset,value,false);
    }

    /**
     * Writes 0x1234 as 0x34,0x12 by default and as 0x12,0x34 when reversed. The caller must leave
     * two bytes of room at offset.
     */
    public static void shortToBytes(byte[] src,int offset,short value,boolean reverse){
        if(reverse){
            for (int i = 0; i < 2; i++) {
                src[1-i+offset]=(byte)(value>>>(i*8));
            }
        }else{
            for (int i = 0; i < 2; i++) {
                src[i+offset]=(byte)(value>>>(i*8));
            }
        }
    }

    public static byte[] shortToBytes(short value){
        return shortToBytes(value,false);
    }

    /**
     * Builds the little-endian pair, then reverses it in place when asked, giving the same order
     * as the in-place overload.
     */
    public static byte[] shortToBytes(short value,boolean reverse){
        byte[] src=new byte[2];
        for (int i = 0; i < 2; i++) {
            src[i]=(byte)(value>>>(i*8));
        }
        if(reverse)
            reverseByteArray(src);
        return src;
    }

    /**
     * Swaps from both ends toward the middle in place and returns the same array, so the caller's
     * array is reversed too. The middle element of an odd-length array stays put.
     */
    public static byte[] reverseByteArray(byte[] data){
        if(data==null)
            return null;
        byte tmp;
        int len=data.length;
        for(int i=0;i<len/2;i++){
            tmp=data[i];
            data[i]=data[len-i-1];
            data[len-i-1]=tmp;
        }
        return data;
    }

    public static int bytesToInt(byte[] b , int offset) {
        return bytesToInt(b,offset,false);
    }

    /**
     * Same pattern as bytesToShort over four bytes: 01 02 03 04 reads as 0x04030201 by default and
     * as 0x01020304 when reversed. Fewer than four bytes after offset throws.
     */
    public static int bytesToInt(byte[] b , int offset,boolean reverse) {
        int i = 0;
        if(b==null||(b.length-offset)<4)
            throw new IllegalArgumentException("convert byte[] to int exception");
        if(reverse){
            for (int j = 3; j >= 0; j--) {
                i <<= 8;
                i |= (b[3-j+offset]&0xff);
            }
        }else{
            for (int j = 3; j >= 0; j--) {
                i <<= 8;
                i |= (b[j+offset]&0xff);
            }
        }
        return i;
    }

    public static void intToBytes(byte[] b,int offset,int i){
        intToBytes(b,offset,i,false);
    }

    /**
     * The unsigned shift by 8*j selects byte j, counting from the least significant. So 0x01020304
     * is stored as 04 03 02 01 by default and as 01 02 03 04 when reversed.
     */
    public static void intToBytes(byte[] b,int offset,int i,boolean reverse){
        if(reverse){
            for (int j = 0; j < 4; j++) {
                b[3-j+offset]=(byte)(i>>>(j*8));
            }
        }else{
            for (int j = 0; j < 4; j++) {
                b[j+offset]=(byte)(i>>>(j*8));
            }
        }
    }

    public static byte[] intToBytes(int i){
        return intToBytes(i,false);
    }

    public static byte[] intToBytes(int i,boolean reverse){
        byte dst[]=new byte[4];
        for (int j = 0; j < 4; j++) {
            dst[j]=(byte)(i>>>(j*8));
        }
        if(reverse)
            reverseByteArray(dst);
        return dst;
    }

    /**
     * Encodes with the charset named "unicode" and strips its two-byte byte order mark. When
     * encoding produces no bytes, null is returned instead of copying with a negative length; an
     * unsupported charset also leaves null.
     */
    public static byte[] stringToUnicodeBytes(String str){
        byte[] dst=null;
        try {
            dst=str.getBytes(UNICODE);
            if(dst.length>0){
                // drop the byte order mark
                byte[] buff=new byte[dst.length-2];
                System.arraycopy(dst, 2, buff, 0, dst.length-2);
                dst=buff;
            }else{
                dst=null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dst;
    }

    /**
     * Treats the input as UTF-16 with each character's low byte first. It swaps every pair in
     * place, which changes the caller's array, then decodes big-endian through ByteBuffer, so
     * 0x41,0x00 becomes "A". The length must be even, because an odd final byte makes data[i+1]
     * run past the end. Null input returns null.
     */
    public static String unicodeBytesToString(byte[] data){
        CharBuffer charBuffer;
        char[] info;
        if(data!=null){
            int i;
            int len=data.length;
            for (i = 0; i < len; i+=2) {
                byte temp=data[i];
                data[i]=data[i+1];
                data[i+1]=temp;
            }
            charBuffer=ByteBuffer.wrap(data).asCharBuffer();
            info=new char[charBuffer.capacity()];
            charBuffer.get(info);
            try {
                return String.valueOf(info);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Decodes a fixed-point pair where bi is the signed integer part and bd the hundredths. For
     * example, 3,25 gives 3.25, and -3,25 gives -(3+0.25) = -3.25.
     */
    public static float twoByteToFloat(byte bi, byte bd) {
        float res = 0.0f;
        int sign = bi & 0x80;
        if(0 == sign)
        {
            res = bi + bd / 100.0f;
        }
        else
        {
            // A bi of 0x80 marks a negative value whose integer part is zero. floatToTwoByte
            // stores the hundredths already negative there, so -0.5 arrives as bi=-128, bd=-50 and
            // decodes to -0.5.
            if(-128 == bi)
                res = bd / 100.0f;
            else
                res = -(-bi + bd / 100.0f);
        }

        return res;
    }

    /**
     * Inverse of twoByteToFloat. The integer part is truncated toward zero and decodes correctly
     * only between -127 and 127. The fraction is truncated, not rounded, to hundredths.
     */
    public static byte[] floatToTwoByte(float f) {
        byte[] two = new byte[2];
        if(0.0f == f)
        {
            two[0] = 0;
            two[1] = 0;
        }
        else
        {
            if(0.0f > f)
            {
                two[0] = (byte) ((int)(f) & 0xff);
                if(two[0] != 0)
                {
                    // For -3.25, the integer part is -3 and (-3) - (-3.25) is 0.25, so the
                    // hundredths are stored as a positive 25 and the sign sits in the first byte
                    // alone.
                    two[1] = (byte) ((int)((((int)(f)) - f)*100) & 0xff);
                }
                else
                {
                    // A zero integer part cannot carry the sign, so bit 0x80 flags it and the
                    // hundredths are stored negative: -0.5 gives 0x80 and -50.
                    two[0] |= 0x80;
                    two[1] = (byte) ((int)((f - ((int)(f)))*100) & 0xff);
                }

            }else{
                two[0] = (byte) ((int)(f) & 0xff);
                two[1] = (byte) ((int)((f - ((int)(f)))*100) & 0xff);
            }
        }
        return two;
    }

    /**
     * Same encoding as floatToTwoByte, but written into the caller's array. When fewer than two
     * bytes remain after offset, nothing is written and no error is raised.
     */
    public static void floatToTwoByte(byte two[] ,int offset,float f) {
        if((two.length-offset)>=2){
            if(0.0f == f){
                two[offset] = 0;
                two[offset+1] = 0;
            }
            else
            {
                if(0.0f > f)
                {
                    two[offset] = (byte) ((int)(f) & 0xff);
                    if(two[offset] != 0)
                    {
                        two[offset+1] = (byte) ((int)((((int)(f)) - f)*100) & 0xff);
                    }
                    else
                    {
                        two[offset] |= 0x80;
                        two[offset+1] = (byte) ((int)((f - ((int)(f)))*100) & 0xff);
                    }

                }else{
                    two[offset] = (byte) ((int)(f) & 0xff);
                    two[offset+1] = (byte) ((int)((f - ((int)(f)))*100) & 0xff);
                }
            }
        }
    }

    public static void doubleToBytes(byte data[],int offset,double f) {
        doubleToBytes(data,offset,f,false);
    }

    /**
     * Writes the IEEE 754 bits from doubleToLongBits, least significant byte first by default and
     * most significant first when reversed. Eight bytes from offset must exist.
     */
    public static void doubleToBytes(byte data[],int offset,double f,boolean reverse) {
        if(reverse){
            long lng = Double.doubleToLongBits(f);
            data[offset+7] = (byte)(lng & 0xFF);
            data[offset+6] = (byte)((lng >> 8) & 0xFF);
            data[offset+5] = (byte)((lng >> 16) & 0xFF);
            data[offset+4] = (byte)((lng >> 24) & 0xFF);
            data[offset+3] = (byte)((lng >> 32) & 0xFF);
            data[offset+2] = (byte)((lng >> 40) & 0xFF);
            data[offset+1] = (byte)((lng >> 48) & 0xFF);
            data[offset+0] = (byte)((lng >> 56) & 0xFF);
        }else{
            long lng = Double.doubleToLongBits(f);
            data[offset+0] = (byte)(lng & 0xFF);
            data[offset+1] = (byte)((lng >> 8) & 0xFF);
            data[offset+2] = (byte)((lng >> 16) & 0xFF);
            data[offset+3] = (byte)((lng >> 24) & 0xFF);
            data[offset+4] = (byte)((lng >> 32) & 0xFF);
            data[offset+5] = (byte)((lng >> 40) & 0xFF);
            data[offset+6] = (byte)((lng >> 48) & 0xFF);
            data[offset+7] = (byte)((lng >> 56) & 0xFF);
        }
    }

    public static byte[] doubleToBytes(double f) {
        return doubleToBytes(f,false);
    }

    /**
     * Fills the little-endian layout and reverses it in place when asked, matching the bytes of
     * the in-place overload.
     */
    public static byte[] doubleToBytes(double f,boolean reverse) {
        byte data[]=new byte[8];
        long lng = Double.doubleToLongBits(f);
        data[0] = (byte)(lng & 0xFF);
        data[1] = (byte)((lng >> 8) & 0xFF);
        data[2] = (byte)((lng >> 16) & 0xFF);
        data[3] = (byte)((lng >> 24) & 0xFF);
        data[4] = (byte)((lng >> 32) & 0xFF);
        data[5] = (byte)((lng >> 40) & 0xFF);
        data[6] = (byte)((lng >> 48) & 0xFF);
        data[7] = (byte)((lng >> 56) & 0xFF);

        if(reverse)
            reverseByteArray(data);
        return data;
    }

    public static double bytesToDouble(byte data[],int offset){
        return bytesToDouble(data,offset,false);
    }

    /**
     * Rebuilds the bit pattern, taking byte k as bits 8k by default, or byte 7-k when reversed,
     * then reinterprets it as a double. Fewer than eight bytes after offset throws.
     */
    public static double bytesToDouble(byte data[],int offset,boolean reverse){
        long temp=0;
        if (data == null || (data.length - offset) < 8)
            throw new IllegalArgumentException("convert byte[] to double exception");
        if(reverse){
            for(int i=0,k=7;i<64;i+=8,k--){
                // The cast to long must come before the shift. An int shift of 32 or more uses
                // only the low five bits of the distance, which would put the upper bytes in the
                // wrong place.
                temp |= (long)(data[k+offset]&0xff) << i;
            }
        }else{
            for(int i=0,k=0;i<64;i+=8,k++){
                temp |= (long)(data[k+offset]&0xff) << i;
            }
        }
        return Double.longBitsToDouble(temp);
    }

    public static void floatToBytes(byte data[] ,int offset,float f) {
        floatToBytes(data,offset,f,false);
    }

    /**
     * Stores the floatToIntBits pattern. Holding it in a long does no harm, because only the low
     * 32 bits are written. Byte order follows the same default and reverse rule as doubleToBytes.
     */
    public static void floatToBytes(byte data[] ,int offset,float f,boolean reverse) {
        if(reverse){
            long lng = Float.floatToIntBits(f);
            data[offset+3] = (byte)(lng & 0xFF);
            data[offset+2] = (byte)((lng >> 8) & 0xFF);
            data[offset+1] = (byte)((lng >> 16) & 0xFF);
            data[offset+0] = (byte)((lng >> 24) & 0xFF);
        }else{
            long lng = Float.floatToIntBits(f);
            data[offset+0] = (byte)(lng & 0xFF);
            data[offset+1] = (byte)((lng >> 8) & 0xFF);
            data[offset+2] = (byte)((lng >> 16) & 0xFF);
            data[offset+3] = (byte)((lng >> 24) & 0xFF);
        }
    }

    public static byte[] floatToBytes(float f) {
        return floatToBytes(f,false);
    }

    public static byte[] floatToBytes(float f,boolean reverse) {
        byte bytes[]=new byte[4];
        long lng = Float.floatToIntBits(f);
        bytes[0] = (byte)(lng & 0xFF);
        bytes[1] = (byte)((lng >> 8) & 0xFF);
        bytes[2] = (byte)((lng >> 16) & 0xFF);
        bytes[3] = (byte)((lng >> 24) & 0xFF);
        if(reverse)
            reverseByteArray(bytes);
        return bytes;
    }

    public static float bytesToFloat(byte data[],int offset){
        return bytesToFloat(data,offset,false);
    }

    /**
     * Reassembles the four bytes into the int bit pattern and reinterprets it as a float. An int
     * is enough here because the largest shift is 24.
     */
    public static float bytesToFloat(byte data[],int offset,boolean reverse){
        int temp=0;
        if (data == null || (data.length - offset) < 4)
            throw new IllegalArgumentException("convert byte[] to float exception");
        if(reverse){
            for(int i=0,k=3;i<32;i+=8,k--){
                temp |= (data[k+offset]&0xff) << i;
            }
        }else{
            for(int i=0,k=0;i<32;i+=8,k++){
                temp |= (data[k+offset]&0xff) << i;
            }
        }
        return Float.intBitsToFloat(temp);
    }
}
