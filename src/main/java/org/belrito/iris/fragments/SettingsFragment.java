/*
 * Lets the user pick one of four presence states; the current state is in the title. A tap sends
 * the chosen state's show value to the server on an IO thread. Then, on the main thread, it asks
 * the presence manager to fetch presence again, and it reloads the list only when that fetch
 * answers, so the title shows the new state. A failure at either step is only logged. A footer row
 * opens the add-location screen with the stored phone number.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.client.core.manager.PresenceManager2;
import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.broadcloudpbx.connect.R;

import common.core.lib.logging.Logger;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.ConfigPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's own presence: a tap sets it on the presence server.
 */
public class SettingsFragment extends ListScreenFragment<PresenceBean.PresenceType> {
    public static final String TAG = SettingsFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        PresenceManager2 presence = PresenceManager2.getInstance();
        PresenceBean own = presence.getPresence(presence.getCurrentUser());
        // While the user's own presence is unknown, the title shows "-" in place of a value.
        return getString(R.string.my_presence, own != null ? own.getShowValue() : "-");
    }

    /**
     * Below the presence choices, a plain row opens the emergency address (add location) screen.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView addLocation = new TextView(requireContext());
        addLocation.setText(R.string.add_location);
        addLocation.setPadding(24, 24, 24, 24);
        // The tap casts the activity to the home screen, so this fragment must be hosted there for
        // the row to work.
        addLocation.setOnClickListener(v -> ((HomeScreenActivity) requireActivity()).launchAddLocationScreen(ConfigPrefs.getPhoneNumber(null), null));
        // Runs after super.onViewCreated so the list view exists. The footer is added as not
        // selectable, so the list's item click never fires for it and only the row's own listener
        // handles the tap.
        getListView().addFooterView(addLocation, null, false);
    }

    @Override
    protected List<PresenceBean.PresenceType> loadItems() {
        List<PresenceBean.PresenceType> types = new ArrayList<>();
        // A fixed order of available, away, busy, offline; nothing is read from the server for
        // this list.
        Collections.addAll(types, PresenceBean.PresenceType.PRESENCE_AVAILABLE, PresenceBean.PresenceType.PRESENCE_AWAY,
                PresenceBean.PresenceType.PRESENCE_BUSY, PresenceBean.PresenceType.PRESENCE_OFFLINE);
        return types;
    }

    @Override
    protected String describe(PresenceBean.PresenceType type) {
        return PresenceManager2.toShowValue(type);
    }

    @Override
    protected void onItemClicked(PresenceBean.PresenceType type) {
        // The user is read at tap time, before the background work starts, so the request names
        // whoever is signed in at that moment.
        String me = PresenceManager2.getInstance().getCurrentUser();
        // execute() is synchronous, which is why it runs inside a Completable on the IO scheduler.
        // Only an exception thrown by the call reaches the error handler; the HTTP status is not
        // read.
        Completable.fromAction(() -> UcApi.get().putPresence(SessionManager.getInstance().getToken(), me,
                Collections.singletonMap("showValue", PresenceManager2.toShowValue(type))).execute())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> PresenceManager2.getInstance().fetchPresence(new Callback<PresenceInfoResponse>() {
                    @Override
                    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                        // the title shows the presence just set
                        reload();
                    }

                    @Override
                    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                        Logger.error(TAG, "Presence not read back", t);
                    }
                }), error -> Logger.error(TAG, "Presence not saved", error));
    }
}
