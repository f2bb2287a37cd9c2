package com.zalvelio.forbittrex.databinding;

import android.view.View;

import com.zalvelio.forbittrex.R;

/** View binding of layout/ct_loading_view (a screen's loading overlay), written by hand: the build has no binding compiler. */
public final class CtLoadingViewBinding {
    private final View rootView;
    public final View containerView;

    private CtLoadingViewBinding(View rootView, View containerView) {
        this.rootView = rootView;
        this.containerView = containerView;
    }

    public View getRoot() {
        return rootView;
    }

    public static CtLoadingViewBinding bind(View rootView) {
        return new CtLoadingViewBinding(rootView, rootView.findViewById(R.id.containerView));
    }
}
