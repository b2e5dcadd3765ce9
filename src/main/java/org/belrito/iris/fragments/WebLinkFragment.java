/*
 * A web view dialog for one link. setLink makes the link its landing page, and isOwnLink reports
 * true so the home screen loads it as a page of its own. Closing the dialog calls the listener
 * given to setOnCloseListener.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.net.Uri;

import com.belrito.android.umslibrary.model.LinkBean;

/**
 * One of the account's web links, open in the app until it is closed.
 */
public class WebLinkFragment extends WebViewFragment {
    public static final String TAG = WebLinkFragment.class.getSimpleName();

    public interface OnCloseListener {
        void onClose();
    }

    private OnCloseListener onCloseListener;

    public void setLink(LinkBean.Link link) {
        setLandingPage(link);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    @Override
    protected boolean isOwnLink() {
        return true;
    }

    public void loadDecodedUrl(String url) {
        // The URL is percent-decoded first, so "a%20b" loads as "a b".
        loadUrl(Uri.decode(url));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener runs after the base dismiss. With no listener set, closing just closes the
        // dialog.
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }
}
