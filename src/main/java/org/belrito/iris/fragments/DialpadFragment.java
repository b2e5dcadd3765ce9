/*
 * Builds a dial pad whose twelve keys append their character to an edit field. The call button
 * sends the trimmed text through dial(). dial() takes one of three routes: a transfer or a
 * conference on the active call, chosen by getSipType(), or otherwise a new call of type
 * getCallType() through CallDialer. Subclasses change those two getters to change the routing. The
 * arguments are read when the view is created, and an auto-dial runs at that point.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;

import androidx.fragment.app.Fragment;

import app.client.core.call.CallController2;
import app.client.core.manager.CallDialer;

import com.broadcloudpbx.connect.R;

/**
 * The dial pad: digits typed or tapped are dialled through CallDialer; the "type" argument is
 * the call type (1 voice, 2 video). A "NUMBER_TO_DIAL" argument fills the pad, and is dialled at
 * once when "AUTO_DIAL" is set.
 */
public class DialpadFragment extends Fragment {
    public static final String TAG = DialpadFragment.class.getSimpleName();

    /**
     * The keys are added in this order, so the grid fills in reading order: 1 2 3, 4 5 6, 7 8 9, *
     * 0 #.
     */
    private static final String KEYS = "123456789*0#";
    private EditText digits;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialpad, container, false);
        digits = view.findViewById(R.id.dialpad_digits);
        GridLayout keys = view.findViewById(R.id.dialpad_keys);
        for (char key : KEYS.toCharArray()) {
            Button button = new Button(inflater.getContext());
            button.setText(String.valueOf(key));
            // Each listener captures its own key, so the "*" button appends "*" to whatever is
            // already typed.
            button.setOnClickListener(v -> digits.append(String.valueOf(key)));
            keys.addView(button);
        }
        view.findViewById(R.id.dialpad_call).setOnClickListener(v -> dial());
        Bundle args = getArguments();
        // A null or missing number leaves the pad empty and never auto-dials.
        if (args != null && args.getString("NUMBER_TO_DIAL") != null) {
            digits.setText(args.getString("NUMBER_TO_DIAL"));
            if (args.getBoolean("AUTO_DIAL", false)) {
                // This runs during onCreateView, so an auto-dialled number has already been sent
                // and cleared by the time the view shows.
                dial();
            }
        }
        return view;
    }

    private void dial() {
        String number = digits.getText().toString().trim();
        // Empty or blank input, for example "  ", does nothing and leaves the field as it is.
        if (!number.isEmpty()) {
            CallController2 calls = CallController2.getInstance();
            // A transfer or conference needs an active call. With sip type 2 and no call, the
            // number falls through to a new call.
            if (getSipType() == 2 && calls.hasActiveCall()) {
                calls.transfer(number);
            } else if (getSipType() == 3 && calls.hasActiveCall()) {
                calls.conference(number);
            } else {
                CallDialer.getInstance().dial(requireActivity(), number, getCallType());
            }
            // The field is cleared after any of the three routes, so the next digits start fresh.
            digits.setText("");
        }
    }

    /**
     * What the dialled number is for: 1 a new call, 2 the active call's transfer, 3 joining it
     * into the active call (the "sip_type" argument).
     */
    protected int getSipType() {
        return getArguments() != null ? getArguments().getInt("sip_type", 1) : 1;
    }

    protected int getCallType() {
        // Only 2 gives video. Any other stored value, for example 5, falls back to voice (1).
        return getArguments() != null && getArguments().getInt("type", 1) == 2 ? 2 : 1;
    }

    public int getDigitCount() {
        // Returns 0 before the view exists.
        return digits != null ? digits.length() : 0;
    }

    public void refreshDialpad() {
        if (digits != null) {
            digits.setText("");
        }
    }
}
