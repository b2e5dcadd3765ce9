/*
 * Builds a details view for one history entry from the arguments that CallsFragment.onItemClicked
 * puts in: number, state and callType. The title is the contact name for the number, the text
 * combines number, state and whether it was a video or voice call, and the call button dials the
 * number again.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.client.core.manager.CallDialer;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.util.AppUtils;

/**
 * One call of the history: who, how it ended, and a button to call back.
 */
public class CallHistoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details, container, false);
        // requireArguments throws when no bundle was set, so the screen must be opened with
        // arguments.
        Bundle args = requireArguments();
        String number = args.getString("number");
        ((TextView) view.findViewById(R.id.details_title)).setText(AppUtils.getContactDisplayName(number));
        ((TextView) view.findViewById(R.id.details_text)).setText(getString(R.string.call_details,
                number, args.getString("state"), getString(args.getInt("callType") == 2 ? R.string.video_call : R.string.voice_call)));
        View call = view.findViewById(R.id.details_call);
        // Redials with the stored callType, or 1 if the key is missing; above, only the value 2 is
        // shown as a video call.
        call.setOnClickListener(v -> CallDialer.getInstance().dial(requireActivity(), number, args.getInt("callType", 1)));
        // The shared fragment_details layout has a chat button, which a history entry hides.
        view.findViewById(R.id.details_chat).setVisibility(View.GONE);
        return view;
    }
}
