/*
 * Gives chat screens shared helpers: a context that is never null, a UI-thread runner that does
 * nothing when detached, and a lookup of the toolbar they write into. On resume, a screen hosted
 * in a BaseDialogFragment hands that dialog's toolbar to setupToolbarMenu with onToolbarMenuItem
 * as the click handler; any other screen goes to setupNavigation. Subclasses fill in the hooks,
 * which are empty here, and list their toolbar actions in getMenuIds for onPrepareOptionsMenu to
 * show.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.util.AppUtils;

/**
 * Base of the chat screens: they write into the toolbar of the chat pager that holds them, or of
 * the activity, and set it up through their hooks when shown.
 */
public abstract class BaseChatFragment extends Fragment {

    /**
     * Falls back to the application context once detached, so callers always get a context, but
     * not an activity one, after onDetach.
     */
    public Context getSafeContext() {
        return getContext() != null ? getContext() : AppUtils.getAppContext();
    }

    /**
     * Casts without checking: it returns null when detached, and the host must be a BaseActivity
     * or the cast throws.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Drops the runnable silently when no activity is attached, and callers cannot tell that it
     * never ran.
     */
    public void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    public Toolbar getToolbar() {
        // A screen inside ChatPagerFragment writes into the pager's own toolbar rather than the
        // activity's.
        if (getParentFragment() instanceof ChatPagerFragment) {
            return ((ChatPagerFragment) getParentFragment()).getToolbar();
        }
        // Otherwise the activity's content_tool_bar is used, or null when the fragment is detached
        // or the view is absent.
        return getActivity() != null ? getActivity().findViewById(R.id.content_tool_bar) : null;
    }

    /**
     * Writes the title and subtitle into the toolbar; a click on either goes to its listener.
     */
    public void setToolbarTitle(String title, String subtitle, Drawable icon, View.OnClickListener titleListener,
                                View.OnClickListener subtitleListener) {
        Toolbar toolbar = getToolbar();
        // With no toolbar nothing is written, so the call is a no-op while detached.
        if (toolbar == null) {
            return;
        }
        TextView titleView = toolbar.findViewById(R.id.toolbar_title);
        TextView subtitleView = toolbar.findViewById(R.id.toolbar_subtitle);
        titleView.setText(title);
        titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        titleView.setOnClickListener(titleListener);
        // A null subtitle hides the subtitle view entirely instead of leaving an empty line.
        subtitleView.setVisibility(subtitle != null ? View.VISIBLE : View.GONE);
        subtitleView.setText(subtitle);
        subtitleView.setOnClickListener(subtitleListener);
    }

    /**
     * Inside a dialog the screen fills the dialog's toolbar; elsewhere it sets the activity's
     * navigation.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The dialog branch needs both a dialog parent and a toolbar. A dialog parent without a
        // toolbar falls to the else branch and counts as nested (true).
        if (getParentFragment() instanceof BaseDialogFragment && getToolbar() != null) {
            setupToolbarMenu(getToolbar(), (BaseDialogFragment) getParentFragment(), this::onToolbarMenuItem);
        } else {
            // a screen of its own shows its back button; a conversation in the chat pager keeps the drawer
            setupNavigation(getParentFragment() != null, 0, null);
        }
    }

    /**
     * Empty hook; onResume passes true when the screen has a parent fragment and false when it
     * stands alone.
     */
    protected void setupNavigation(boolean userHasNavigationDrawer, int iconId, View.OnClickListener listener) {
    }

    /**
     * Empty hook; it gets the dialog's toolbar, the dialog, and onToolbarMenuItem as the listener.
     */
    protected void setupToolbarMenu(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
    }

    /**
     * The screen's toolbar actions (getMenuIds) show.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only shows items and never hides them: items not listed keep whatever visibility they
        // had, and ids missing from the menu are skipped.
        for (int id : getMenuIds()) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(true);
            }
        }
    }

    /**
     * The toolbar actions this screen offers.
     */
    public int[] getMenuIds() {
        return new int[]{};
    }

    /**
     * Returning false tells the toolbar the click was not handled; subclasses return true for
     * their own items.
     */
    protected boolean onToolbarMenuItem(MenuItem item) {
        return false;
    }

    /**
     * Does nothing here; screens that depend on connectivity override it.
     */
    public void onOnlineStatusChanged(boolean online) {
    }
}
