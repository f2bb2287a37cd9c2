package com.zalvelio.forbittrex.modules.main.presentation;

import dagger.hilt.android.HiltAndroidApp;

/**
 * The app's Application: Hilt's application class, reachable from code that has no context through
 * {@link #getInstance()}.
 */
@HiltAndroidApp(android.app.Application.class)
public class Application extends Hilt_Application {
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
