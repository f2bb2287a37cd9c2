// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): a y axis
// (left or right) of a line chart; its range is the data's range plus spaceTop/spaceBottom
// percent of it.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency side;
    private float spaceTop = 10f;
    private float spaceBottom = 10f;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }

    /** Space above the highest value, in percent of the value range. */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    /** Space below the lowest value, in percent of the value range. */
    public void setSpaceBottom(float percent) {
        spaceBottom = percent;
    }

    /** The axis range {min, max} for data from dataMin to dataMax. */
    public float[] range(float dataMin, float dataMax) {
        float min = dataMin;
        float max = dataMax;
        if (max - min == 0f) {
            max += 1f;
            min -= 1f;
        }
        float span = Math.abs(max - min);
        return new float[]{minimumOr(min - span / 100f * spaceBottom), maximumOr(max + span / 100f * spaceTop)};
    }
}
