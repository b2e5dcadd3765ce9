/*
 * Shows and hides a panel by switching its visibility at once, with no animation. The listener
 * hears of each open and close call, and isOpened reads the visibility back.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A panel that slides over the screen from the edge it sticks to; open shows it, close hides it.
 */
public class SlidingLayer extends FrameLayout {

    public interface SlidingLayerListener {
        void onOpen();

        void onClose();
    }

    private int stickTo;
    private SlidingLayerListener listener;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The edge to stick to; the code passes negative edge constants for the bottom.
     */
    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    public void setSlidingLayerListener(SlidingLayerListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        // INVISIBLE counts as closed, as GONE does.
        return getVisibility() == View.VISIBLE;
    }

    public void open(boolean smooth) {
        setVisibility(View.VISIBLE);
        // The listener is called on every call, even when the panel was already open; close
        // behaves the same way.
        if (listener != null) {
            listener.onOpen();
        }
    }

    public void close(boolean smooth) {
        setVisibility(View.GONE);
        if (listener != null) {
            listener.onClose();
        }
    }
}
