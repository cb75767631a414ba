/*
 * Draws freehand touch strokes as one smoothed Path. Touch events extend the path and track the
 * last accepted point, then invalidate so onDraw repaints every stroke.
 */
package com.norvedor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CanvasView extends View {
    /**
     * Minimum movement in pixels on either axis before a move event adds a segment, which skips
     * jitter.
     */
    public static final float TOLERANCE = 5f;
    public Paint paint;
    public Path path ;

    public Bitmap bitmap;
    public float lastX, lastY;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        path = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(4f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);
                if (dx >= TOLERANCE || dy >= TOLERANCE) {
                    // Curves toward the midpoint of the last and current points, using the last
                    // point as control; e.g. last (0,0), touch (10,4) ends at (5,2).
                    path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Finishes the stroke at the last accepted point, not the lift-off point.
                path.lineTo(lastX, lastY);
                break;
        }

        invalidate();

        // Returning true keeps receiving the move and up events of this gesture.
        return true;
    }
}
