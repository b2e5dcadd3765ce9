/*
 * Builds each dialog's view in onCreateView: it inflates the dialog_frame layout, keeps its
 * header, content and fab views in fields, makes the header the dialog's toolbar, and then adds
 * the subclass's createContentView result to the content area. The setters for title, navigation
 * icon, fab, content and background all act on those fields, so they work only after onCreateView
 * has run.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.util.BrandingHelper;

/**
 * Base of the app's dialog screens: a frame with a header toolbar, a content area that holds
 * createContentView's view, and a floating action button.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected View headerView;
    private View frameView;
    private ViewGroup contentView;
    private View fabView;
    private Toolbar toolbar;

    public abstract View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        frameView = inflater.inflate(R.layout.dialog_frame, container, false);
        headerView = frameView.findViewById(R.id.header_toolbar);
        contentView = frameView.findViewById(R.id.dialog_content);
        fabView = frameView.findViewById(R.id.fab);
        // The toolbar is set before createContentView, so a subclass can already set a title or
        // icon while it builds its content.
        setupToolbar((Toolbar) headerView);
        View content = createContentView(inflater, contentView, savedInstanceState);
        // A subclass may return null to leave the content area empty.
        if (content != null) {
            contentView.addView(content);
        }
        return frameView;
    }

    /**
     * Makes the given toolbar the one the title and navigation icon go to; its navigation icon
     * closes the dialog.
     */
    public void setupToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        if (toolbar != null) {
            // The default navigation action dismisses the dialog; setupToolbarIcon replaces it
            // when used on the same toolbar.
            toolbar.setNavigationOnClickListener(v -> dismiss());
        }
    }

    public Context getHostContext() {
        // Falls back to getContext when no activity is attached, and that can also be null.
        return getActivity() != null ? getActivity() : getContext();
    }

    public void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    public void setNavigationIcon(int drawableRes) {
        if (toolbar != null) {
            toolbar.setNavigationIcon(drawableRes);
        }
    }

    public void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void setFabVisibility(int visibility) {
        // No null check, so calling this before onCreateView throws a NullPointerException; the
        // same holds for setContentVisibility and setBackgroundColorResource.
        fabView.setVisibility(visibility);
    }

    public void setContentVisibility(int visibility) {
        contentView.setVisibility(visibility);
    }

    public void setBackgroundColorResource(int colorRes) {
        // The color is resolved through BrandingHelper with the host context rather than read
        // straight from resources.
        frameView.setBackgroundColor(BrandingHelper.getBrandedColor(getHostContext(), colorRes));
    }

    public void inflateToolbarMenu(Toolbar toolbar, int menuRes, Toolbar.OnMenuItemClickListener listener) {
        // Inflates onto whatever menu the toolbar already has, so calling this twice on one
        // toolbar adds the items twice.
        toolbar.inflateMenu(menuRes);
        toolbar.setOnMenuItemClickListener(listener);
    }

    public void setupToolbarIcon(Toolbar toolbar, int drawableRes, View.OnClickListener listener) {
        // Replaces the dismiss listener that setupToolbar set when used on that same toolbar.
        toolbar.setNavigationIcon(drawableRes);
        toolbar.setNavigationOnClickListener(listener);
    }

    /**
     * Told when the device goes on or off line; subclasses that depend on the network override it.
     */
    public void onConnectionChanged(boolean isOnline) {
    }
}
