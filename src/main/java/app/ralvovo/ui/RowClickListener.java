/*
 * Forwards a row click to RalvoVoMyCopiesFragment.onExchangeTabClicked, passing the five values
 * captured at construction and then the clicked view last. The fields are final, so a listener
 * always reports the item it was built with. When a row is rebound to another CopierViewData, it
 * needs a new listener.
 */
package app.ralvovo.ui;

import android.view.View;
import android.widget.TextView;

import model.CopierViewData;

/** Lambda-equivalent trampoline for Fragment lambdas. */
public final class RowClickListener implements View.OnClickListener {
  public final View rootView;
  public final RalvoVoMyCopiesFragment controller;
  public final TextView titleText;
  public final View actionView;
  public final TextView valueText;
  public final CopierViewData itemModel;

  public RowClickListener(
      View rootView,
      RalvoVoMyCopiesFragment controller,
      TextView titleText,
      View actionView,
      TextView valueText,
      CopierViewData itemModel) {
    this.rootView = rootView;
    this.controller = controller;
    this.titleText = titleText;
    this.actionView = actionView;
    this.valueText = valueText;
    this.itemModel = itemModel;
  }

  @Override
  public final void onClick(View view) {
    controller.onExchangeTabClicked(rootView, titleText, actionView, valueText, itemModel, view);
  }
}
