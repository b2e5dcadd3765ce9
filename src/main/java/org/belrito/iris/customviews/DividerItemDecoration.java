/*
 * Reserves a strip of fixed height under every row through getItemOffsets, and onDraw paints the
 * divider into those strips. The height is fixed once in the constructor.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider below each row of a list, from a drawable or from a colour and a height.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int height;

    public DividerItemDecoration(Context context, int drawableRes) {
        divider = ContextCompat.getDrawable(context, drawableRes);
        // Falls back to one pixel when the drawable reports no height of its own, as a plain
        // colour drawable does.
        height = divider.getIntrinsicHeight() > 0 ? divider.getIntrinsicHeight() : 1;
    }

    public DividerItemDecoration(Context context, int colorRes, int dimenRes) {
        divider = new ColorDrawable(ContextCompat.getColor(context, colorRes));
        height = context.getResources().getDimensionPixelSize(dimenRes);
    }

    public DividerItemDecoration(Context context, int drawableRes, RecyclerView.Adapter<?> adapter) {
        this(context, drawableRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row, the last one included, gets a strip of this height below it.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The divider spans the list's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Stops one short of the child count, so the last visible child gets no divider drawn over
        // its strip.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            divider.setBounds(left, top, right, top + height);
            divider.draw(canvas);
        }
    }
}
