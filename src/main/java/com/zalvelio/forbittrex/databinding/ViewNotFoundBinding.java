/*
 * Wraps an empty-list message view and requires both its container and its text: bind looks them
 * up and throws NullPointerException if either is absent.
 */
package com.zalvelio.forbittrex.databinding;

import android.view.View;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;

/** View binding of layout view_not_found (an empty-list message), written by hand as no Android Gradle plugin makes it here. */
public final class ViewNotFoundBinding {
    private final View root;
    public final View notFoundContainerView;
    public final TextView notFoundText;

    private ViewNotFoundBinding(View root, View notFoundContainerView, TextView notFoundText) {
        this.root = root;
        this.notFoundContainerView = notFoundContainerView;
        this.notFoundText = notFoundText;
    }

    public View getRoot() {
        return root;
    }

    public static ViewNotFoundBinding bind(View rootView) {
        View notFoundContainerView = rootView.findViewById(R.id.notFoundContainerView);
        TextView notFoundText = rootView.findViewById(R.id.notFoundText);
        if (notFoundContainerView == null || notFoundText == null) {
            // The message names the root's id resource, for example the include id
            // copiersEmptyView when bound from a fragment binding. A root with no id makes
            // getResourceName throw Resources.NotFoundException instead.
            throw new NullPointerException("Missing required view in view_not_found: " + rootView.getResources().getResourceName(rootView.getId()));
        }
        return new ViewNotFoundBinding(rootView, notFoundContainerView, notFoundText);
    }
}
