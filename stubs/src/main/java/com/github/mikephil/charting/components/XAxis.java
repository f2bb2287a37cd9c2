// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the x axis
// of a line chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
