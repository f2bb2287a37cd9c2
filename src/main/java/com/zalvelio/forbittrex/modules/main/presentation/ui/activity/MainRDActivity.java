package com.zalvelio.forbittrex.modules.main.presentation.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.settings.presentation.ui.fragment.SettingsRDV2Fragment;
import com.zalvelio.forbittrex.modules.store.presentation.ui.fragment.ProfileFragment;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment.OpenPositionsRDV2Fragment;
import com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment.WalletRDFragment;
import com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment.WalletRDV2Fragment;

import app.bot.ui.BotTemplateOperationsFragment;
import app.positions.ui.ClosePositionFragment;
import app.positions.ui.PositionDetailDialog;
import app.ui.analysis.ChartIndicatorsFragment;
import app.ui.analysis.RecentTradesFragment;
import app.ui.analysis.TechnicalAnalysisFragment;
import app.ui.hodl.HodlFragment;
import app.ui.hodl.MarketSummaryFragment;
import app.ui.news.NewsFragment;
import app.ralvovo.ui.RalvoVoBkFragment;
import app.ralvovo.ui.RalvoVoMEFragment;
import app.ralvovo.ui.RalvoVoSGFragment;
import app.util.AppConstants;
import app.util.RalvoVoSubcomponent;
import dagger.hilt.android.AndroidEntryPoint;
import interactor.CopyTradingInteractor;
import interactor.CopyTradingMEInteractor;
import host.PositionHost;
import store.StoreRDFragment;

/**
 * The app's start: a toolbar and a navigation drawer whose entries open the app's screens in the content frame.
 */
@AndroidEntryPoint(AppCompatActivity.class)
public class MainRDActivity extends Hilt_MainRDActivity implements NavigationView.OnNavigationItemSelectedListener, PositionHost,
        RalvoVoSubcomponent.RalvoVoViewComponent {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_rd);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        item.setChecked(true);
        setTitle(item.getTitle());
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_profile:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ProfileFragment()).commit();
                break;
            case R.id.nav_ralvovo_sg:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new RalvoVoSGFragment()).commit();
                break;
            case R.id.nav_settings:
                // The settings screen is a bottom sheet over the current section.
                new SettingsRDV2Fragment().show(getSupportFragmentManager(), "settings");
                break;
            case R.id.nav_bot_operations:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new BotTemplateOperationsFragment()).commit();
                break;
            case R.id.nav_news:
            case R.id.nav_news_sources:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                        NewsFragment.newInstance(item.getItemId() == R.id.nav_news_sources)).commit();
                break;
            case R.id.nav_ralvovo_bk:
                // The Bk screen opens on its accounts tab.
                CopyTradingInteractor.getInstance(this).setRalvoVoType(null);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new RalvoVoBkFragment()).commit();
                break;
            case R.id.nav_ralvovo_me_ranking:
            case R.id.nav_ralvovo_me_copies:
                // One ME screen with two tabs; the entry names the tab it opens on.
                CopyTradingMEInteractor.getInstance(this).setRalvoVoType(item.getItemId() == R.id.nav_ralvovo_me_copies
                        ? AppConstants.RalvoVoType.CTME_MY_COPIES : null);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new RalvoVoMEFragment()).commit();
                break;
            case R.id.nav_open_positions:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new OpenPositionsRDV2Fragment()).commit();
                break;
            case R.id.nav_close_position:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ClosePositionFragment()).commit();
                break;
            case R.id.nav_technical_analysis:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TechnicalAnalysisFragment()).commit();
                break;
            case R.id.nav_chart_indicators:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ChartIndicatorsFragment()).commit();
                break;
            case R.id.nav_market_summary:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MarketSummaryFragment()).commit();
                break;
            case R.id.nav_recent_trades:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new RecentTradesFragment()).commit();
                break;
            case R.id.nav_hodl:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new HodlFragment()).commit();
                break;
            case R.id.nav_wallet:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new WalletRDFragment()).commit();
                break;
            case R.id.nav_wallet_v2:
                // The accounts wallet opened from the drawer is a main section: it shows the menu button and the logo.
                Bundle walletArgs = new Bundle();
                walletArgs.putBoolean("IS_MAIN_SECTION", true);
                WalletRDV2Fragment wallet = new WalletRDV2Fragment();
                wallet.setArguments(walletArgs);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, wallet).commit();
                break;
        }
        return true;
    }

    /** A copy-trading screen asks for a paid product: the profile opens on its store page, which starts buying it. */
    @Override
    public void onProductAction(String productId, String showReason) {
        Bundle profileArgs = new Bundle();
        profileArgs.putString(StoreRDFragment.ARG_PRODUCT_ID, productId);
        ProfileFragment profile = new ProfileFragment();
        profile.setArguments(profileArgs);
        navigationView.setCheckedItem(R.id.nav_profile);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, profile).commit();
    }

    /** The main drawer opens (a section's own menu button asks for it). */
    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /** A message of the section shown in the content frame. */
    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** The detail of a position picked in the close-position panel. */
    public void showPositionDetail(OpenPositionResponse position) {
        PositionDetailDialog.show(this, position);
    }

    /** The title of the section shown in the content frame. */
    public void setSectionTitle(String title) {
        setTitle(title);
    }

    /** The section in the content frame is up: the main drawer gives way to it. */
    public void onSectionReady() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /** A section with tabs of its own is up: the drawer gives way to it and the title follows the checked entry. */
    public void initDrawer() {
        onSectionReady();
        refreshNavigation();
    }

    /** The section's toolbar items may have changed. */
    public void refreshToolbar() {
        invalidateOptionsMenu();
    }

    /** The toolbar title follows the drawer's checked entry again (a screen's presenter changed the navigation). */
    public void refreshNavigation() {
        MenuItem checked = navigationView.getCheckedItem();
        if (checked != null) {
            setTitle(checked.getTitle());
        }
    }

    /** A screen nested in a drawer entry became visible. */
    public void onChildFragmentShown() {
        refreshNavigation();
    }

    /** A tab of a drawer entry's screen became visible. */
    public void onFragmentShown() {
        onChildFragmentShown();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment
                && ((ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame)).handleBackPressed()) {
            return;
        } else {
            super.onBackPressed();
        }
    }
}
