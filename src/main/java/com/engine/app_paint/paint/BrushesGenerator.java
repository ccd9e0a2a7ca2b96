/*
 * Builds and updates the Paint objects for the selected brush number. setBrush creates a fresh
 * list for that number, then apply stamps the stored colour and width onto it. setBrushColor and
 * setStrokeWidth change the stored value and re-apply to the same list. Callers take copies
 * through getMagicPaint, so later colour or width changes do not reach paints already handed out.
 */
package com.engine.app_paint.paint;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the paints of each brush: -1 the eraser, 0-22 the brushes of the brush panel (10 the
 * multi-colour line, 11-15 the neon group, 18 the shadow brush), 23 and up the patterns.
 */
public class BrushesGenerator {
    /**
     * Core colours of the neon brushes 11-15; their first paint takes the chosen colour.
     */
    private static final int[] NEON_CORES = {Color.WHITE, 0xFFFFF59D, 0xFFB2EBF2, 0xFFF8BBD0, 0xFFDCEDC8};

    private int brush = 0;
    private int brushColor = 0xFF2196F3;
    private int strokeWidth = 10;
    /**
     * Empty until the first setBrush, and again after init; while it is empty, colour and width
     * changes are only stored and getMagicPaint returns an empty list.
     */
    private List<Paint> paints = new ArrayList<Paint>();

    /**
     * The context is not used.
     */
    public BrushesGenerator(Context context) {
    }

    /**
     * Starts a new paint set; colour and width stay.
     */
    public void init() {
        paints = new ArrayList<Paint>();
    }

    public void setBrush(int brush) {
        this.brush = brush;
        // New paints start with Paint defaults, so apply must follow to give them the current
        // colour and width.
        paints = createPaints(brush);
        apply();
    }

    public int getBrush() {
        return brush;
    }

    public void setBrushColor(int color) {
        brushColor = color;
        apply();
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
        apply();
    }

    /**
     * Copies of the current brush's paints, so steps already drawn keep theirs.
     */
    public List<Paint> getMagicPaint() {
        List<Paint> copy = new ArrayList<Paint>();
        for (Paint p : paints)
            copy.add(new Paint(p));
        return copy;
    }

    public static boolean isBrushNeonGroup(int brush) {
        return brush >= 11 && brush <= 15;
    }

    /**
     * Colour and width as PaintView sets them: the neon group colours only its first paint, which
     * it draws at double width and the rest at half.
     */
    private void apply() {
        boolean neon = isBrushNeonGroup(brush);
        for (int i = 0; i < paints.size(); i++) {
            Paint p = paints.get(i);
            if (!neon || i == 0)
                p.setColor(brushColor);
            // With width 10, a normal brush gets 10 on its one paint. A neon brush gets 20 on its
            // blurred halo and 5 on its core. Integer division rounds the core down, so width 3
            // gives it 1.
            p.setStrokeWidth(!neon ? strokeWidth : i == 0 ? strokeWidth * 2 : strokeWidth / 2);
            // Brush 18 gets a shadow of radius 15, offset by 5,5, in the brush colour; it is reset
            // on every apply, so it follows colour changes.
            if (brush == 18)
                p.setShadowLayer(15, 5, 5, brushColor);
        }
    }

    private static Paint stroke() {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    private static Path circle(float radius) {
        Path path = new Path();
        // A circle centred on the origin, the stamp a PathDashPathEffect repeats along the stroke.
        path.addCircle(0, 0, radius, Path.Direction.CW);
        return path;
    }

    private List<Paint> createPaints(int brush) {
        List<Paint> list = new ArrayList<Paint>();
        Paint p = stroke();
        list.add(p);
        if (brush == -1) {
            // CLEAR wipes the pixels under the stroke, so the colour apply sets makes no
            // difference to the eraser.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else if (isBrushNeonGroup(brush)) {
            p.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.NORMAL));
            Paint core = stroke();
            // Brush 11 takes the first core colour and 15 the fifth; the core keeps it because
            // apply colours only the first paint of a neon brush.
            core.setColor(NEON_CORES[brush - 11]);
            list.add(core);
        } else if (brush <= 22) {
            // Numbers with no case here, such as 0, 10 and 18, also keep the plain stroke; 18 gets
            // its shadow in apply.
            switch (brush) {
                case 1: p.setPathEffect(new DashPathEffect(new float[]{20, 15}, 0)); break;
                case 2: p.setPathEffect(new DashPathEffect(new float[]{1, 20}, 0)); break;
                case 3: p.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL)); break;
                case 4: p.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.OUTER)); break;
                case 5: p.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.SOLID)); break;
                case 6: p.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.INNER)); break;
                case 7: p.setStrokeCap(Paint.Cap.BUTT); p.setStrokeJoin(Paint.Join.MITER); break;
                case 8: p.setPathEffect(new DiscretePathEffect(6, 4)); break;
                case 9: p.setPathEffect(new PathDashPathEffect(circle(6), 16, 0, PathDashPathEffect.Style.TRANSLATE)); break;
                case 16: p.setPathEffect(new DashPathEffect(new float[]{30, 10, 5, 10}, 0)); break;
                // ComposePathEffect runs the inner jitter first, then cuts the jittered line into
                // 25-on, 8-off dashes.
                case 17: p.setPathEffect(new ComposePathEffect(new DashPathEffect(new float[]{25, 8}, 0), new DiscretePathEffect(5, 3))); break;
                case 19: p.setPathEffect(new DashPathEffect(new float[]{40, 20}, 0)); break;
                case 20: p.setPathEffect(new CornerPathEffect(30)); p.setStrokeCap(Paint.Cap.SQUARE); break;
                case 21: p.setPathEffect(new DiscretePathEffect(10, 8)); break;
                case 22: p.setPathEffect(new PathDashPathEffect(circle(3), 9, 0, PathDashPathEffect.Style.ROTATE)); break;
                default: break;
            }
        }
        return list;
    }
}
