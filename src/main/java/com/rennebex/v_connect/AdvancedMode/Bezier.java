/*
 * Holds a cubic Bezier curve over four TimedPoints. point evaluates one coordinate at a parameter
 * t, and length uses it on x and y to approximate the arc length.
 */
package com.rennebex.v_connect.AdvancedMode;

public class Bezier {
    public TimedPoint startPoint;
    public TimedPoint control1;
    public TimedPoint control2;
    public TimedPoint endPoint;

    public Bezier(TimedPoint startPoint, TimedPoint control1, TimedPoint control2, TimedPoint endPoint) {
        this.startPoint = startPoint;
        this.control1 = control1;
        this.control2 = control2;
        this.endPoint = endPoint;
    }

    /**
     * The segment lengths add up with their fractions: three segments of 0.9 give 2.7.
     */
    public float length() {
        float curLength = 0;
        double x, y, dx, dy, lastX=0, lastY=0;
        // Approximate the curve length with 10 straight segments
        for (int i = 0; i <= 10; i++) {
            // t steps through 0, 0.1, and so on up to 1.0, giving 11 points and 10 chords. The
            // first point only seeds lastX and lastY.
            float t = i / 10f;

            x = point(t, startPoint.x, control1.x, control2.x, endPoint.x);
            y = point(t, startPoint.y, control1.y, control2.y, endPoint.y);
            if (i > 0) {
                dx = x - lastX;
                dy = y - lastY;
                curLength += Math.sqrt(dx * dx + dy * dy);
            }
            lastX = x;
            lastY = y;
        }
        return curLength;
    }

    /**
     * Bernstein form of a cubic: t = 0 returns start and t = 1 returns end. For example, t = 0.5
     * gives (start + 3·c1 + 3·c2 + end) / 8.
     */
    public double point(float t, float start, float c1, float c2, float end) {
        return (start * (1.0 - t) * (1.0 - t) * (1.0 - t))
                + (3.0 * c1 * (1.0 - t) * (1.0 - t) * t)
                + (3.0 * c2 * (1.0 - t) * t * t)
                + (end * t * t * t);
    }
}
