/*
 * Shows the current call of CallController2 in a dialog and sends the user's taps back to it.
 * onCreateView looks up the views, wires the buttons and draws once; refresh redraws from the
 * controller's call and closes the dialog once there is no call. Transfer, conference and
 * participants close the dialog and hand off to the host activity, which must implement
 * ActivityHelper.
 */
package app.client.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.client.core.call.CallController2;

import com.belrito.android.common.activity.ActivityHelper;
import com.belrito.android.common.calls.Call;
import com.broadcloudpbx.connect.R;

/**
 * The call screen: the number and state of the current call, with hold/resume, transfer,
 * conference, its participants and hang up.
 */
public class CallDialogFragment extends DialogFragment {
    public static final String TAG = "calldialogfragment";

    private TextView numberView;
    private TextView stateView;
    private Button holdButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_call, container, false);
        numberView = view.findViewById(R.id.call_number);
        stateView = view.findViewById(R.id.call_state);
        holdButton = view.findViewById(R.id.call_hold);
        // The choice follows the controller's isHeld at tap time, not the button's label, so a
        // stale label still sends the action that matches the call.
        holdButton.setOnClickListener(v -> {
            if (CallController2.getInstance().isHeld()) {
                CallController2.getInstance().resume();
            } else {
                CallController2.getInstance().hold();
            }
        });
        view.findViewById(R.id.call_hang_up).setOnClickListener(v -> CallController2.getInstance().hangUp());
        // transfer and conference dial the other number through the host's dial pad
        view.findViewById(R.id.call_transfer).setOnClickListener(v -> {
            // Dismissing with state loss allowed avoids an exception when the host has already
            // saved its state; the dialog closes before the dial pad opens.
            dismissAllowingStateLoss();
            ((ActivityHelper) requireActivity()).requestSipTransfer();
        });
        view.findViewById(R.id.call_conference).setOnClickListener(v -> {
            dismissAllowingStateLoss();
            ((ActivityHelper) requireActivity()).requestSipConference();
        });
        view.findViewById(R.id.call_participants).setOnClickListener(v -> {
            dismissAllowingStateLoss();
            ((ActivityHelper) requireActivity()).showRoomParticipants(CallController2.getInstance().getCall());
        });
        // Draws the call before the view is returned, so a call that has already ended closes the
        // dialog at once.
        refresh();
        return view;
    }

    /**
     * Shows the current call; once it has ended the screen closes.
     */
    public void refresh() {
        // refresh can be called before onCreateView has run; with no views yet there is nothing to
        // draw.
        if (numberView == null) {
            return;
        }
        Call call = CallController2.getInstance().getCall();
        if (call == null) {
            dismissAllowingStateLoss();
            return;
        }
        numberView.setText(call.getNumber());
        stateView.setText(call.getState());
        // The label offers resume only when the state equals Call.HELD, and hold for every other
        // state.
        holdButton.setText(Call.HELD.equals(call.getState()) ? R.string.resume : R.string.hold);
    }
}
