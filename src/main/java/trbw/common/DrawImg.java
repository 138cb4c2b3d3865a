/*
 * Custom View that paints a compass card sized to the smaller half-dimension of the view. It draws
 * a ring, ticks at the four cardinal points and an N label. Callers set drawMode, colorScheme and
 * azimuth and must call invalidate() themselves, since the fields are plain and do not trigger a
 * redraw.
 */
package trbw.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A compass card with north up; with drawMode 1 and a non-negative azimuth (degrees) it draws
 * the line to the luminary. colorScheme 1 draws in yellow (for the blue background).
 */
public class DrawImg extends View {
    public int drawMode;
    public int colorScheme;
    public double azimuth = -1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawImg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // A radius of 85% of the half-size leaves room for the stroke and the end circle inside
        // the view.
        float r = Math.min(cx, cy) * 0.85f;
        if (r <= 0)
            return;
        int ink = colorScheme == 1 ? Color.YELLOW : Color.DKGRAY;
        paint.setColor(ink);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawCircle(cx, cy, r, paint);
        // Four ticks at 0, 90, 180 and 270 degrees, running from 0.9 r out to the ring.
        for (int i = 0; i < 4; i++) {
            double a = Math.toRadians(90 * i);
            // x uses sin and y uses minus cos, so 0 degrees points up, 90 degrees points right,
            // and angles grow clockwise like bearings.
            canvas.drawLine(cx + (float) (0.9 * r * Math.sin(a)), cy - (float) (0.9 * r * Math.cos(a)),
                    cx + (float) (r * Math.sin(a)), cy - (float) (r * Math.cos(a)), paint);
        }
        // The style is switched to FILL after the strokes, so the text and the end dot are solid
        // while the azimuth line is still drawn with the stroke width.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(r / 6);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("N", cx, cy - r * 0.65f, paint);
        if (drawMode == 1 && azimuth >= 0) {
            double a = Math.toRadians(azimuth);
            // Same mapping as the ticks: azimuth 90 puts the end at (cx + r, cy).
            float ex = cx + (float) (r * Math.sin(a)), ey = cy - (float) (r * Math.cos(a));
            paint.setColor(colorScheme == 1 ? Color.WHITE : Color.RED);
            paint.setStrokeWidth(4);
            canvas.drawLine(cx, cy, ex, ey, paint);
            canvas.drawCircle(ex, ey, r / 12, paint);
        }
    }
}
