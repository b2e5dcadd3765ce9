/*
 * A plain vertical LinearLayoutManager built from a context; it adds nothing to the behaviour it
 * inherits.
 */
package org.belrito.iris.customviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The drawer's list: a vertical list, its rows laid out from their own size.
 */
public class SquaredLinearLayoutManager extends LinearLayoutManager {

    public SquaredLinearLayoutManager(Context context) {
        super(context);
    }
}
