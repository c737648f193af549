/*
 * Draws a speed gauge onto a Canvas from bitmaps it prepares once. The constructor decodes the
 * background, needle, scale and glow images, and it paints a cutout mask and two label sheets
 * sized to the whole view. drawGauge() layers the background, a wedge of the scale picked from a
 * threshold table, the active label sheet and a rotated needle, all shifted down by y and faded by
 * one alpha. createFrame() renders a zero-speed frame for caching, and drawCutout() replays such a
 * frame, erases everything below the mask line and adds a glow bar. recycleAll() frees every
 * bitmap, after which nothing can be drawn.
 */
package com.dranenor.speedtest.softfacade.gauge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.view.BitmapUtils;
import com.dranenor.speedtest.view.DinFonts;
import com.dranenor.speedtest.view.FontRequest;
import com.dranenor.speedtest.view.PaintTypefaceTarget;

import java.util.Arrays;

import org.zwanoo.android.speedtesu.R;

// This class encapsulates the rendering of the gauge. Rendering the gauge requires
// resources such as bitmaps and paints that should be cached and reused. On Android,
// bitmaps require methods such as recycle to free the memory outside of the Java heap.
// Since there is no way (other than indirectly through heap management, which is not
// reliable) to know when the bitmap isn't used anymore, we manually keep track of
// the bitmaps and explicitly recycle them on exit.
public class GaugeRenderer {

    // This class is responsible for how the gauge is drawn in terms of drawing
    // the components. For example, which components is drawn and where.

    // Pre-computed arc sweep angles
    private static final float[] ARC_SWEEPS = new float[] {
        0.0f, 5.12f, 10.45f, 15.75f, 21.05f, 25.90f, 35.00f, 40.22f, 45.51f, 50.83f, 56.19f,
        65.14f, 70.47f, 75.76f, 81.11f, 86.38f, 95.21f, 100.66f, 105.77f, 110.79f, 116.37f,
        125.35f, 130.60f, 135.89f, 141.23f, 146.43f, 155.49f, 160.78f, 166.02f, 171.40f,
        176.58f, 185.62f, 190.96f, 196.27f, 201.50f, 206.48f, 215.44f, 220.76f, 226.05f,
        231.38f, 236.57f
    };

    // Offset needle angles at which each sweep angle above begins
    private static final float[] ARC_THRESHOLDS = new float[] {
        0.0f, 1.54f, 6.71f, 12.17f, 17.39f, 22.57f, 31.11f, 35.93f, 40.83f, 46.39f, 51.95f, 61.05f,
        66.19f, 71.57f, 76.87f, 81.81f, 90.86f, 96.00f, 101.53f, 107.00f, 112.25f, 120.87f, 126.20f,
        131.50f, 136.84f, 142.05f, 150.64f, 156.22f, 161.47f, 166.41f, 172.12f, 181.03f, 186.63f,
        191.73f, 197.09f, 202.60f, 211.11f, 216.25f, 222.03f, 227.23f, 232.33f
    };

    // Needle
    private static final float NEEDLE_X_OFFSET_DP = 17.0f;
    /**
     * Needle image offsets inside the gauge. drawGauge adds both to the translation and subtracts
     * the vertical one from the rotation pivot, so the pivot's canvas position does not depend on
     * the vertical offset.
     */
    private static final float NEEDLE_Y_OFFSET_DP = 24.0f;

    // Labels
    private static final float LABEL_TEXT_SIZE_DP = 17.0f;
    /**
     * Sizes of the numeric labels and of the smaller unit suffix drawn beside them.
     */
    private static final float UNIT_TEXT_SIZE_DP = 11.0f;

    /**
     * drawArcSweep translates by the X value horizontally and the Y value vertically, then draws
     * the wedge inside a square whose side is the WIDTH value.
     */
    private static final float SWEEP_ARC_X_OFFSET_DP = 41.0f;
    private static final float SWEEP_ARC_Y_OFFSET_DP = 23.0f;
    private static final float SWEEP_ARC_WIDTH_DP = 264.0f;

    // Added to the needle angle before looking up the sweep angle
    private static final float SWEEP_ARC_THRESHOLD_OFFESET = 118.27f;

    // Top of the area covered by the mask bitmap
    private static final float GLOW_Y_OFFSET_DP = 244.0f;

    /**
     * draw() passes these as drawGauge's y and glowWidth. Nothing in this class assigns them, so
     * they stay 0 and draw() renders the gauge at the top of the canvas.
     */
    private int defaultY;
    private int defaultLevel;

    private Context context;

