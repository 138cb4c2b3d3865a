/*
 * Custom View that draws a plan of grid points scaled to fit the view. Each draw first parses
 * every coordinate list into metres. It then builds a bounding box, including the fire-position
 * range marks, in the shared fields minX to maxY, and from that derives scale and the screen
 * centre. sx and sy map metres to pixels, so they are valid only after that step of the current
 * onDraw. The drawing order is front line, range marks and sector, task lines, points, then
 * targets, so later marks sit on top.
 */
package trbw.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import trbw.note152.R;

/**
 * The plan drawn on MainTrg's scheme page (trg0_img) and MainTrgFire's (fire_trg_img): targets,
 * fire-position and observation-post points and the front line, placed by their grid coordinates
 * (X north, Y east, metres) with north up and scaled to fit the view. Around the fire position
 * (the point labelled with the FP_1 string) it draws the range marks scaleA and scaleB and the
 * direction sector: the main direction fpSector (in angleDivisions per circle) and the edges
 * fpDov degrees either side of it. In mode 1 (a fire task) a line joins the fire position to the
 * target.
 * The callers set the public fields and call invalidate(); the lists are read on each draw.
 */
public class DrawPlacePoints extends View {
    /**
     * Used only for display density; the view's own resources are used when it is null.
     */
    public Activity activity;
    /** 0 tinted (blue), 1 plain (black), other values dark grey. */
    public int colorScheme;
    /**
     * Negative means no direction sector is drawn.
     */
    public int fpSector = -1;
    /**
     * Range-mark radii in metres; a value of 0 or less skips that circle.
     */
    public int scaleA, scaleB;
    public int fpDov;
    /**
     * Divisions per circle for fpSector; a sector is drawn only for 0 <= fpSector <
     * angleDivisions.
     */
    public int angleDivisions = 64;
    /** 0 plan of the target list, 1 a fire task (FP joined to the target). */
    public int mode;
    /** Targets: X, Y and the label (code) drawn next to each. */
    public ArrayList<String> xs, ys, codes;
    /** Fire positions and observation posts: X, Y and label. */
    public ArrayList<String> pointXs, pointYs, pointLabels;
    /** The front line, in order. */
    public ArrayList<String> frontXs, frontYs;

    final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawPlacePoints(Context context) {
        super(context);
    }

