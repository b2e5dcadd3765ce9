/*
 * Shows each number choice in an item_select_number row with its label and number. A tap reports
 * the item bound to that row through OnNumberSelectedListener. The list is kept by reference
 * unless it was null.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.datamodel.SelectNumberListItem;

import java.util.ArrayList;

/**
 * Rows of the select-number dialog; a tap hands the row's item to the listener.
 */
public class SelectNumberAdapter extends RecyclerView.Adapter<SelectNumberAdapter.ViewHolder> {

    public interface OnNumberSelectedListener {
        void onNumberSelected(SelectNumberListItem item);
    }

    private final Context context;
    private final ArrayList<SelectNumberListItem> items;
    private final OnNumberSelectedListener listener;

    public SelectNumberAdapter(Context context, ArrayList<SelectNumberListItem> items, OnNumberSelectedListener listener) {
        this.context = context;
        // A null list becomes empty, so the dialog shows no rows instead of failing in
        // getItemCount.
        this.items = items != null ? items : new ArrayList<>();
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_select_number, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SelectNumberListItem item = items.get(position);
        holder.label.setText(item.getLabel());
        holder.number.setText(item.getNumber());
        // The listener receives the item captured here. It is called directly, so it must not be
        // null.
        holder.itemView.setOnClickListener(v -> listener.onNumberSelected(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView number;

        ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.label);
            number = itemView.findViewById(R.id.number);
        }
    }
}
