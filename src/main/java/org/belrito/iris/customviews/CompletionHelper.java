/*
 * Drives an AutoCompleteTextView's suggestions from searches run outside the view's own filtering.
 * A caller invokes search, which reads the local contact store and the directory service on an IO
 * thread. On the main thread it then replaces the shared contacts list, refreshes the adapter and
 * opens the drop-down. The adapter only shows that list. init must run first, so the view uses
 * that adapter and a tapped row becomes a token and reaches the selection listener. release
 * cancels searches still in flight.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.client.core.listener.ChatWindowListener;
import app.client.core.manager.CallSessionManager;
import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import common.core.lib.logging.Logger;
import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Suggests contacts for a text field from the device's contacts and the company directory; a
 * picked suggestion becomes a token when the field holds tokens.
 */
public class CompletionHelper<T extends AutoCompleteTextView> {

    private final Context context;
    private final T view;
    private final int threshold;
    /**
     * Holds every running search so release can cancel them together.
     */
    private final CompositeDisposable searches = new CompositeDisposable();
    private final SuggestionAdapter adapter = new SuggestionAdapter();
    private ChatWindowListener contactSelectedListener;
    private ChatWindowListener searchListener;
    private ChatWindowListener cancelListener;
    private TokenCompleteTextView.TokenListener tokenListener;
    /**
     * Each finished search replaces this list whole; the adapter and item clicks read whichever
     * list was set last.
     */
    private List<ContactInfo> contacts = new ArrayList<>();

    public CompletionHelper(Context context, T view, int threshold) {
        this.context = context;
        this.view = view;
        this.threshold = threshold;
    }

    public void setContactSelectedListener(ChatWindowListener listener) {
        contactSelectedListener = listener;
    }

    public void setSearchListener(ChatWindowListener listener) {
        searchListener = listener;
    }

    public void setCancelListener(ChatWindowListener listener) {
        cancelListener = listener;
    }

    public void setTokenListener(TokenCompleteTextView.TokenListener listener) {
        tokenListener = listener;
    }

    @SuppressWarnings("unchecked")
    public void init(Fragment fragment, View root) {
        view.setThreshold(threshold);
        view.setAdapter(adapter);
        // The click position indexes the current contacts list, the same list the adapter drew the
        // rows from. For a TokenCompleteTextView the contact is added as a token before the
        // listener hears of it.
        view.setOnItemClickListener((parent, item, position, id) -> {
            ContactInfo contact = contacts.get(position);
            if (view instanceof TokenCompleteTextView) {
                ((TokenCompleteTextView<ContactInfo>) view).addObject(contact);
            }
            if (contactSelectedListener != null) {
                contactSelectedListener.onContactSelected(contact);
            }
        });
    }

    public List<ContactInfo> getContacts() {
        return contacts;
    }

    /**
     * Expects the query already lower-cased, as search makes it; a null value never matches.
     */
    private static boolean matches(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Contacts whose name, address or number contains the text: the device's first, then the
     * directory's, at most limit of them.
     */
    public void search(String query, int limit) {
        // The query is trimmed and lower-cased once, so "  Ann " looks for "ann" in every name and
        // address.
        String text = query.trim().toLowerCase(Locale.ROOT);
        searches.add(Single.fromCallable(() -> {
            List<ContactInfo> found = new ArrayList<>();
            for (Contact contact : ((IrisApp) AppUtils.getAppContext()).getDatabaseHelper().getContacts()) {
                // Names and chat addresses match on any part, ignoring case. A number matches only
                // when it equals the whole query, since contains here is a list lookup.
                if (matches(AppUtils.getDisplayName(contact), text) || matches(contact.getJid(), text) || contact.getNumbers().contains(text)) {
                    found.add(CallSessionManager.getInstance().toContactInfo(contact));
                }
            }
            // A blocking call, which is allowed because this callable runs on the IO scheduler. A
            // null body adds nothing, so the local matches still come through.
            List<ContactInfo> directory = UcApi.get().searchDirectory(SessionManager.getInstance().getToken(), text).execute().body();
            if (directory != null) {
                found.addAll(directory);
            }
            // Local matches stay first, so the limit cuts directory results first. For example, 3
            // local and 5 directory hits with a limit of 4 give the 3 local ones and the first
            // directory one; a limit of 0 gives an empty list.
            return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(found -> {
            // Runs on the main thread. When searches overlap, whichever finishes last sets the
            // list, whatever order they began in.
            contacts = found;
            adapter.notifyDataSetChanged();
            // The drop-down opens only when there is something to show and the field still has
            // focus.
            if (!found.isEmpty() && view.hasFocus()) {
                view.showDropDown();
            }
            if (searchListener != null) {
                // The listener gets a copy, so changes it makes do not reach the list the adapter
                // shows.
                searchListener.onSearchResults(new ArrayList<>(found));
                searchListener.onLoadComplete();
            }
        }, error -> {
            // A failed search leaves the previous results in place.
            Logger.error("CompletionHelper", "Search failed", error);
            if (cancelListener != null) {
                cancelListener.onSearchCancelled();
            }
            if (searchListener != null) {
                searchListener.hideLoading();
            }
        }));
    }

    /**
     * Disposes the searches still running so their results never reach the view. Using clear
     * rather than dispose leaves the container usable for later searches.
     */
    public void release() {
        searches.clear();
    }

    /**
     * Shows the last results as they are: they were already searched for.
     */
    private class SuggestionAdapter extends BaseAdapter implements Filterable {

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one. Rows use the platform's one-line drop-down
            // layout and show the name or, without one, the contact's address.
            TextView row = convertView != null ? (TextView) convertView
                    : (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            ContactInfo contact = contacts.get(position);
            row.setText(contact.getName() != null ? contact.getName() : AppUtils.getContactAddress(contact));
            return row;
        }

        @Override
        public Filter getFilter() {
            // The filter hands back the list unchanged, since search has already chosen the rows;
            // typing only re-publishes it.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    results.count = contacts.size();
                    results.values = contacts;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // Returning an empty string means picking a row puts no text of its own into
                    // the field; for a token field, addObject writes the token's text instead.
                    return "";
                }
            };
        }
    }
}
