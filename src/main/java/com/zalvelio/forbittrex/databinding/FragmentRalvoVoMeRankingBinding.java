/*
 * Binds layout fragment_ralvo_vo_me_ranking: the private constructor resolves the tab layout, the
 * type and spot/futures buttons with their labels, the search container, the refreshable list and
 * its two overlays in one pass. Plain lookups are unchecked and yield null for an absent id. The
 * nested ViewNotFoundBinding and ViewLoadingOverlayBinding throw NullPointerException when their
 * inner views are absent.
 */
package com.zalvelio.forbittrex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.zalvelio.forbittrex.R;

/** View binding of layout/fragment_ralvo_vo_me_ranking, written by hand: the build has no binding compiler. */
public final class FragmentRalvoVoMeRankingBinding {
    private final View rootView;
    /**
     * findViewById casts to the field's type during construction, so a view under rankingTabLayout
     * that is not a TabLayout makes bind throw ClassCastException.
     */
    public final TabLayout rankingTabLayout;
    public final View rankingTypeButton;
    public final TextView rankingTypeTitle;
    public final View spotButton;
    public final TextView spotButtonLabel;
    public final View futuresButton;
    public final TextView futuresButtonLabel;
    public final View searchContainer;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final View rankingContainerView;
    public final RecyclerView rankingRecyclerView;
    public final View notFoundContainerView;
    public final ViewNotFoundBinding notFoundView;
    public final ViewLoadingOverlayBinding loadingView;

    private FragmentRalvoVoMeRankingBinding(View rootView) {
        this.rootView = rootView;
        rankingTabLayout = rootView.findViewById(R.id.rankingTabLayout);
        rankingTypeButton = rootView.findViewById(R.id.rankingTypeButton);
        rankingTypeTitle = rootView.findViewById(R.id.rankingTypeTitle);
        spotButton = rootView.findViewById(R.id.spotButton);
        spotButtonLabel = rootView.findViewById(R.id.spotButtonLabel);
        futuresButton = rootView.findViewById(R.id.futuresButton);
        futuresButtonLabel = rootView.findViewById(R.id.futuresButtonLabel);
        searchContainer = rootView.findViewById(R.id.searchContainer);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        rankingContainerView = rootView.findViewById(R.id.rankingContainerView);
        rankingRecyclerView = rootView.findViewById(R.id.rankingRecyclerView);
        // This lookup searches the whole tree, and findViewById returns the first view with this
        // id it meets. ViewNotFoundBinding looks up the same id inside notFoundView, so both
        // fields can end up holding one view.
        notFoundContainerView = rootView.findViewById(R.id.notFoundContainerView);
        notFoundView = ViewNotFoundBinding.bind(rootView.findViewById(R.id.notFoundView));
        loadingView = ViewLoadingOverlayBinding.bind(rootView.findViewById(R.id.loadingView));
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentRalvoVoMeRankingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The root is added by hand after inflating against parent, so attachToParent true needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.fragment_ralvo_vo_me_ranking, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentRalvoVoMeRankingBinding bind(View rootView) {
        return new FragmentRalvoVoMeRankingBinding(rootView);
    }
}
