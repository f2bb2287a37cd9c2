/*
 * Binds the Bk users tab: inflate creates the layout, then bind looks up the tab's own views once
 * and wraps each of its three includes (master card, empty-list message, loading overlay) in its
 * own binding. The lookups are unchecked, so a plain view that is absent leaves a null field.
 */
package com.zalvelio.forbittrex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvelio.forbittrex.R;

/** View binding of layout/fragment_ralvo_vo_bk_users (the Bk users tab), written by hand: the build has no binding compiler. */
public final class FragmentRalvoVoBkUsersBinding {
    private final View rootView;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final BkMasterUserViewBinding ctMasterUserView;
    public final View addCopierButton;
    public final TextView copiersNumLabel;
    public final View copiersContainerView;
    public final RecyclerView copiersRecyclerView;
    public final CtNotFoundViewBinding copiersEmptyView;
    public final CtLoadingViewBinding loadingView;

    private FragmentRalvoVoBkUsersBinding(View rootView) {
        this.rootView = rootView;
        this.swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // The include is found by its own id, ctMasterUserView. If that lookup returns null,
        // BkMasterUserViewBinding throws NullPointerException on its first child lookup, and the
        // two nested binds below do the same.
        this.ctMasterUserView = BkMasterUserViewBinding.bind(rootView.findViewById(R.id.ctMasterUserView));
        this.addCopierButton = rootView.findViewById(R.id.addCopierButton);
        this.copiersNumLabel = rootView.findViewById(R.id.copiersNumLabel);
        this.copiersContainerView = rootView.findViewById(R.id.copiersContainerView);
        this.copiersRecyclerView = rootView.findViewById(R.id.copiersRecyclerView);
        this.copiersEmptyView = CtNotFoundViewBinding.bind(rootView.findViewById(R.id.copiersEmptyView));
        this.loadingView = CtLoadingViewBinding.bind(rootView.findViewById(R.id.loadingView));
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentRalvoVoBkUsersBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false still lets parent supply the root's layout params.
        // The root is then added by hand, so parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_ralvo_vo_bk_users, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentRalvoVoBkUsersBinding bind(View rootView) {
        return new FragmentRalvoVoBkUsersBinding(rootView);
    }
}
