package org.belrito.iris.fragments;

import com.belrito.android.common.calls.Call;

/**
 * The user's own voice-call counts.
 */
public class MyStatsFragment extends StatsSummaryFragment {

    @Override
    protected boolean counts(Call call) {
        return call.getCallType() == 1;
    }
}
