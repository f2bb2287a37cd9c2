/*
 * Drives a technical-analysis screen for one symbol and market through a SessionCallback view.
 * onStart reads the enabled flag from UserSettings and reports it with the pair through onClose
 * and onStatusChanged, while onResume only calls onOpen. The info action shows a wrap-sized popup
 * holding a fixed help string above its anchor. The external action opens a page addressed by
 * market and symbol joined together. The remaining lifecycle methods are empty.
 */
package app.presenters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;

import base.BaseRxPresenter;
import billing.UserSettings;
import app.trading.callbacks.SessionCallback;
import navigation.NavigationHelper;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TechnicalAnalysisPresenter extends BaseRxPresenter {

    protected Context context;
    protected Activity activity;
    private UserSettings helper;

    private SessionCallback view;

    private String symbol;
    private String market;
    /**
     * Set only in loadData, from UserSettings.isEnabled.
     */
    private boolean available = false;

    public TechnicalAnalysisPresenter(SessionCallback callback, Context context, Activity activity, String symbol, String market) {
        super(AndroidSchedulers.mainThread(), Schedulers.io());

        this.view = callback;
        this.context = context;
        this.activity = activity;

        this.symbol = symbol;
        this.market = market;


        helper = new UserSettings(AndroidSchedulers.mainThread(), Schedulers.io(), context);
    }

    private void loadData() {

        available = helper.isEnabled();

        view.onClose();
        view.onStatusChanged(symbol, market, available);

    }

    public void onReady() {

    }

    public void onStart() {
        loadData();
    }

    public void onStop() {

    }

    public void onResume() {
        view.onOpen();

    }

    public void onPause() {

    }

    /**
     * The parameter shadows the view field; it is the clicked Android View, used as the popup's
     * anchor.
     */
    public void onInfoClicked(View view) {
        showPopup(view, context.getString(R.string.technical_analysis_info));
    }

    public void onTradingViewClicked() {
        // %1$s receives market followed directly by symbol, so market "ABC" and symbol "XYZ" fill
        // it with "ABCXYZ".
        String line1 = String.format("https://www.tradingview.com/symbols/%1$s/technicals/", market + symbol);
        NavigationHelper.openUrl(activity, line1);
    }

    public void onDestroy() {

    }

    private void showPopup(View anchor, String path) {
        // A null anchor shows nothing.
        if (anchor != null) {
            PopupWindow popup = new PopupWindow(context);
            // "layout_inflater" is the string value of Context.LAYOUT_INFLATER_SERVICE.
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
            // Inflated with no parent, so the root's XML layout params are not applied; the
            // popup's own width and height decide its size.
            View layout = inflater.inflate(R.layout.popup_content_rd, (ViewGroup)null);
            popup.setContentView(layout);
            // -2 equals ViewGroup.LayoutParams.WRAP_CONTENT for both dimensions, so the popup
            // sizes to its text.
            popup.setHeight(-2);
            popup.setWidth(-2);
            // Outside touchability and focus let a tap outside or the Back key close the popup.
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            TextView tv = layout.findViewById(R.id.info);
            tv.setText(path);
            // An empty drawable gives the popup a non-null background, which older platform
            // versions need before outside touches dismiss it.
            Drawable background = new BitmapDrawable();
            popup.setBackgroundDrawable(background);
            // An x offset of 0 and a y offset of -680 pixels move the popup up from its drop-down
            // position, with TOP as the gravity hint.
            popup.showAsDropDown(anchor, 0, -680, Gravity.TOP);
        }
    }
}
