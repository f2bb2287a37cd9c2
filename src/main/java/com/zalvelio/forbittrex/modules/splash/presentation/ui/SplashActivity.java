package com.zalvelio.forbittrex.modules.splash.presentation.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

/**
 * The first screen shown while the app starts: it opens MainRDActivity and closes itself.
 * OrdersRepository keeps a context from here only until a MainRDActivity one is given.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainRDActivity.class));
        finish();
    }
}
