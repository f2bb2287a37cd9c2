// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the chart
// view. It keeps the data it is given and draws it simply in onDraw (the subclasses draw the
// data; this class the no-data text, the legend and the description).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected T mData = null;
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightPerTapEnabled = true;
    protected OnChartValueSelectedListener mSelectionListener = null;
    /** Share of the data drawn, 0 to 1, while an animation runs. */
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;
    private String noDataText = "No chart data available.";
    private Description description = new Description();
    private final Legend legend = new Legend();
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    /** Takes in changes of the data and redraws. */
    public void notifyDataSetChanged() {
        if (mData != null)
            mData.notifyDataChanged();
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDescription(Description desc) {
        description = desc;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    /** Draws the data growing from nothing, along x and y, over the given milliseconds. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        ValueAnimator animatorX = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillisX);
        animatorX.addUpdateListener(a -> {
            mPhaseX = (float) a.getAnimatedValue();
            invalidate();
        });
        ValueAnimator animatorY = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillisY);
        animatorY.addUpdateListener(a -> {
            mPhaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animatorX.start();
        animatorY.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Data with no entries also gets only the no-data text here, whereas MPAndroidChart shows
        // that text only when no data is set at all.
        if (mData == null || mData.getEntryCount() == 0) {
            if (noDataText != null && !noDataText.isEmpty()) {
                textPaint.setColor(Color.rgb(247, 189, 51));
                textPaint.setTextSize(Utils.convertDpToPixel(12f));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTypeface(null);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        drawData(canvas);
        drawLegend(canvas);
        if (description != null && description.isEnabled()) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(Utils.convertDpToPixel(8f));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTypeface(null);
            canvas.drawText(description.getText(), getWidth() - Utils.convertDpToPixel(5f),
                    getHeight() - Utils.convertDpToPixel(5f), textPaint);
        }
    }

    protected abstract void drawData(Canvas canvas);

    /** One square in the data set's colour and its label per labelled data set, lower left. */
    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled())
            return;
        float size = Utils.convertDpToPixel(8f);
        float x = Utils.convertDpToPixel(5f);
        float y = getHeight() - Utils.convertDpToPixel(5f);
        textPaint.setTextSize(size * 1.25f);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(null);
        Paint square = new Paint();
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            String label = set.getLabel();
            if (label == null || label.isEmpty())
                continue;
            square.setColor(set.getColor());
            canvas.drawRect(x, y - size, x + size, y, square);
            x += size * 1.5f;
            textPaint.setColor(Color.BLACK);
            canvas.drawText(label, x, y, textPaint);
            x += textPaint.measureText(label) + size * 1.5f;
        }
    }
}
