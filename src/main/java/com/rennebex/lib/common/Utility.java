/*
 * Two helpers wrap a Lock and Condition pair, so one thread can wait with a timeout and another
 * can wake it, each holding the lock as Condition requires. The rest converts channel labels. A
 * leading letter selects one of the CHANNEL_TYPE constants, the first run of digits gives the
 * number, and slmGetDisplayChannelNumber rebuilds a label from a type and number.
 */
package com.rennebex.lib.common;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public final class Utility {
    /**
     * Channel kinds returned by slmGetChannelType and accepted by slmGetDisplayChannelNumber. NULL
     * means an empty label, and DEFAULT means a label without a recognised letter prefix.
     */
    public final static int CHANNEL_TYPE_NULL=0;
    public final static int CHANNEL_TYPE_DEFAULT=1;
    public final static int CHANNEL_TYPE_E=2;
    public final static int CHANNEL_TYPE_S=3;
    public final static int CHANNEL_TYPE_Z=4;
    public final static int CHANNEL_TYPE_DS=5;
    public final static int CHANNEL_TYPE_C=6;
    public final static int CHANNEL_TYPE_U=7;

    /**
     * Returns after a signal, the timeout or a spurious wakeup, and the caller cannot tell which,
     * so shared state must be rechecked. await releases the lock while waiting and retakes it
     * before the finally unlocks.
     */
    public static void waitCondition(Lock mutex, Condition condition,long ms) {
        mutex.lock();
        try {
            condition.await(ms, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            // Restores the interrupt flag, which was cleared when InterruptedException was thrown,
            // so callers further up still see the interruption.
            if(e instanceof InterruptedException)
                Thread.currentThread().interrupt();
        } finally{
            mutex.unlock();
        }
    }

    /**
     * The lock is taken because signalAll requires it to be held. Every thread waiting on the
     * condition wakes, not just one.
     */
    public static void notifyCondition(Lock mutex, Condition condition) {
        mutex.lock();
        try {
            condition.signalAll();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            mutex.unlock();
        }
    }

    /**
     * Only the first character counts, and case is ignored: "e12" and "E12" both give
     * CHANNEL_TYPE_E, "12" gives DEFAULT and an empty string gives NULL. A null string throws
     * NullPointerException.
     */
    public static int slmGetChannelType (String displayNumber)
    {
        if(displayNumber.isEmpty())
            return CHANNEL_TYPE_NULL;
        char ch = displayNumber.charAt(0);
        int type = CHANNEL_TYPE_DEFAULT;
        if('E' == ch || 'e' == ch)
        {
            type  = CHANNEL_TYPE_E;
        }
        else if('S' == ch || 's' == ch)
        {
            type  = CHANNEL_TYPE_S;
        }
        else if (('Z' == ch) || ('z' == ch))
        {
            type = CHANNEL_TYPE_Z;
        }
        else if('D' == ch || 'd' == ch)
        {
            type  = CHANNEL_TYPE_DS;
        }
        else if(('C' == ch) || ('c' == ch))
        {
            type  = CHANNEL_TYPE_C;
        }
        else if ('U' == ch || 'u' == ch)
        {
            type = CHANNEL_TYPE_U;
        }

        return type;
    }



    /**
     * Skips everything before the first digit and parses the rest, so "E12" gives 12 and "S-5"
     * gives 5 because the minus sign is skipped. Trailing non-digits, as in "E12a", fail to parse
     * and the method returns 0, as it also does for an empty label.
     */
    public static int slmGetChannelNumber (String displayNumber)
    {
        // position of the first digit; the whole string is parsed when there is none
        int nIndex=0;
        for(;nIndex<displayNumber.length();){
            if(Character.isDigit(displayNumber.charAt(nIndex)))
                break;
            nIndex++;
        }
        if(nIndex >= displayNumber.length())
            nIndex = 0;

        String channel_string=displayNumber.substring(nIndex);

        try{
            return Integer.parseInt(channel_string);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Inverse of the two parsers: type 2 with number 12 gives "E12". Prefixes are always upper
     * case, NULL gives an empty string, and an unknown type falls back to the plain number, as
     * DEFAULT does.
     */
    public static String slmGetDisplayChannelNumber(final int type,final int number)
    {
        StringBuilder displayChannelNumber;
        if(CHANNEL_TYPE_E==type)
            displayChannelNumber=new StringBuilder(String.format("E%d", number));
        else if(CHANNEL_TYPE_S==type)
            displayChannelNumber=new StringBuilder(String.format("S%d", number));
        else if(CHANNEL_TYPE_DEFAULT==type)
            displayChannelNumber=new StringBuilder(String.format("%d", number));
        else if(CHANNEL_TYPE_Z==type)
            displayChannelNumber=new StringBuilder(String.format("Z%d", number));
        else if(CHANNEL_TYPE_DS==type)
            displayChannelNumber=new StringBuilder(String.format("D%d", number));
        else if(CHANNEL_TYPE_C==type)
            displayChannelNumber=new StringBuilder(String.format("C%d", number));
        else if(CHANNEL_TYPE_U==type)
            displayChannelNumber=new StringBuilder(String.format("U%d", number));
        else if(CHANNEL_TYPE_NULL==type)
            displayChannelNumber=new StringBuilder("");
        else
            displayChannelNumber=new StringBuilder(String.format("%d", number));
        return displayChannelNumber.toString();
    }
}
