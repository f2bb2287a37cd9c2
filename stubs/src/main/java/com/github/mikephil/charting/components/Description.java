// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the
// description text drawn in a chart's lower right corner while enabled.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String text = "Description Label";

    public String getText() {
        return text;
    }
}
