// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): a line
// chart. onDraw draws each data set as a line (filled below when asked) scaled to its y axis, the
// icons of its values, and the axes' limit lines, lines, grid lines and range labels. Without
// touch gestures: the visible x window is the one set by setVisibleXRange* and centerViewTo.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

/**
 * Taps select nothing on this chart, because the OnChartValueSelectedListener kept by Chart is
 * never called for a line chart here, whereas MPAndroidChart highlights the tapped value and
 * reports it.
 */
public class LineChart extends Chart<LineData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private RectF viewPortOffsets = null;
    private boolean drawGridBackground = false;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;
    private boolean doubleTapToZoom = true;
    private float visibleXRangeMinimum = 0f;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private boolean autoScaleMinMax = false;
    private Float centerX = null;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Fixed offsets (px) of the plot from the view's edges. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        viewPortOffsets = new RectF(left, top, right, bottom);
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Gesture switches; the stand-in has no drag, scale or zoom gestures to turn on. */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setVisibleXRangeMinimum(float minXRange) {
        visibleXRangeMinimum = minXRange;
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
    }

    /** When on, the y axes fit the values inside the visible x window only. */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        autoScaleMinMax = enabled;
    }

    /** Centres the visible x window on xValue (y and axis matter only to a zoomed y range). */
    public void centerViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        centerX = xValue;
        invalidate();
    }

    @Override
    protected void drawData(Canvas canvas) {
        float fullMin = xAxis.minimumOr(mData.getXMin());
        float fullMax = xAxis.maximumOr(mData.getXMax());
        float fullRange = Math.max(fullMax - fullMin, 0f);
        // The visible window: at most visibleXRangeMaximum wide, centred where asked.
        float width = Math.max(Math.min(fullRange, visibleXRangeMaximum), Math.min(visibleXRangeMinimum, fullRange));
        float xMin = fullMin;
        if (width < fullRange && centerX != null)
            xMin = Math.max(fullMin, Math.min(fullMax - width, centerX - width / 2f));
        else if (width < fullRange)
            xMin = fullMax - width;
        float xMax = xMin + width;
        if (xMax - xMin == 0f) {
            xMin -= 0.5f;
            xMax += 0.5f;
        }

        float[] leftRange = yRange(YAxis.AxisDependency.LEFT, xMin, xMax);
        float[] rightRange = yRange(YAxis.AxisDependency.RIGHT, xMin, xMax);
        if (leftRange == null && rightRange == null)
            return;
        if (leftRange == null)
            leftRange = rightRange;
        if (rightRange == null)
            rightRange = leftRange;
        float[] left = axisLeft.range(leftRange[0], leftRange[1]);
        float[] right = axisRight.range(rightRange[0], rightRange[1]);

        RectF content = contentRect();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawAxis(canvas, axisLeft, left, content, content.left);
        drawAxis(canvas, axisRight, right, content, content.right);
        // Only the x axis line is drawn: the x axis's labels, grid lines and limit lines never
        // appear here, whereas MPAndroidChart draws its labels and vertical grid lines by default.
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setPathEffect(null);
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }

        canvas.save();
        canvas.clipRect(content);
        for (ILineDataSet set : mData.getDataSets()) {
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
            drawLine(canvas, set, content, xMin, xMax, range);
        }
        drawLimitLines(canvas, axisLeft, left, content);
        drawLimitLines(canvas, axisRight, right, content);
        canvas.restore();
    }

    private RectF contentRect() {
        if (viewPortOffsets != null)
            return new RectF(viewPortOffsets.left, viewPortOffsets.top,
                    getWidth() - viewPortOffsets.right, getHeight() - viewPortOffsets.bottom);
        // Without set offsets every edge gets a fixed 15 dp, whereas MPAndroidChart works out the
        // offsets from the room its axis labels and legend need.
        float offset = Utils.convertDpToPixel(15f);
        return new RectF(offset, offset, getWidth() - offset, getHeight() - offset);
    }

    /** {min, max} of the y values on that side (inside the window when auto scaling), or null. */
    private float[] yRange(YAxis.AxisDependency side, float xMin, float xMax) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getAxisDependency() != side)
                continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (autoScaleMinMax && (e.getX() < xMin || e.getX() > xMax))
                    continue;
                min = Math.min(min, e.getY());
                max = Math.max(max, e.getY());
            }
        }
        return min > max ? null : new float[]{min, max};
    }

    private static float toPixelX(float x, float xMin, float xMax, RectF content) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float toPixelY(float y, float[] range, RectF content) {
        return content.bottom - (y - range[0]) / (range[1] - range[0]) * content.height() * mPhaseY;
    }

    private void drawLine(Canvas canvas, ILineDataSet set, RectF content, float xMin, float xMax, float[] range) {
        int count = (int) Math.ceil(set.getEntryCount() * mPhaseX);
        if (count == 0)
            return;
        Path line = new Path();
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float px = toPixelX(e.getX(), xMin, xMax, content);
            float py = toPixelY(e.getY(), range, content);
            if (i == 0)
                line.moveTo(px, py);
            else
                line.lineTo(px, py);
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(toPixelX(set.getEntryForIndex(count - 1).getX(), xMin, xMax, content), content.bottom);
            fill.lineTo(toPixelX(set.getEntryForIndex(0).getX(), xMin, xMax, content), content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
        canvas.drawPath(line, paint);

        float radius = Utils.convertDpToPixel(4f);
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float px = toPixelX(e.getX(), xMin, xMax, content);
            float py = toPixelY(e.getY(), range, content);
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(i));
                canvas.drawCircle(px, py, radius, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(px, py, radius / 2f, paint);
                }
            }
            if (set.isDrawIconsEnabled() && e.getIcon() != null) {
                Drawable icon = e.getIcon();
                int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (radius * 2);
                int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (radius * 2);
                icon.setBounds((int) px - w / 2, (int) py - h / 2, (int) px + w / 2, (int) py + h / 2);
                icon.draw(canvas);
            }
            if (set.isDrawValuesEnabled()) {
                textPaint.setColor(mData.getValueTextColor());
                textPaint.setTextSize(Utils.convertDpToPixel(mData.getValueTextSize()));
                textPaint.setTypeface(mData.getValueTypeface());
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mData.getValueFormatter().getFormattedValue(e.getY()), px, py - radius * 2, textPaint);
            }
        }
    }

    private void drawAxis(Canvas canvas, YAxis axis, float[] range, RectF content, float x) {
        if (!axis.isEnabled())
            return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setPathEffect(null);
        if (axis.isDrawGridLinesEnabled()) {
            paint.setColor(Color.rgb(200, 200, 200));
            // There are always five grid lines, at quarters of the plot height, whatever the axis
            // values are, whereas MPAndroidChart places its grid lines at its label values.
            for (int i = 0; i <= 4; i++) {
                float y = content.top + content.height() * i / 4f;
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(axis.getAxisLineColor());
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
        // Only two labels are drawn, the range's top and bottom values as plain String.valueOf
        // text, whereas MPAndroidChart draws several evenly spaced labels through the axis's value
        // formatter.
        if (axis.isDrawLabelsEnabled()) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(Utils.convertDpToPixel(10f));
            textPaint.setTypeface(null);
            textPaint.setTextAlign(axis == axisLeft ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(String.valueOf(range[1]), x, content.top + textPaint.getTextSize(), textPaint);
            canvas.drawText(String.valueOf(range[0]), x, content.bottom, textPaint);
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis, float[] range, RectF content) {
        if (!axis.isEnabled())
            return;
        for (LimitLine l : axis.getLimitLines()) {
            if (!l.isEnabled())
                continue;
            float y = toPixelY(l.getLimit(), range, content);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(l.getLineColor());
            paint.setStrokeWidth(Utils.convertDpToPixel(l.getLineWidth()));
            paint.setPathEffect(l.getDashPathEffect());
            // Only the line itself is drawn and never a label, whereas MPAndroidChart also draws a
            // limit line's label when one is set.
            Path path = new Path();
            path.moveTo(content.left, y);
            path.lineTo(content.right, y);
            canvas.drawPath(path, paint);
        }
        paint.setPathEffect(null);
    }
}
