/*
 * Hosts a drawing view with Clear and Done buttons; Done encodes the view's bitmap as PNG and
 * finishes, while Clear wipes both the pending points and the bitmap. SignaturePadView paints each
 * stroke straight into an offscreen bitmap instead of keeping paths, so onDraw only copies that
 * bitmap and a drawn curve can be removed only by clear. Touches go from onTouchEvent to addPoint,
 * which keeps a four-point window, builds one Bezier segment per new point and hands it to
 * drawCurve with widths taken from a smoothed speed. The bitmap exists only after the first
 * onSizeChanged, and touches before that are refused.
 */
package com.rennebex.v_connect.AdvancedMode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.rennebex.v_connect.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The signature pad that SignatureFragment starts. Done returns the drawing as PNG bytes in the
 * extra "signatureImageBytes" with result code 1; Done on an empty pad returns RESULT_CANCELED.
 */
public class SignaturePadActivity extends AppCompatActivity {

    /**
     * Used as the result code instead of RESULT_OK (-1), so the caller has to compare against 1.
     */
    private static final int RESULT_SIGNATURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_pad);

        initView();
    }

    private void initView() {

        final SignaturePadView signaturePad = findViewById(R.id.signaturePad);
        Button clearBtn = findViewById(R.id.clearBtn);
        Button doneBtn = findViewById(R.id.doneBtn);

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single tap already counts as a signature: down and up add four points, which
                // is enough for one curve, and drawing it marks the pad non-empty.
                if (signaturePad.isEmpty()) {
                    setResult(RESULT_CANCELED);
                } else {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so compress ignores the quality value of 100.
                    signaturePad.getSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);

                    Intent data = new Intent();
                    data.putExtra("signatureImageBytes", stream.toByteArray());
                    setResult(RESULT_SIGNATURE, data);
                }
                SignaturePadActivity.this.finish();
            }
        });
    }

    /**
     * Draws finger strokes in black on a white bitmap. The touch points of a stroke are joined by
     * cubic Bezier curves (Catmull-Rom control points); the line gets thinner as the finger moves
     * faster.
     */
    public static class SignaturePadView extends View {

        /**
         * Weight of the newest segment's speed; the remaining 0.1 comes from the previous smoothed
         * value, which damps sudden jumps in line width.
         */
        private static final float VELOCITY_FILTER_WEIGHT = 0.9f;

        /**
         * Sliding window of at most four points; addPoint removes the oldest after each drawn
         * segment.
         */
        private final List<TimedPoint> points = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float minWidth;
        private final float maxWidth;
        private float lastVelocity;
        private float lastWidth;
        /**
         * Turns false the first time drawCurve runs; only clear sets it back to true.
         */
        private boolean empty = true;

        private Bitmap signatureBitmap;
        private Canvas signatureCanvas;

        public SignaturePadView(Context context, AttributeSet attrs) {
            super(context, attrs);
            float density = getResources().getDisplayMetrics().density;
            // Widths scale with screen density, so strokes range from 2 to 5 dp on any screen.
            minWidth = 2 * density;
            maxWidth = 5 * density;

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        public boolean isEmpty() {
            return empty;
        }

        public Bitmap getSignatureBitmap() {
            return signatureBitmap;
        }

        /**
         * Keeps the bitmap and only paints it white, so its size stays tied to the view.
         */
        public void clear() {
            points.clear();
            if (signatureCanvas != null)
                signatureCanvas.drawColor(Color.WHITE);
            empty = true;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Copies the old drawing to the top-left of the new bitmap, so a resize keeps existing
            // strokes; anything beyond the new size is cut off.
            super.onSizeChanged(w, h, oldw, oldh);
            if (w <= 0 || h <= 0)
                return;

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            if (signatureBitmap != null)
                canvas.drawBitmap(signatureBitmap, 0, 0, null);
            signatureBitmap = bitmap;
            signatureCanvas = canvas;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (signatureBitmap != null)
                canvas.drawBitmap(signatureBitmap, 0, 0, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Before the first size change there is no canvas to draw into, so touches are
            // refused.
            if (signatureCanvas == null)
                return false;

            TimedPoint point = new TimedPoint(event.getX(), event.getY(), event.getEventTime());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a scrolling parent from taking over the gesture once a stroke has
                    // begun.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    points.clear();
                    lastVelocity = 0;
                    // Each stroke starts at the middle width, 3.5 dp, and with lastVelocity reset,
                    // so the previous stroke's speed does not carry over.
                    lastWidth = (minWidth + maxWidth) / 2;
                    // Twice, so that the first curve starts where the finger touched
                    addPoint(point);
                    addPoint(point);
                    break;
                case MotionEvent.ACTION_MOVE:
                    addPoint(point);
                    break;
                case MotionEvent.ACTION_UP:
                    // Twice, so that the last curve ends where the finger lifted
                    addPoint(point);
                    addPoint(point);
                    break;
                default:
                    // Cancel and extra-pointer actions are not handled; a stroke left without
                    // ACTION_UP keeps its points until the next ACTION_DOWN clears them.
                    return false;
            }
            invalidate();
            return true;
        }

        private void addPoint(TimedPoint point) {
            points.add(point);
            // The first three points of a stroke only fill the window; drawing begins with the
            // fourth.
            if (points.size() < 4)
                return;

            // Curve from p1 to p2; p0 and p3 give its tangents
            TimedPoint p0 = points.get(0);
            TimedPoint p1 = points.get(1);
            TimedPoint p2 = points.get(2);
            TimedPoint p3 = points.get(3);
            // Each control point lies a sixth of its neighbours' difference away from its end.
            // Example: p0=(0,0), p1=(10,0) and p2=(20,0) give c1=(10+20/6, 0), about (13.3, 0).
            TimedPoint c1 = new TimedPoint(p1.x + (p2.x - p0.x) / 6, p1.y + (p2.y - p0.y) / 6, p1.timestamp);
            TimedPoint c2 = new TimedPoint(p2.x - (p3.x - p1.x) / 6, p2.y - (p3.y - p1.y) / 6, p2.timestamp);
            Bezier curve = new Bezier(p1, c1, c2, p2);

            // Example: a speed of 2 px/ms with lastVelocity 0 gives 0.9*2 = 1.8.
            float velocity = VELOCITY_FILTER_WEIGHT * p2.velocityFrom(p1)
                    + (1 - VELOCITY_FILTER_WEIGHT) * lastVelocity;
            // A speed of 0 gives maxWidth. At 1.8 px/ms and density 1, 5/2.8 is about 1.79, which
            // is below 2, so minWidth is used.
            float width = Math.max(maxWidth / (velocity + 1), minWidth);

            drawCurve(curve, lastWidth, width);

            lastVelocity = velocity;
            lastWidth = width;
            // Dropping the oldest point lets the next point form the next segment with the three
            // points kept.
            points.remove(0);
        }

        private void drawCurve(Bezier curve, float startWidth, float endWidth) {
            // One step per unit of curve.length(), plus one so there is always at least one step.
            int steps = (int) curve.length() + 1;
            float lastX = curve.startPoint.x;
            float lastY = curve.startPoint.y;
            for (int i = 1; i <= steps; i++) {
                float t = (float) i / steps;
                float x = (float) curve.point(t, curve.startPoint.x, curve.control1.x, curve.control2.x, curve.endPoint.x);
                float y = (float) curve.point(t, curve.startPoint.y, curve.control1.y, curve.control2.y, curve.endPoint.y);
                // Width moves linearly from the previous segment's end width, so neighbouring
                // segments join without a jump in thickness.
                paint.setStrokeWidth(startWidth + t * (endWidth - startWidth));
                signatureCanvas.drawLine(lastX, lastY, x, y, paint);
                lastX = x;
                lastY = y;
            }
            empty = false;
        }
    }
}