    public DrawPlacePoints(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawPlacePoints(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** A coordinate string as metres, or NaN when it is empty or not a number. */
    static double parse(String s) {
        // Unparsable entries become NaN so every loop can skip them instead of failing the draw.
        if (s == null) return Double.NaN;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static int size(ArrayList<String> a, ArrayList<String> b) {
        // Parallel lists are read only up to the shorter one, and a missing list counts as empty.
        if (a == null || b == null) return 0;
        return Math.min(a.size(), b.size());
    }

    // Bounds of what is drawn, in metres.
    double minX, maxX, minY, maxY;
    boolean empty;
    // Screen mapping.
    double scale, midX, midY;
    float cx, cy;

    void include(double x, double y) {
        // NaN points never widen the bounds, so one bad entry does not distort the scale.
        if (Double.isNaN(x) || Double.isNaN(y)) return;
        // The first valid point seeds all four bounds; without the empty flag the stale bounds of
        // the previous draw would leak in.
        if (empty) {
            minX = maxX = x;
            minY = maxY = y;
            empty = false;
        } else {
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
    }

    float sx(double y) {
        // Grid Y (east) runs along screen x, centred on midY.
        return (float) (cx + (y - midY) * scale);
    }

    float sy(double x) {
        // Grid X (north) runs up the screen, hence the minus: a larger X gives a smaller pixel y.
        return (float) (cy - (x - midX) * scale);
    }

    /** The screen end of a ray of length metres from (x, y) at bearing degrees from north. */
    float[] ray(double x, double y, double length, double degrees) {
        double r = Math.toRadians(degrees);
        // East is sin and north is cos, so 0 degrees points up the screen and 90 degrees points
        // right.
        return new float[]{sx(y + length * Math.sin(r)), sy(x + length * Math.cos(r))};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        float density = (activity != null ? activity.getResources() : getResources()).getDisplayMetrics().density;
        int ink = colorScheme == 0 ? Color.BLUE : colorScheme == 1 ? Color.BLACK : Color.DKGRAY;
        textPaint.setColor(ink);
        textPaint.setTextSize(12 * density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        fillPaint.setStyle(Paint.Style.FILL);

        // The fire position is the point carrying the FP_1 label.
        String fpLabel = getResources().getString(R.string.FP_1);
        int fpIndex = -1;
        int nPoints = size(pointXs, pointYs);
        // Only the first point with the FP label and parsable coordinates counts, so an FP entry
        // with blank coordinates is passed over.
        for (int i = 0; i < nPoints && pointLabels != null && i < pointLabels.size(); i++) {
            if (fpLabel.equals(pointLabels.get(i))
                    && !Double.isNaN(parse(pointXs.get(i))) && !Double.isNaN(parse(pointYs.get(i)))) {
                fpIndex = i;
                break;
            }
        }

        // The bounds are rebuilt on every draw because the callers may have replaced the lists in
        // between.
        empty = true;
        int nTargets = size(xs, ys);
        for (int i = 0; i < nTargets; i++) include(parse(xs.get(i)), parse(ys.get(i)));
        for (int i = 0; i < nPoints; i++) include(parse(pointXs.get(i)), parse(pointYs.get(i)));
        int nFront = size(frontXs, frontYs);
        for (int i = 0; i < nFront; i++) include(parse(frontXs.get(i)), parse(frontYs.get(i)));
        double fpX = Double.NaN, fpY = Double.NaN;
        if (fpIndex >= 0) {
            fpX = parse(pointXs.get(fpIndex));
            fpY = parse(pointYs.get(fpIndex));
            int r = Math.max(scaleA, scaleB);
            // The range marks are part of the plan, so the view spans the larger one.
            if (r > 0) {
                // Two corners of the square around the fire position are enough to put the whole
                // circle inside the bounds.
                include(fpX - r, fpY - r);
                include(fpX + r, fpY + r);
            }
        }
        if (empty) return;

        float margin = 24 * density;
        // A floor of 100 m keeps a single point or a straight line from giving an infinite scale;
        // for example, one point alone is shown at a 100 m span.
        double spanX = Math.max(maxX - minX, 100);
        double spanY = Math.max(maxY - minY, 100);
        // Y spans the width and X spans the height, and the smaller ratio is taken so both fit;
        // for example, a 1000 m by 500 m plan in a 600 by 400 view with a 24 px margin gives
        // min(552 / 500, 352 / 1000), which is 0.352 px/m.
        scale = Math.min((w - 2 * margin) / spanY, (h - 2 * margin) / spanX);
        // A view smaller than twice the margin gives a scale of 0 or less, and nothing is drawn.
        if (scale <= 0) return;
        midX = (minX + maxX) / 2;
        midY = (minY + maxY) / 2;
        cx = w / 2f;
        cy = h / 2f;

        // Front line.
        if (nFront > 1) {
            Path path = new Path();
            boolean started = false;
            // Invalid vertices are skipped, and the line joins the valid neighbours on either side
            // of them.
            for (int i = 0; i < nFront; i++) {
                double x = parse(frontXs.get(i)), y = parse(frontYs.get(i));
                if (Double.isNaN(x) || Double.isNaN(y)) continue;
                if (!started) path.moveTo(sx(y), sy(x));
                else path.lineTo(sx(y), sy(x));
                started = true;
            }
            linePaint.setColor(Color.rgb(0xA0, 0x40, 0x00));
            canvas.drawPath(path, linePaint);
        }

        // Range marks and direction sector of the fire position.
        if (fpIndex >= 0) {
            float fx = sx(fpY), fy = sy(fpX);
            if (scaleA > 0) {
                linePaint.setColor(Color.RED);
                canvas.drawCircle(fx, fy, (float) (scaleA * scale), linePaint);
            }
            if (scaleB > 0) {
                linePaint.setColor(Color.MAGENTA);
                canvas.drawCircle(fx, fy, (float) (scaleB * scale), linePaint);
            }
            if (angleDivisions > 0 && fpSector >= 0 && fpSector < angleDivisions) {
                // The sector rays are 1.4 times the red range, or 1400 m when that range is under
                // 1000 m; they are not part of the bounds and can run past the view edge.
                double length = 1.4 * Math.max(scaleA, 1000);
                // Divisions are converted to degrees; for example, fpSector 16 of 64 is 90
                // degrees, pointing east.
                double main = (double) fpSector / angleDivisions * 360;
                float[] end = ray(fpX, fpY, length, main);
                linePaint.setColor(Color.BLUE);
                canvas.drawLine(fx, fy, end[0], end[1], linePaint);
                if (fpDov > 0) {
                    linePaint.setColor(Color.rgb(0xFF, 0xA0, 0x00));
                    // fpDov is added in degrees, not in divisions.
                    end = ray(fpX, fpY, length, main + fpDov);
                    canvas.drawLine(fx, fy, end[0], end[1], linePaint);
                    end = ray(fpX, fpY, length, main - fpDov);
                    canvas.drawLine(fx, fy, end[0], end[1], linePaint);
                }
            }
        }

        // Fire task: the fire position joined to the target.
        if (mode == 1 && fpIndex >= 0) {
            linePaint.setColor(Color.RED);
            // The dash pattern scales with density so it looks the same on every screen.
            linePaint.setPathEffect(new DashPathEffect(new float[]{8 * density, 6 * density}, 0));
            for (int i = 0; i < nTargets; i++) {
                double x = parse(xs.get(i)), y = parse(ys.get(i));
                if (Double.isNaN(x) || Double.isNaN(y)) continue;
                // Every valid target gets a line from the fire position, not only one.
                canvas.drawLine(sx(fpY), sy(fpX), sx(y), sy(x), linePaint);
            }
            // linePaint is shared across draws, so the dash must be cleared or the front line and
            // sector would be dashed on the next pass.
            linePaint.setPathEffect(null);
        }

        // Fire positions (squares) and observation posts (triangles).
        float mark = 5 * density;
        for (int i = 0; i < nPoints; i++) {
            double x = parse(pointXs.get(i)), y = parse(pointYs.get(i));
            if (Double.isNaN(x) || Double.isNaN(y)) continue;
            float px = sx(y), py = sy(x);
            // A point with no label gets an empty string, so it is drawn as a green triangle with
            // no text.
            String label = pointLabels != null && i < pointLabels.size() ? pointLabels.get(i) : "";
            if (fpLabel.equals(label)) {
                fillPaint.setColor(Color.BLUE);
                canvas.drawRect(px - mark, py - mark, px + mark, py + mark, fillPaint);
            } else {
                fillPaint.setColor(Color.rgb(0x00, 0x80, 0x00));
                Path tri = new Path();
                tri.moveTo(px, py - mark);
                tri.lineTo(px + mark, py + mark);
                tri.lineTo(px - mark, py + mark);
                tri.close();
                canvas.drawPath(tri, fillPaint);
            }
            canvas.drawText(label, px + mark + 2, py - mark, textPaint);
        }

        // Targets (red dots with their codes).
        fillPaint.setColor(Color.RED);
        for (int i = 0; i < nTargets; i++) {
            double x = parse(xs.get(i)), y = parse(ys.get(i));
            if (Double.isNaN(x) || Double.isNaN(y)) continue;
            float px = sx(y), py = sy(x);
            canvas.drawCircle(px, py, mark, fillPaint);
            if (codes != null && i < codes.size())
                canvas.drawText(codes.get(i), px + mark + 2, py - mark, textPaint);
        }
    }
}
