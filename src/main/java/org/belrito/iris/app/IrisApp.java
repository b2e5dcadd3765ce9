package org.belrito.iris.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.belrito.iris.datamodel.db.DatabaseHelper;

public class IrisApp extends Application {

    private static IrisApp instance;
    private DatabaseHelper databaseHelper;

    public static IrisApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        databaseHelper = new DatabaseHelper(this);
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static int countChar(String text, char c) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }
}
