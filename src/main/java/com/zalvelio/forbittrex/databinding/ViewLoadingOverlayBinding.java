package com.zalvelio.forbittrex.databinding;

import android.view.View;

import com.zalvelio.forbittrex.R;

/** View binding of layout view_loading_overlay (a screen's loading overlay), written by hand as no Android Gradle plugin makes it here. */
public final class ViewLoadingOverlayBinding {
    private final View root;
    public final View containerView;

    private ViewLoadingOverlayBinding(View root, View containerView) {
        this.root = root;
        this.containerView = containerView;
    }

    public View getRoot() {
        return root;
    }

    public static ViewLoadingOverlayBinding bind(View rootView) {
        View containerView = rootView.findViewById(R.id.containerView);
        if (containerView == null) {
            throw new NullPointerException("Missing required view containerView in view_loading_overlay");
        }
        return new ViewLoadingOverlayBinding(rootView, containerView);
    }
}
