/*
 * Keeps the home-screen widget's status text and tap target current. onReceive takes the app's own
 * update broadcasts and onUpdate the system's, and both redraw the given widgets through update
 * with a signed-in flag.
 */
package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.util.AppUtils;

/**
 * The home-screen widget: says whether calls can be placed and opens the app.
 */
public class CallFeatureWidgetProvider extends AppWidgetProvider {

    /**
     * The app's own update says the state: 1 ready, 2 signed out.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only update broadcasts carrying a state extra come here; state 1 means ready, and any
        // other value, or 2 by default, means signed out.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && intent.hasExtra("state")) {
            update(context, AppWidgetManager.getInstance(context), intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS),
                    intent.getIntExtra("state", 2) == 1);
            // Returning before super keeps onUpdate from redrawing again with AppUtils.isSignedIn.
            return;
        }
        super.onReceive(context, intent);
        if ("connect.widget.UPDATE".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Redraws every placed instance of this widget, since this broadcast carries no ids.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, CallFeatureWidgetProvider.class));
            // Signed in unless the notification extra is exactly notification_signout, so a
            // missing extra counts as signed in.
            boolean signedIn = !"notification_signout".equals(intent.getStringExtra("notification"));
            update(context, manager, ids, signedIn);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        update(context, manager, ids, AppUtils.isSignedIn());
    }

    private static void update(Context context, AppWidgetManager manager, int[] ids, boolean signedIn) {
        // A fresh RemoteViews each time replaces the whole widget view.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_call_feature);
        views.setTextViewText(R.id.widget_status, context.getString(signedIn ? R.string.widget_ready : R.string.widget_signed_out));
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        views.setOnClickPendingIntent(R.id.widget_status,
                PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(ids, views);
    }
}
