/*
 * Wraps an empty-list message view: bind looks up its container and text once and passes them to
 * the private constructor, which keeps rootView as the root.
 */
package com.zalvelio.forbittrex.databinding;

import android.view.View;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;

/** View binding of layout/ct_not_found_view (an empty-list message), written by hand: the build has no binding compiler. */
public final class CtNotFoundViewBinding {
    private final View rootView;
    public final View notFoundContainerView;
    public final TextView notFoundText;

    private CtNotFoundViewBinding(View rootView, View notFoundContainerView, TextView notFoundText) {
        this.rootView = rootView;
        this.notFoundContainerView = notFoundContainerView;
        this.notFoundText = notFoundText;
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * The lookups are unchecked, so an absent id gives a null field, whereas ViewNotFoundBinding
     * throws instead.
     */
    public static CtNotFoundViewBinding bind(View rootView) {
        return new CtNotFoundViewBinding(rootView,
                rootView.findViewById(R.id.notFoundContainerView),
                rootView.findViewById(R.id.notFoundText));
    }
}
