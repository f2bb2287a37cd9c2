// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): a pie
// chart. onDraw draws one slice per value (the data set's colours in turn, the selected slice
// moved out), the hole and its transparent ring, and each slice's label and formatted value. A
// tap on a slice selects it and tells the OnChartValueSelectedListener; a tap elsewhere clears
// the selection.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

/**
 * The legend drawn by Chart shows one square for the whole data set, whereas MPAndroidChart's pie
 * legend lists every slice with its own colour and label.
 */
public class PieChart extends Chart<PieData> {

    private boolean drawHole = true;
    private float holeRadiusPercent = 50f;
    private float transparentCircleRadiusPercent = 55f;
    private int holeColor = Color.WHITE;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private boolean rotationEnabled = true;
    private int entryLabelColor = Color.WHITE;
    private Typeface entryLabelTypeface = null;
    private float entryLabelTextSize = 13f;
    private int selectedIndex = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setData(PieData data) {
        selectedIndex = -1;
        super.setData(data);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** Hole radius, in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    /** Radius of the transparent ring around the hole, in percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadiusPercent = percent;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    /** Turning the pie by touch; the stand-in pie never turns. */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        entryLabelTypeface = typeface;
    }

    /** Label text size in dp, between 6 and 24. */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = Math.max(6f, Math.min(24f, size));
    }

    private float total(PieDataSet set) {
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++)
            total += Math.abs(set.getEntryForIndex(i).getValue());
        return total;
    }

    private float radius(PieDataSet set) {
        return Math.min(getWidth(), getHeight()) / 2f - Utils.convertDpToPixel(set.getSelectionShift()) - 1f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        float total = total(set);
        float radius = radius(set);
        if (total == 0f || radius <= 0f)
            return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float shift = Utils.convertDpToPixel(set.getSelectionShift());
        float space = Utils.convertDpToPixel(set.getSliceSpace());
        float spaceAngle = (float) Math.toDegrees(space / radius);

        // Slices, clockwise from the top; while animating, the phase shrinks every sweep.
        float angle = 270f;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getValue()) / total * 360f * mPhaseY;
            float mid = (float) Math.toRadians(angle + sweep / 2f);
            float dx = i == selectedIndex ? (float) Math.cos(mid) * shift : 0f;
            float dy = i == selectedIndex ? (float) Math.sin(mid) * shift : 0f;
            RectF oval = new RectF(cx - radius + dx, cy - radius + dy, cx + radius + dx, cy + radius + dy);
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle + spaceAngle / 2f, Math.max(sweep - spaceAngle, 0f), true, paint);
            angle += sweep;
        }

        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadiusPercent / 100f, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadiusPercent / 100f, paint);
        }

        // Label and value of each slice, half way between the hole and the rim.
        float labelRadius = drawHole ? radius * (1f + holeRadiusPercent / 100f) / 2f : radius * 0.7f;
        angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = Math.abs(entry.getValue()) / total * 360f * mPhaseY;
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) Math.cos(mid) * labelRadius;
            float y = cy + (float) Math.sin(mid) * labelRadius;
            if (entry.getLabel() != null) {
                textPaint.setColor(entryLabelColor);
                textPaint.setTypeface(entryLabelTypeface);
                textPaint.setTextSize(Utils.convertDpToPixel(entryLabelTextSize));
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(entry.getLabel(), x, y, textPaint);
            }
            if (set.isDrawValuesEnabled()) {
                textPaint.setColor(mData.getValueTextColor());
                textPaint.setTypeface(mData.getValueTypeface());
                textPaint.setTextSize(Utils.convertDpToPixel(mData.getValueTextSize()));
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mData.getValueFormatter().getFormattedValue(entry.getValue()),
                        x, y + textPaint.getTextSize() * 1.2f, textPaint);
            }
            angle += sweep;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null)
            return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            return true;
        if (event.getActionMasked() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(event);
        if (!mHighlightPerTapEnabled)
            return true;

        PieDataSet set = mData.getDataSet();
        int index = indexAt(set, event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
        if (index < 0 || index == selectedIndex) {
            selectedIndex = -1;
            invalidate();
            if (mSelectionListener != null)
                mSelectionListener.onNothingSelected();
            return true;
        }
        selectedIndex = index;
        invalidate();
        PieEntry entry = set.getEntryForIndex(index);
        if (mSelectionListener != null)
            mSelectionListener.onValueSelected(entry, new Highlight(index, entry.getValue(), 0));
        return true;
    }

    /** The slice under the point (dx, dy) from the centre, or -1 outside the ring of slices. */
    private int indexAt(PieDataSet set, float dx, float dy) {
        float total = total(set);
        float radius = radius(set);
        double distance = Math.hypot(dx, dy);
        if (total == 0f || distance > radius || (drawHole && distance < radius * holeRadiusPercent / 100f))
            return -1;
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) - 270 + 720) % 360;
        float start = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getValue()) / total * 360f;
            if (angle >= start && angle < start + sweep)
                return i;
            start += sweep;
        }
        return -1;
    }
}
