package com.rennebex.v_connect.AdvancedMode;

/**
 * A touch point of the signature pad with the time it was taken, in milliseconds.
 */
public class TimedPoint {
    public float x;
    public float y;
    public long timestamp;

    public TimedPoint(float x, float y, long timestamp) {
        this.x = x;
        this.y = y;
        this.timestamp = timestamp;
    }

    /**
     * Pixels per millisecond from start to this point; 0 when no time has passed.
     */
    public float velocityFrom(TimedPoint start) {
        long time = timestamp - start.timestamp;
        // Equal or reversed times give 0 instead of dividing by zero or returning a negative
        // speed.
        if (time <= 0)
            return 0;
        return (float) Math.hypot(x - start.x, y - start.y) / time;
    }
}
