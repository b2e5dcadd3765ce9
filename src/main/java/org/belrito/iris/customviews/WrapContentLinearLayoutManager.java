/*
 * Wraps the inherited layout pass so that an IndexOutOfBoundsException raised during it is logged
 * rather than thrown to the caller.
 */
package org.belrito.iris.customviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.core.lib.logging.Logger;

/**
 * A vertical LinearLayoutManager for lists whose adapter may change while a layout is running:
 * RecyclerView's inconsistency error is logged instead of crashing.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger.error("WrapContentLinearLayoutManager", "Inconsistent list", e);
        }
    }
}
