// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the legend,
// drawn by the stand-in charts (one coloured square and label per data set) while enabled.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
