/*
 * Forwards a row click to the static RalvoVoMERankingFragment.forwardSpotSelected instead of an
 * instance method. The fragment is therefore passed as the second argument, after rootView, and
 * the clicked view comes last. All captured values are final, so a listener keeps reporting the
 * RankingViewData it was constructed with until it is replaced.
 */
package app.ralvovo.ui;

import android.view.View;
import android.widget.TextView;

import app.ralvovo.viewdata.RankingViewData;

/** Lambda-equivalent trampoline for Fragment lambdas. */
public final class SecondRowClickListener implements View.OnClickListener {
  public final View rootView;
  public final RalvoVoMERankingFragment controller;
  public final TextView titleText;
  public final View actionView;
  public final TextView valueText;
  public final RankingViewData itemModel;

  public SecondRowClickListener(
      View rootView,
      RalvoVoMERankingFragment controller,
      TextView titleText,
      View actionView,
      TextView valueText,
      RankingViewData itemModel) {
    this.rootView = rootView;
    this.controller = controller;
    this.titleText = titleText;
    this.actionView = actionView;
    this.valueText = valueText;
    this.itemModel = itemModel;
  }

  @Override
  public final void onClick(View view) {
    RalvoVoMERankingFragment.forwardSpotSelected(
        rootView, controller, titleText, actionView, valueText, itemModel, view);
  }
}
