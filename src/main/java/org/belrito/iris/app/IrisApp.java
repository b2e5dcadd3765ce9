package org.belrito.iris.app;

import android.app.Application;

public class IrisApp extends Application {

    private static IrisApp instance;

    public static IrisApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
