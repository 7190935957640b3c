/*
 * Draws a circular progress ring with the percentage written in its centre. The constructor reads
 * the stroke width and the two colours from theme attributes and builds three paints. Each draw
 * fits a circle into the shorter side of the view, draws the full track, draws a clockwise arc
 * from the top for progress out of maxProgress, and writes the whole percentage with a smaller "%"
 * after it. setProgress triggers a redraw.
 */
package com.lorlebex.antiviruslite.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.util.WindowHelper;

public class CustomRoundDeterminateProgressBar extends View {
    private Paint progressPaint;
    private Paint trackPaint;
    private Paint textPaint;
    private int foregroundColor;
    private int strokeWidth;
    /**
     * With the defaults of 50 out of 100, the view shows half a ring and "50".
     */
    private int progress = 50;
    private int maxProgress = 100;

    public CustomRoundDeterminateProgressBar(Context context,
            AttributeSet attrs) {
        super(context, attrs);

        initPaints(context, attrs);
    }

    public CustomRoundDeterminateProgressBar(Context context) {
        this(context, null);
    }

    private void initPaints(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.RoundDeterminateProgressbar, 0, 0);

        // This raw value is the paint stroke width in pixels, while onDraw insets the circle by
        // the same number converted from dp.
        strokeWidth = a.getInteger(R.styleable.RoundDeterminateProgressbar_rdpStrokeWidth, 4);

        int trackColor = a.getColor(R.styleable.RoundDeterminateProgressbar_rdpColorTrack,
                0x19000000);
        foregroundColor = a.getColor(R.styleable.RoundDeterminateProgressbar_rdpColorProgress,
                0xFFFFFFFF);
        a.recycle();

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setDither(true);
        progressPaint.setColor(foregroundColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setDither(true);
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(foregroundColor);

    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int xOffset = 0;
        int yOffset = 0;
        int h = getHeight();
        int w = getWidth();
        int d = 0;
        // d is the shorter side so that the circle fits. The offsets center it in a non-square
        // view, around the text.
        if (w != h) {
            // For a 200 × 300 view, d is 200, xOffset is 0 and yOffset is 50, so the circle is
            // centred vertically.
            d = Math.min(w, h);
            xOffset = (w - d) / 2;
            yOffset = (h - d) / 2;
        } else {
            d = w;
        }

        // Each side is pulled in by the stroke width so the stroke is not clipped at the view's
        // edges.
        RectF r = new RectF(xOffset + WindowHelper.dpToPx(strokeWidth), yOffset
                + WindowHelper.dpToPx(strokeWidth), xOffset + d - WindowHelper.dpToPx(strokeWidth), yOffset
                + d - WindowHelper.dpToPx(strokeWidth));

        // A negative progress draws nothing at all. A value above the maximum gives a full ring
        // and a number over 100.
        if (progress >= 0) {
            canvas.drawArc(r, 0, 360, false, trackPaint);
            // Starting at -90 degrees puts the start at 12 o'clock, and the positive sweep runs
            // clockwise. For 30 out of 60 the sweep is 180 degrees.
            canvas.drawArc(r, -90, ((float) progress / (float) maxProgress)
                    * 360, false, progressPaint);

            //Draw text
            String prStr = (progress * 100 / maxProgress) + "";
            textPaint.setTextSize(80f);

            float strLen = textPaint.measureText(prStr, 0, prStr.length());
            // The number is centred horizontally. Its baseline sits a quarter of the text height
            // below the centre, and "%" starts where the number ends.
            canvas.drawText(prStr, getWidth() / 2 - strLen / 2, getHeight() / 2 + getTextHeight(textPaint) / 4, textPaint);

            textPaint.setTextSize(50f);
            canvas.drawText("%", (getWidth() / 2) + (strLen / 2), getHeight() / 2 + getTextHeight(textPaint) / 4, textPaint);

        }
    }

    private float getTextHeight(Paint tp) {
        Paint.FontMetrics fm = tp.getFontMetrics();
        // The full line height is the descent plus the size of the negative ascent.
        return fm.descent + Math.abs(fm.ascent);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * No redraw is requested, so a new maximum shows only at the next draw.
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

}
