/*
 * Binds layout fragment_ralvo_vo_sg_my_channels more strictly than its sibling bindings: bind
 * looks up all five views first and throws if any is absent. Only then does it wrap the empty view
 * and loading overlay in their own bindings and call the private constructor. A finished binding
 * therefore has no null fields, and its root is typed as a FrameLayout.
 */
package com.zalvelio.forbittrex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvelio.forbittrex.R;

/**
 * View binding of layout fragment_ralvo_vo_sg_my_channels (the signal copiers list), written by hand as
 * no Android Gradle plugin makes it here.
 */
public final class FragmentRalvoVoSgMyChannelsBinding {
    private final FrameLayout root;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final View channelsContainerView;
    public final RecyclerView channelsRecyclerView;
    public final ViewNotFoundBinding channelsEmptyView;
    public final ViewLoadingOverlayBinding loadingView;

    private FragmentRalvoVoSgMyChannelsBinding(FrameLayout root, SwipeRefreshLayout swipeRefreshLayout, View channelsContainerView,
                                               RecyclerView channelsRecyclerView, ViewNotFoundBinding channelsEmptyView,
                                               ViewLoadingOverlayBinding loadingView) {
        this.root = root;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.channelsContainerView = channelsContainerView;
        this.channelsRecyclerView = channelsRecyclerView;
        this.channelsEmptyView = channelsEmptyView;
        this.loadingView = loadingView;
    }

    /**
     * Returns the root that bind already cast to FrameLayout.
     */
    public FrameLayout getRoot() {
        return root;
    }

    public static FragmentRalvoVoSgMyChannelsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated against parent for its layout params, then added by hand, so
        // attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_ralvo_vo_sg_my_channels, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentRalvoVoSgMyChannelsBinding bind(View rootView) {
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        View channelsContainerView = rootView.findViewById(R.id.channelsContainerView);
        RecyclerView channelsRecyclerView = rootView.findViewById(R.id.channelsRecyclerView);
        View channelsEmptyView = rootView.findViewById(R.id.channelsEmptyView);
        View loadingView = rootView.findViewById(R.id.loadingView);
        // One check covers all five ids, and the message does not say which one was absent.
        if (swipeRefreshLayout == null || channelsContainerView == null || channelsRecyclerView == null
                || channelsEmptyView == null || loadingView == null) {
            throw new NullPointerException("Missing required view in fragment_ralvo_vo_sg_my_channels");
        }
        // The cast requires the layout's root to be a FrameLayout, otherwise it throws
        // ClassCastException. The nested binds can still throw NullPointerException if the
        // included views lack their own required children.
        return new FragmentRalvoVoSgMyChannelsBinding((FrameLayout) rootView, swipeRefreshLayout, channelsContainerView,
                channelsRecyclerView, ViewNotFoundBinding.bind(channelsEmptyView), ViewLoadingOverlayBinding.bind(loadingView));
    }
}
