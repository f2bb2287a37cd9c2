/*
 * Lets a listener hear a re-selection of the current item: both setSelection overloads note
 * whether the position is already selected and then call that listener themselves.
 */
package com.zalvelio.forbittrex.modules.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner whose listener also hears a choice of the item that is already selected, which a plain Spinner keeps
 * quiet about.
 */
public class CustomSelectableSpinner extends AppCompatSpinner {
    private AdapterView.OnItemSelectedListener evenIfUnchangedListener;

    public CustomSelectableSpinner(Context context) {
        super(context);
    }

    public CustomSelectableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSelectableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The listener is stored for repeats and also set as the normal listener for changes. One set
     * only through setOnItemSelectedListener leaves the field null and hears no repeats.
     */
    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.evenIfUnchangedListener = listener;
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        // This check must come before super.setSelection, because afterwards the selected position
        // always equals position.
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position);
        if (unchanged) notifyUnchanged(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (unchanged) notifyUnchanged(position);
    }

    private void notifyUnchanged(int position) {
        if (evenIfUnchangedListener != null) {
            evenIfUnchangedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
