package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.client.core.call.CallController2;

import com.belrito.android.common.calls.Call;
import com.broadcloudpbx.connect.R;

/**
 * The in-call screen of the menu side: the current call with its state and hang-up.
 */
public class MainFragment extends Fragment {
    public static final String TAG = MainFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details, container, false);
        Call call = CallController2.getInstance().getCall();
        ((TextView) view.findViewById(R.id.details_title)).setText(call != null ? call.getNumber() : "");
        ((TextView) view.findViewById(R.id.details_text)).setText(call != null ? call.getState() : "");
        TextView hangUp = view.findViewById(R.id.details_call);
        hangUp.setText(R.string.hang_up);
        hangUp.setOnClickListener(v -> CallController2.getInstance().hangUp());
        view.findViewById(R.id.details_chat).setVisibility(View.GONE);
        return view;
    }

    /**
     * Back is kept while a call is on; true when it was used here.
     */
    public boolean handleBackPress() {
        return CallController2.getInstance().hasActiveCall();
    }
}
