/*
 * Lists the messages of the notifications held by SyncManager. When the user picks one, it returns
 * RESULT_OK with that notification's code under the "id" extra and closes.
 */
package org.belrito.iris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.client.core.manager.SyncManager;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.datamodel.SystemNotificationBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The system notifications the user has; picking one returns its code ("id") to the caller.
 */
public class SystemNotificationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);
        List<SystemNotificationBean> notifications = SyncManager.getInstance().getNotifications();
        ((TextView) findViewById(R.id.list_title)).setText(R.string.notifications);
        // Rows are built in the order of notifications, so a clicked row's position indexes the
        // same notification.
        List<String> rows = new ArrayList<>();
        for (SystemNotificationBean notification : notifications) {
            rows.add(notification.getMessage());
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Leaving without a pick sets no result here, so the caller gets the default cancelled
            // result.
            setResult(RESULT_OK, new Intent().putExtra("id", notifications.get(position).getCode()));
            finish();
        });
    }
}
