/*
 * Lists call history entries from CallHistoryManager, each described by the contact name for its
 * number and the call's state, and on a tap opens a CallHistoryFragment with that call's number,
 * state and type. The public reload and view methods let the host refresh the list or change the
 * list view from outside.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.View;

import app.client.core.manager.CallHistoryManager;

import com.belrito.android.common.calls.Call;
import com.broadcloudpbx.connect.R;

import org.belrito.iris.activity.FragmentNavigator;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent calls, newest first; a tap shows the call's details.
 */
public class CallsFragment extends ListScreenFragment<Call> {
    public static final String TAG = CallsFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.recent_calls);
    }

    @Override
    protected List<Call> loadItems() {
        // Each load calls refresh(true) first and then copies the manager's list, so the screen
        // holds its own ArrayList and later changes to the manager's list do not alter it.
        CallHistoryManager.getInstance().refresh(true);
        return new ArrayList<>(CallHistoryManager.getInstance().getCalls());
    }

    @Override
    protected String describe(Call call) {
        return getString(R.string.call_row, AppUtils.getContactDisplayName(call.getNumber()), call.getState());
    }

    @Override
    protected void onItemClicked(Call call) {
        CallHistoryFragment details = new CallHistoryFragment();
        Bundle args = new Bundle();
        // These three keys are the ones CallHistoryFragment reads back.
        args.putString("number", call.getNumber());
        args.putString("state", call.getState());
        args.putInt("callType", call.getCallType());
        details.setArguments(args);
        FragmentNavigator.from(requireActivity()).showFragment(details, CallHistoryFragment.class.getSimpleName());
    }

    /**
     * refreshCalls and updateView do the same thing: both call reload.
     */
    public void refreshCalls() {
        reload();
    }

    public void updateView() {
        reload();
    }

    /**
     * Does nothing before the list view exists or after it is gone; the same holds for
     * setListVisible.
     */
    public void resetSelection() {
        if (getListView() != null) {
            getListView().clearChoices();
        }
    }

    public void setListVisible(boolean visible) {
        if (getListView() != null) {
            getListView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
