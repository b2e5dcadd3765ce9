package org.belrito.iris.fragments;

import com.belrito.android.common.calls.Call;

/**
 * Video-call counts.
 */
public class CompanyStatsFragment extends StatsSummaryFragment {

    @Override
    protected boolean counts(Call call) {
        return call.getCallType() == 2;
    }
}
