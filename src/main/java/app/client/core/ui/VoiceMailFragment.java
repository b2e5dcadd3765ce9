/*
 * Loads the voicemail box through CallController2 on an IO thread and lists one row per message on
 * the main thread. refreshView runs when the view is created and can be called again later; each
 * load replaces the whole list and the title.
 */
package app.client.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.client.core.call.CallController2;
import app.client.core.net.UcApi;

import com.broadcloudpbx.connect.R;

import common.core.lib.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * The voicemail box: who left each message, new ones marked, with the count in the title.
 */
public class VoiceMailFragment extends Fragment {
    public static final String TAG = VoiceMailFragment.class.getSimpleName();

    private TextView titleView;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        titleView = view.findViewById(R.id.list_title);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
        refreshView();
        return view;
    }

    public void refreshView() {
        // Before onCreateView there is no adapter or title to fill, so the call does nothing.
        if (adapter == null) {
            return;
        }
        // loadVoicemail runs off the main thread and its result is handled on the main thread,
        // where the adapter and title may be touched.
        Single.fromCallable(() -> CallController2.getInstance().loadVoicemail())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(box -> {
                    List<String> rows = new ArrayList<>();
                    // A box with no message list gives no rows and a count of 0.
                    if (box.messages != null) {
                        for (UcApi.Voicemail voicemail : box.messages) {
                            // New messages use the voicemail_new text around the sender; the
                            // others show the sender alone.
                            rows.add(voicemail.isNew ? getString(R.string.voicemail_new, voicemail.from) : voicemail.from);
                        }
                    }
                    adapter.clear();
                    adapter.addAll(rows);
                    // The count is of all rows, not only new ones: 3 messages with 1 new give a
                    // title with 3.
                    titleView.setText(getString(R.string.voicemail_title, rows.size()));
                }, error -> Logger.error(TAG, "Voicemail not loaded", error));
    }
}
