/*
 * Provides the shared frame for list screens. onCreateView inflates the layout, wires the adapter
 * and the tap handler, and starts reload(). reload() runs the subclass's loadItems() on an I/O
 * thread, then hands the result to show() on the main thread. show() fills both the typed items
 * and the text rows in the same order, so a tapped position maps back to its item. Only one load
 * runs at a time.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.broadcloudpbx.connect.R;

import common.core.lib.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * A screen that lists rows under a title: the rows are loaded off the main thread by the screen
 * and a tap on one is handed back to it.
 */
public abstract class ListScreenFragment<T> extends Fragment {

    private TextView titleView;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    /**
     * Holds the entries in the same order as the adapter's rows. Index i here is the row at
     * position i in the list.
     */
    private final List<T> items = new ArrayList<>();
    /**
     * The load in progress, if any. It is disposed when a newer load starts and when the view is
     * destroyed.
     */
    private Disposable loading;

    /** The title of the list. */
    protected abstract String getTitle();

    /** The list's entries; runs off the main thread. */
    protected abstract List<T> loadItems() throws Exception;

    /** How an entry reads in the list. */
    protected abstract String describe(T item);

    /** A tap on an entry. */
    protected void onItemClicked(T item) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        titleView = view.findViewById(R.id.list_title);
        listView = view.findViewById(R.id.list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        // The tap is looked up by position in items, which depends on show() keeping items and
        // rows aligned.
        listView.setOnItemClickListener((parent, row, position, id) -> onItemClicked(items.get(position)));
        // The title is set once here and set again in show(), because a subclass's title can
        // change after loading.
        titleView.setText(getTitle());
        reload();
        return view;
    }

    public List<T> getItems() {
        return items;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Loads the entries again and shows them.
     */
    public void reload() {
        // Before onCreateView there is no adapter, so a call made that early does nothing.
        // onCreateView then loads on its own.
        if (adapter == null) {
            return;
        }
        if (loading != null) {
            loading.dispose();
        }
        // a load cancelled by a newer one is dropped quietly
        loading = Single.<List<T>>create(emitter -> {
            try {
                emitter.onSuccess(loadItems());
            } catch (Exception e) {
                // tryOnError, unlike onError, does not raise an undeliverable error when the load
                // was disposed first.
                emitter.tryOnError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, error -> Logger.error(getClass().getSimpleName(), "List not loaded", error));
    }

    /**
     * Shows the entries.
     */
    protected void show(List<T> loaded) {
        if (adapter == null) {
            return;
        }
        // The entries are replaced rather than merged, so a reload that returns an empty list
        // empties the screen.
        items.clear();
        items.addAll(loaded);
        List<String> rows = new ArrayList<>();
        for (T item : loaded) {
            rows.add(describe(item));
        }
        adapter.clear();
        adapter.addAll(rows);
        titleView.setText(getTitle());
    }

    @Override
    public void onDestroyView() {
        if (loading != null) {
            // Disposing here stops a late result from running show() against a view that is gone.
            loading.dispose();
        }
        super.onDestroyView();
    }
}
