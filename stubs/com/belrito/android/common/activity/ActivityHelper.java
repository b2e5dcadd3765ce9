package com.belrito.android.common.activity;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.calls.Call;

/**
 * Stand-in for the maker's common library: what its calling and settings screens ask of the
 * activity that hosts them.
 */
public interface ActivityHelper {

    void handleDeepLink(Intent intent);

    void configureToolbarNavigation(boolean isDisplay, View.OnClickListener listener, int navIconId);

    void reloadContent();

    void launchAddLocationScreen(String telephoneNumber, FragmentManager fragmentManager);

    void onDialerRequested();

    void onCallLogRequested();

    void onXsiCallRequested();

    void applyContactSortSettings();

    void showDialpadTab();

    void showRoomParticipants(Call call);

    void openSettings();

    void updateCallBanner();

    void requestSipTransfer();

    void requestSipConference();

    void updateCallDuration(String callDuration);
}
