package app.util;

import android.content.Context;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem;

/** The entries of a screen's own drawer, shown as their KTNavDrawerInfoItem says. */
public class NavDrawerHelper {

    public static class NavDrawerCallbacks {

        /**
         * What a drawer entry asks its screen to do. The profile's drawer uses the three bot entries, the wallet's
         * drawer the account entry's added/removed/changed; each screen implements the ones its drawer has.
         */
        public interface NavDrawerListener {
            default void onTradingBotAction() {
            }

            default void onPumpAction() {
            }

            default void onSignalsProvidersAction() {
            }

            default void onItemAdded() {
            }

            default void onItemRemoved() {
            }

            default void onItemChanged() {
            }
        }
    }

    /** The entries of the wallet's drawer, reached as NavDrawerHelper.actions. */
    public static final NavDrawerActions actions = new NavDrawerActions();

    public static class NavDrawerActions {

        /** The wallet drawer's account entry appears as the item says. */
        public void addNavItem(NavigationView navView, DrawerLayout drawerLayout, KTNavDrawerInfoItem info, Context context) {
            show(navView.getMenu().findItem(R.id.nav_wallet_account), info, context.getString(R.string.nav_wallet_account));
        }

        /**
         * The account entry takes the item's new state; choosing it closes the drawer and tells the listener the entry
         * changed.
         */
        public void changeNavItem(NavigationView navView, final DrawerLayout drawerLayout, KTNavDrawerInfoItem info,
                                  Context context, final MainRDActivity activity,
                                  final NavDrawerCallbacks.NavDrawerListener listener) {
            show(navView.getMenu().findItem(R.id.nav_wallet_account), info, context.getString(R.string.nav_wallet_account));
            navView.setNavigationItemSelectedListener(menuItem -> {
                if (menuItem.getItemId() != R.id.nav_wallet_account) {
                    return false;
                }
                drawerLayout.closeDrawer(GravityCompat.END);
                activity.refreshToolbar();
                listener.onItemChanged();
                return true;
            });
        }

        /** The account entry leaves the drawer. */
        public void removeNavItem(NavigationView navView, DrawerLayout drawerLayout, KTNavDrawerInfoItem info, Context context) {
            navView.getMenu().findItem(R.id.nav_wallet_account).setVisible(false);
        }

        /** The trial entry. */
        public static void refreshTrialItem(NavigationView navView, DrawerLayout drawerLayout,
                                            KTNavDrawerInfoItem info, Context context) {
            show(navView.getMenu().findItem(R.id.nav_trial), info, context.getString(R.string.nav_trial));
        }

        /** The token entry. */
        public static void refreshTokenItem(NavigationView navView, DrawerLayout drawerLayout,
                                            KTNavDrawerInfoItem info, Context context) {
            show(navView.getMenu().findItem(R.id.nav_token), info, context.getString(R.string.nav_token));
        }

        /**
         * The trading bots entry with its pumps and signals providers entries, which show only
         * while it is expanded (or when it does not collapse). Choosing one closes the drawer and
         * hands the action to the listener.
         */
        public static void refreshTradingBotItem(NavigationView navView, final DrawerLayout drawerLayout,
                                                 KTNavDrawerInfoItem info, Context context,
                                                 final MainRDActivity activity,
                                                 final NavDrawerCallbacks.NavDrawerListener listener) {
            show(navView.getMenu().findItem(R.id.nav_trading_bots), info, context.getString(R.string.nav_trading_bots));
            boolean open = !info.isCollapsible() || info.isExpanded();
            MenuItem pumps = navView.getMenu().findItem(R.id.nav_pumps);
            MenuItem signals = navView.getMenu().findItem(R.id.nav_signals_providers);
            show(pumps, info, context.getString(R.string.nav_pumps));
            show(signals, info, context.getString(R.string.nav_signals_providers));
            pumps.setVisible(pumps.isVisible() && open);
            signals.setVisible(signals.isVisible() && open);
            navView.setNavigationItemSelectedListener(menuItem -> {
                int id = menuItem.getItemId();
                if (id == R.id.nav_trading_bots) {
                    listener.onTradingBotAction();
                } else if (id == R.id.nav_pumps) {
                    listener.onPumpAction();
                } else if (id == R.id.nav_signals_providers) {
                    listener.onSignalsProvidersAction();
                } else {
                    return false;
                }
                drawerLayout.closeDrawer(GravityCompat.END);
                activity.refreshToolbar();
                return true;
            });
        }

        private static void show(MenuItem item, KTNavDrawerInfoItem info, String title) {
            item.setTitle(title);
            item.setVisible(info.isVisible() && !info.isHidden());
            item.setEnabled(info.isEnabled() && info.isClickable());
        }
    }
}
