/*
 * Lists the display names of a room's participants in a dialog titled by the arguments. Anyone
 * interested can be told when the dialog is dismissed.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.client.core.manager.RoomStatusManager;
import app.client.core.net.UcApi;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Who is in a room ("roomId" argument), under the "toolbartitle" argument.
 */
public class ParticipantsFragment extends DialogFragment {
    public static final String TAG = ParticipantsFragment.class.getSimpleName();

    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // Throws when the fragment was created without arguments.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.list_title)).setText(args.getString("toolbartitle"));
        List<String> rows = new ArrayList<>();
        // The names are read once, at creation, so later changes to the room are not shown until
        // the dialog is opened again.
        UcApi.Room room = RoomStatusManager.getInstance().findRoom(args.getString("roomId"));
        // An unknown room id, or a room without a participant list, gives an empty list rather
        // than an error.
        if (room != null && room.participants != null) {
            for (String jid : room.participants) {
                rows.add(AppUtils.getContactDisplayName(jid));
            }
        }
        ((ListView) view.findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told only after the dialog's own dismissal handling has run. Without a
        // listener set, nothing else happens.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