    /**
     * View size in pixels. Every full-view bitmap (mask, label sheets, frames) is created at this
     * size, and the gauge and the glow bar are centered within this width.
     */
    private int width;
    private int height;

    // Component images, all should be static
    private Bitmap bgBitmap;
    /**
     * Every bitmap field here is created in the constructor and recycled only by recycleAll();
     * drawing after that call would use recycled bitmaps.
     */
    private Bitmap needleBitmap;
    private Bitmap scaleBitmap;
    private Bitmap smallLabelsBitmap;
    private Bitmap largeLabelsBitmap;
    private Bitmap glowLeft;
    private Bitmap glowRight;
    private Bitmap glowCenter;
    /**
     * Full-view mask that is opaque black from GLOW_Y_OFFSET_DP to the bottom and transparent
     * above; drawCutout uses it to erase that band.
     */
    private Bitmap maskBitmap;

    /**
     * The needle pivots at (gaugeXOffset + 17 dp + pivotX, y + pivotX). This value therefore sets
     * both the pivot's horizontal place and its depth below y.
     */
    private float pivotX;
    /**
     * (width - gaugeWidth) / 2 centers the gauge. For example, a 1038 px gauge in a 1080 px view
     * starts at x 21, and a gauge wider than the view gives a negative offset.
     */
    private int gaugeWidth;

    // Full-screen frame cache
    private Bitmap cachedFrame;

    /**
     * Selects which label sheet drawGauge blits; false, the default, selects the large labels.
     */
    private boolean smallLabels;

