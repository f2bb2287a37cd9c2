/*
 * Connects the technical-analysis screen to TechnicalAnalysisPresenter. The presenter is built
 * from the default pair, is told of every lifecycle step, and answers through SessionCallback by
 * showing or hiding the content and by reporting the pair and whether it is available. The
 * TradingView button stays enabled only while the latest status says available.
 */
package app.ui.analysis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;

import app.presenters.TechnicalAnalysisPresenter;
import app.trading.callbacks.SessionCallback;
import base.BaseFragment;
import billing.UserSettings;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The technical analysis of the user's default pair: whether it is open to this user, an info popup, and the pair's technicals page on
 * TradingView. TechnicalAnalysisPresenter drives it.
 */
public class TechnicalAnalysisFragment extends BaseFragment implements SessionCallback {
    private TechnicalAnalysisPresenter presenter;
    private View content;
    private TextView pairView;
    private TextView statusView;
    private View tradingViewButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_technical_analysis);
        content = view.findViewById(R.id.taContent);
        pairView = view.findViewById(R.id.taPair);
        statusView = view.findViewById(R.id.taStatus);
        tradingViewButton = view.findViewById(R.id.taTradingView);
        // The user's default pair: the currency it is priced in ("USDT") and the coin ("BTC").
        UserSettings settings = new UserSettings(AndroidSchedulers.mainThread(), Schedulers.io(), requireContext());
        presenter = new TechnicalAnalysisPresenter(this, requireContext(), requireActivity(),
                settings.getDefaultQuote(), settings.getDefaultMarket());
        // onInfoClicked receives the clicked View itself, while the TradingView click passes
        // nothing on.
        view.findViewById(R.id.taInfo).setOnClickListener(presenter::onInfoClicked);
        tradingViewButton.setOnClickListener(v -> presenter.onTradingViewClicked());
        // Called only after both listeners are set, so any callback it triggers finds the views
        // and the presenter in place.
        presenter.onReady();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        presenter.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        presenter.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onClose() {
        // INVISIBLE, not GONE: while hidden, the content keeps its space in the layout, so onOpen
        // brings it back without shifting the screen.
        content.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStatusChanged(String symbol, String market, boolean available) {
        // Market comes first: market "ETH" with symbol "BTC" reads "ETH/BTC".
        pairView.setText(market + "/" + symbol);
        statusView.setText(available ? R.string.technical_analysis_available : R.string.technical_analysis_premium);
        // Disabled when unavailable, so no click reaches onTradingViewClicked until a later status
        // turns the button back on.
        tradingViewButton.setEnabled(available);
    }

    @Override
    public void onOpen() {
        content.setVisibility(View.VISIBLE);
    }
}
