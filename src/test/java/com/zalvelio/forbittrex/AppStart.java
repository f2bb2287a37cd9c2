package com.zalvelio.forbittrex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import app.orders.OrdersInteractor;
import app.response.CancelOrderCallback;
import presenter.ExchangeKeyForm;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import settings.AppSettings;
import stubs.exchange.ExchangeServer;

/**
 * The app's start here: MainRDActivity under Robolectric, its host. With -Dscreen=<drawer entry id, e.g. nav_wallet>
 * it opens that entry, else it shows the drawer; either way it writes target/screenshots/<screen>.png.
 * -Dmode=EXCHANGE|FUTURES|FUT_USDC|MARGIN sets the app's trading mode (FUTURES when not given).
 * The exchange stand-in (stubs.exchange.ExchangeServer) runs on a loopback port for the whole start, and the app
 * is pointed at it through the server address setting.
 * Run by the README's start command; left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        String exchange = ExchangeServer.start();
        System.out.println("exchange stand-in: " + exchange);
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setServerAddress(exchange);
        Online.connect();
        // The stand-in's API key (README), connected through the key check of the wallet's key form so that the
        // screens show its accounts; futures keys are stored apart.
        OrdersInteractor orders = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), RuntimeEnvironment.getApplication());
        for (String mode : new String[] {"EXCHANGE", "FUTURES"}) {
            settings.setTradingMode(mode);
            final boolean[] connected = {false, false};
            orders.checkCredentials(ExchangeKeyForm.credentialsText("bg_standin_key_0001", "standin-secret-0001", "standinpass"),
                    new CancelOrderCallback() {
                        public void onResult(boolean success, GenericError error) {
                            connected[0] = true;
                            connected[1] = success;
                        }

                        public void onResult(GenericError error) {
                            onResult(false, error);
                        }
                    });
            for (int i = 0; i < 100 && !connected[0]; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            System.out.println(mode + " key connected: " + connected[1]);
        }
        settings.setTradingMode(System.getProperty("mode", "FUTURES")); // EXCHANGE, FUTURES, FUT_USDC or MARGIN
        try {
            showScreen();
        } finally {
            ExchangeServer.stop();
        }
    }

    private void showScreen() throws Exception {
        String screen = System.getProperty("screen", "");
        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        if (screen.isEmpty()) {
            drawer.openDrawer(GravityCompat.START, false);
        } else {
            NavigationView nav = activity.findViewById(R.id.nav_view);
            int id = activity.getResources().getIdentifier(screen, "id", activity.getPackageName());
            MenuItem item = nav.getMenu().findItem(id);
            if (item == null) throw new IllegalArgumentException("no drawer entry " + screen);
            activity.onNavigationItemSelected(item);
        }
        for (int i = 0; i < 20; i++) { // real time too, for what a screen loads in the background
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A screen shown as a dialog (e.g. a bottom sheet) has its own window: drawn over the activity.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.getWindow().getDecorView().draw(canvas);
            }
        }
        File out = new File("target/screenshots/" + (screen.isEmpty() ? "drawer" : screen) + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