    public GaugeRenderer(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;

        pivotX = SpeedTestApplication.dpToPx(156.0f);

        // Load all static images once and release when done with renderer
        bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gauge_bg);
        needleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gauge_ic_arrow);
        scaleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gauge_bg_scale);
        glowLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.result_list_glow_left);
        glowRight = BitmapFactory.decodeResource(context.getResources(), R.drawable.result_list_glow_right);
        glowCenter = BitmapFactory.decodeResource(context.getResources(), R.drawable.result_list_glow_center);

        // Only the rectangle from GLOW_Y_OFFSET_DP down is painted, so the rest stays transparent
        // and survives drawCutout's DST_OUT pass.
        maskBitmap = BitmapUtils.createDensityBitmap(context, width, height, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(maskBitmap);

        Paint maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
        maskCanvas.drawRect(new Rect(0, SpeedTestApplication.dpToPx(GLOW_Y_OFFSET_DP), width, height), maskPaint);

        gaugeWidth = SpeedTestApplication.dpToPx(346);
        // Labels are placed at absolute coordinates on full-view sheets, so this centering offset
        // is baked into them and drawGauge blits the sheets at x 0.
        int gaugeXOffset = (width - gaugeWidth) / 2;
        
        // Small sheet: values 0 to 50, each followed by an M suffix except 0. Each is placed at a
        // left-baseline position given in dp inside the gauge.
        smallLabelsBitmap = BitmapUtils.createDensityBitmap(context, width, height, Bitmap.Config.ARGB_8888);
        Canvas smallLabelsCanvas = new Canvas(smallLabelsBitmap);

        drawLabel("0", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(69.0f), SpeedTestApplication.dpToPx(215.0f));

        drawLabel("1", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(55.0f), SpeedTestApplication.dpToPx(161.0f));
        drawUnitLabel("M", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(63.0f), SpeedTestApplication.dpToPx(161.0f));

        drawLabel("2", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(70.0f), SpeedTestApplication.dpToPx(102.0f));
        drawUnitLabel("M", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(80.0f), SpeedTestApplication.dpToPx(102.0f));

        drawLabel("3", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(111.0f), SpeedTestApplication.dpToPx(65.0f));
        drawUnitLabel("M", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(120.0f + 1), SpeedTestApplication.dpToPx(65.0f));

        drawLabel("5", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(169), SpeedTestApplication.dpToPx(48.0f));
        drawUnitLabel("M", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(169 + 10), SpeedTestApplication.dpToPx(48.0f));

        drawLabel("10", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(215), SpeedTestApplication.dpToPx(65.0f));
        drawUnitLabel("M", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(234), SpeedTestApplication.dpToPx(65.0f));

        drawLabel("20", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(251), SpeedTestApplication.dpToPx(102.0f));
        drawUnitLabel("M", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(270), SpeedTestApplication.dpToPx(102.0f));

        drawLabel("30", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(266), SpeedTestApplication.dpToPx(161.0f));
        drawUnitLabel("M", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(279 + 6), SpeedTestApplication.dpToPx(161.0f));

        drawLabel("50", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(251), SpeedTestApplication.dpToPx(215.0f));
        drawUnitLabel("M", 0xFF, smallLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(270), SpeedTestApplication.dpToPx(215.0f));

        // Large sheet: the same positions with values 0 to 5000 and no unit suffix.
        largeLabelsBitmap = BitmapUtils.createDensityBitmap(context, width, height, Bitmap.Config.ARGB_8888);
        Canvas largeLabelsCanvas = new Canvas(largeLabelsBitmap);

        drawLabel("0", 0xFF, largeLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(69), SpeedTestApplication.dpToPx(215.0f));
        drawLabel("100", 0xFF, largeLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(55), SpeedTestApplication.dpToPx(161.0f));
        drawLabel("200", 0xFF, largeLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(70), SpeedTestApplication.dpToPx(102.0f));
        drawLabel("300", 0xFF, largeLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(111), SpeedTestApplication.dpToPx(65.0f));
        drawLabel("500", 0xFF, largeLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(160), SpeedTestApplication.dpToPx(48.0f));
        drawLabel("1000", 0xFF, largeLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(205), SpeedTestApplication.dpToPx(65.0f));
        drawLabel("2000", 0xFF, largeLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(237), SpeedTestApplication.dpToPx(102.0f));
        drawLabel("3000", 0xFF, largeLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(256), SpeedTestApplication.dpToPx(161.0f));
        drawLabel("5000", 0xFF, largeLabelsCanvas, gaugeXOffset + SpeedTestApplication.dpToPx(241), SpeedTestApplication.dpToPx(215.0f));
    }

    /**
     * Returns a new view-sized bitmap showing the gauge at the zero-speed angle, full alpha and y
     * 0 via draw(). The bitmap is not stored in cachedFrame, so the caller owns it and must
     * recycle it; GaugeSurfaceRenderer hands it to a BitmapHolder.
     */
    public Bitmap createFrame() {
        recycleFrame();

        Bitmap frame = BitmapUtils.createDensityBitmap(context, width, height, Bitmap.Config.ARGB_8888);
        Canvas frameCanvas = new Canvas(frame);
        draw(frameCanvas, GaugeView.speedToAngle(0), 1.0f, false);

        return frame;
    }

    /**
     * Recycles cachedFrame only if it exists and is still live, then clears the field, so repeated
     * calls do nothing.
     */
    public void recycleFrame() {
        if (cachedFrame != null && !cachedFrame.isRecycled()) {
            cachedFrame.recycle();
            System.gc();
            cachedFrame = null;
        }
    }

    /**
     * Recycles every bitmap the renderer holds, including the label sheets and mask built in the
     * constructor; nothing rebuilds them, so the renderer cannot draw afterwards.
     */
    public void recycleAll() {
        SpeedTestApplication.recycleBitmap(bgBitmap, false);
        SpeedTestApplication.recycleBitmap(needleBitmap, false);
        SpeedTestApplication.recycleBitmap(scaleBitmap, false);
        SpeedTestApplication.recycleBitmap(smallLabelsBitmap, false);
        SpeedTestApplication.recycleBitmap(largeLabelsBitmap, false);
        SpeedTestApplication.recycleBitmap(glowLeft, false);
        SpeedTestApplication.recycleBitmap(glowRight, false);
        SpeedTestApplication.recycleBitmap(glowCenter, false);
        SpeedTestApplication.recycleBitmap(maskBitmap, false);
        SpeedTestApplication.recycleBitmap(cachedFrame, false);
        System.gc();
    }

    public void draw(Canvas canvas, float value, float alpha, boolean flush) {
        drawGauge(canvas, value, alpha, flush, defaultY, defaultLevel);
    }

    /**
     * Paints one complete frame: it clears the canvas, then draws the background, arc sweep,
     * labels and needle in that order, each covering the earlier ones. alpha in 0..1 fades all
     * four layers (0.5 gives paint alpha 127), and y shifts the whole gauge down.
     */
    public void drawGauge(Canvas canvas, float value, float alpha, boolean needleOverlay, int y, int glowWidth) {
        int gaugeXOffset = (width - gaugeWidth) / 2;
        int intAlpha = (int) (alpha * 0xFF);

        // Multiplying by transparent black zeroes every channel, which clears the previous frame
        // to transparent.
        canvas.drawColor(0, PorterDuff.Mode.MULTIPLY);

        Paint canvasPaint = new Paint();
        canvasPaint.setAntiAlias(true);
        canvasPaint.setFilterBitmap(true);
        canvasPaint.setAlpha(intAlpha);

        canvas.drawBitmap(bgBitmap, gaugeXOffset, y, canvasPaint);

        // The arc is drawn in gauge-local coordinates; save/restore keeps this translation away
        // from the label and needle draws that follow.
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.translate(gaugeXOffset, y);
        drawArcSweep(canvas, value, intAlpha);
        canvas.restore();

        // The sheets already contain the centering offset, hence x 0.
        if (smallLabels) {
            canvas.drawBitmap(smallLabelsBitmap, 0, y, canvasPaint);
        } else {
            canvas.drawBitmap(largeLabelsBitmap, 0, y, canvasPaint);
        }

        float needleXOffset = SpeedTestApplication.dpToPx(NEEDLE_X_OFFSET_DP);
        float needleYOffset = SpeedTestApplication.dpToPx(NEEDLE_Y_OFFSET_DP);

        Matrix needleMatrix = new Matrix();

        // The translation places the needle image so its horizontal center lies at gaugeXOffset +
        // 17 dp + pivotX and its top at y + 24 dp. The pivot (imageWidth / 2, pivotX - 24 dp) is
        // in image coordinates, which is (gaugeXOffset + 17 dp + pivotX, y + pivotX) on the
        // canvas. value is in degrees, and positive values turn clockwise on screen.
        needleMatrix.setTranslate(gaugeXOffset + needleXOffset + pivotX - needleBitmap.getWidth()/2, y + needleYOffset);
        needleMatrix.preRotate(value, needleBitmap.getWidth()/2, pivotX - needleYOffset);

        canvas.drawBitmap(needleBitmap, needleMatrix, canvasPaint);
    }

    /**
     * The y and glowWidth parameters are the offset of the frame bitmap and the glow bar width; a
     * width of zero or less draws no glow.
     */
    public void drawCutout(Canvas canvas, Bitmap bitmap, int y, int glowWidth) {
        // Clears the canvas, then draws the cached frame shifted down by y with a default paint.
        canvas.drawColor(0, PorterDuff.Mode.MULTIPLY);
        canvas.drawBitmap(bitmap, 0, y, new Paint());

        Paint overlayPaint = new Paint();
        overlayPaint.setFilterBitmap(true);
        // DST_OUT keeps the destination only where the mask is transparent, so everything from
        // GLOW_Y_OFFSET_DP down is erased. The mask is drawn at y 0, so this cut line stays fixed
        // while the frame slides with y.
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(maskBitmap, 0, 0, overlayPaint);

        // The glow bar is drawn after the cut, so it is not erased. It sits 220 dp from the top of
        // the view whatever y is.
        if (glowWidth > 0) {
            drawGlowBar(canvas, glowWidth, SpeedTestApplication.dpToPx(220));
        }
    }

    /**
     * Reveals part of the scale image as a filled wedge: a BitmapShader paints the scale wherever
     * the wedge covers. The sweep comes from ARC_SWEEPS, chosen by where value + 118.27 falls in
     * ARC_THRESHOLDS, so the wedge grows in steps instead of following the needle continuously.
     */
    private void drawArcSweep(Canvas canvas, float value, int intAlpha) {
        float arcXOffset = SpeedTestApplication.dpToPx(SWEEP_ARC_Y_OFFSET_DP);
        float arcYOffset = SpeedTestApplication.dpToPx(SWEEP_ARC_X_OFFSET_DP);

        // The caller has already translated to gauge-local space; this adds the arc's own offset,
        // 41 dp right and 23 dp down, and restore() undoes only that.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(arcYOffset, arcXOffset);

        // The shader is anchored at the translated origin, so the scale image's top-left lines up
        // with the arc square's corner; CLAMP repeats edge pixels beyond the image.
        BitmapShader shader = new BitmapShader(scaleBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        Paint arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setShader(shader);
        arcPaint.setAlpha(intAlpha);

        // Pick the last threshold not above the offset needle angle
        int index = Arrays.binarySearch(ARC_THRESHOLDS, value + SWEEP_ARC_THRESHOLD_OFFESET);
        // binarySearch returns the index on an exact match and -(insertionPoint) - 1 otherwise, so
        // -index - 2 is the threshold just below. Example: value -100 gives 18.27, which lies
        // between 17.39 (index 4) and 22.57 (index 5). The search returns -6, the index becomes 4,
        // and the sweep is 21.05 degrees.
        if (index < 0) {
            index = -index - 2;
        }
        // A sum below 0 gives index -1, which is raised to 0 (no sweep). A sum above 232.33 gives
        // index 40, the last sweep of 236.57 degrees.
        index = Math.max(0, Math.min(index, ARC_SWEEPS.length -1));

        float angle = ARC_SWEEPS[index];

        float arcDpSize = SpeedTestApplication.dpToPx(SWEEP_ARC_WIDTH_DP);

        RectF arcRect = new RectF(0, 0, arcDpSize, arcDpSize);

        // useCenter true fills a wedge from the square's center. drawArc measures from the
        // positive x axis, and positive sweeps run clockwise, so the wedge starts at -208.27
        // degrees and grows clockwise by angle.
        canvas.drawArc(arcRect, -208.27f, angle, true, arcPaint);
        canvas.restore();
    }

    /**
     * Builds a fresh TextPaint on each call: the DinFonts.dinBold request at 17 dp, white with the
     * given alpha. x and y mark the left end of the text baseline under the default left
     * alignment.
     */
    private void drawLabel(String txt, int alpha, Canvas canvas, int x, int y) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        new PaintTypefaceTarget(context, textPaint).applyRequest(new FontRequest(DinFonts.dinBold).setBold(true));
        textPaint.setTextSize(SpeedTestApplication.dpToPx(LABEL_TEXT_SIZE_DP));
        textPaint.setColor(Color.argb(alpha, 0xFF, 0xFF, 0xFF));
        canvas.drawText(txt, x, y, textPaint);
    }

    /**
     * Like drawLabel, but uses the regular DIN face, still flagged bold, at 11 dp.
     */
    private void drawUnitLabel(String txt, int alpha, Canvas canvas, int x, int y) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        new PaintTypefaceTarget(context, textPaint).applyRequest(new FontRequest(DinFonts.dinRegular).setBold(true));
        textPaint.setTextSize(SpeedTestApplication.dpToPx(UNIT_TEXT_SIZE_DP));
        textPaint.setColor(Color.argb(alpha, 0xFF, 0xFF, 0xFF));
        canvas.drawText(txt, x, y, textPaint);
    }

    /**
     * Affects only later drawGauge calls; frames already rendered keep the labels they were drawn
     * with.
     */
    public void setSmallLabels(boolean v) {
        this.smallLabels = v;
    }

    /**
     * Draws a glow bar of the given width, centered in the view, with a null paint and so at full
     * opacity. The width parameter shadows the field, so this.width is the view width used for
     * centering.
     */
    public void drawGlowBar(Canvas canvas, int width, int y) {
        int xOffset = (this.width - width) / 2;

        // Example: width 100 with 20 px caps and a 25 px center tile draws the left cap at 0..20,
        // whole tiles at 20..45 and 45..70, a 10 px slice at 70..80 and the right cap at 80..100,
        // all relative to xOffset. A width exactly equal to both caps takes the narrow branch.
        if (width > (glowLeft.getWidth() + glowRight.getWidth())) {
            // Glow is wider than the graphic we have to represent it

            // Draw the left side
            canvas.drawBitmap(glowLeft, xOffset, y, null);
            int xPos = xOffset + glowLeft.getWidth();

            // Tile middle (as many times as needed)
            while (xPos < ((xOffset + width) - glowRight.getWidth())) {
                final int rightSize = (xOffset + width) - xPos;

                // The test is strictly greater, so when the remaining center space equals one
                // tile, the else branch draws it as a full-width slice.
                if (rightSize - glowRight.getWidth() > glowCenter.getWidth()) {
                    // draw another whole middle graphic
                    canvas.drawBitmap(glowCenter,
                            xPos,
                            y,
                            null);
                    xPos += glowCenter.getWidth();
                } else {
                    // Leave room for the right side graphic
                    final int centerWidth = rightSize - glowRight.getWidth();

                    // draw a subsection of the final middle graphic
                    Rect src = new Rect(0, 0, centerWidth, glowCenter.getHeight());
                    Rect dst = new Rect(xPos, y, xPos + centerWidth, y + glowCenter.getHeight());
                    canvas.drawBitmap(glowCenter, src, dst, null);
                    xPos += centerWidth;
                }
            }

            // Draw right side
            canvas.drawBitmap(glowRight,
                    xPos,
                    y,
                    null);
        } else {
            // Too narrow for both end graphics: draw the left half of the
            // left side and the right half of the right side.

            Rect src = new Rect(0, 0, width / 2, glowLeft.getHeight());
            Rect dst = new Rect(xOffset, y, xOffset + width / 2, y + glowLeft.getHeight());
            canvas.drawBitmap(glowLeft, src, dst, null);

            src = new Rect(glowRight.getWidth() - width / 2, 0, glowRight.getWidth(), glowRight.getHeight());
            dst = new Rect(xOffset + width / 2, y, xOffset + width, y + glowRight.getHeight());
            canvas.drawBitmap(glowRight, src, dst, null);
        }

    }

}
