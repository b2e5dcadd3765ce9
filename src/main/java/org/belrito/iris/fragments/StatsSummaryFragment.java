/*
 * Counts the call history by call state and shows one "state: count" row per state, in the order
 * each state first appears. counts decides which calls take part; here every call does, and
 * subclasses can narrow it.
 */
package org.belrito.iris.fragments;

import app.client.core.manager.CallHistoryManager;

import com.belrito.android.common.calls.Call;
import com.broadcloudpbx.connect.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Call counts by how the calls ended, from the call history.
 */
public class StatsSummaryFragment extends ListScreenFragment<String> {

    @Override
    protected String getTitle() {
        return getString(R.string.stats);
    }

    /** Whether a call counts here. */
    protected boolean counts(Call call) {
        return true;
    }

    @Override
    protected List<String> loadItems() {
        // A refresh is requested before the calls are read.
        CallHistoryManager.getInstance().refresh(true);
        Map<String, Integer> byState = new LinkedHashMap<>();
        for (Call call : CallHistoryManager.getInstance().getCalls()) {
            if (counts(call)) {
                // merge starts a new state at 1 and adds 1 for each later call. States A, B, A
                // give the rows "A: 2" then "B: 1".
                byState.merge(call.getState(), 1, Integer::sum);
            }
        }
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : byState.entrySet()) {
            rows.add(entry.getKey() + ": " + entry.getValue());
        }
        return rows;
    }

    @Override
    protected String describe(String row) {
        return row;
    }
}
