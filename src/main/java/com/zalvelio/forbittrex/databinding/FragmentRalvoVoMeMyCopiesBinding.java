/*
 * Binds layout fragment_ralvo_vo_me_my_copies: inflate creates the layout and hands it to bind,
 * whose private constructor looks up the list, refresh, label and button views once. The empty
 * message and loading overlay are includes wrapped in ViewNotFoundBinding and
 * ViewLoadingOverlayBinding. Those throw NullPointerException when their inner views are absent,
 * while the plain lookups here stay unchecked.
 */
package com.zalvelio.forbittrex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvelio.forbittrex.R;

/** View binding of layout/fragment_ralvo_vo_me_my_copies, written by hand: the build has no binding compiler. */
public final class FragmentRalvoVoMeMyCopiesBinding {
    private final View rootView;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final View addCopierButton;
    public final View copiersContainerView;
    public final View copiersLabelContainer;
    public final TextView copiersNumLabel;
    public final RecyclerView copiersRecyclerView;
    public final ViewNotFoundBinding copiersEmptyView;
    public final ViewLoadingOverlayBinding loadingView;

    private FragmentRalvoVoMeMyCopiesBinding(View rootView) {
        this.rootView = rootView;
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        addCopierButton = rootView.findViewById(R.id.addCopierButton);
        copiersContainerView = rootView.findViewById(R.id.copiersContainerView);
        copiersLabelContainer = rootView.findViewById(R.id.copiersLabelContainer);
        copiersNumLabel = rootView.findViewById(R.id.copiersNumLabel);
        copiersRecyclerView = rootView.findViewById(R.id.copiersRecyclerView);
        // A null include lookup also ends in NullPointerException, because bind then calls
        // findViewById on null.
        copiersEmptyView = ViewNotFoundBinding.bind(rootView.findViewById(R.id.copiersEmptyView));
        loadingView = ViewLoadingOverlayBinding.bind(rootView.findViewById(R.id.loadingView));
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentRalvoVoMeMyCopiesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent supplies the layout params even though the root is attached afterwards.
        // attachToParent true with a null parent throws from addView.
        View root = inflater.inflate(R.layout.fragment_ralvo_vo_me_my_copies, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentRalvoVoMeMyCopiesBinding bind(View rootView) {
        return new FragmentRalvoVoMeMyCopiesBinding(rootView);
    }
}
