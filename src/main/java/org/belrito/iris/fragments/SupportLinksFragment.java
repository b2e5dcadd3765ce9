/*
 * Lists the enabled links from the account configuration, labelled by name or else by URL, and
 * routes a tap by the link's target. With no configuration or no link set, the list is empty.
 */
package org.belrito.iris.fragments;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.broadcloudpbx.connect.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's support links; a tap opens the page in the app.
 */
public class SupportLinksFragment extends ListScreenFragment<LinkBean.Link> {
    public static final String TAG = SupportLinksFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.support_links);
    }

    @Override
    protected List<LinkBean.Link> loadItems() {
        List<LinkBean.Link> links = new ArrayList<>();
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        if (config != null && config.getLinkBean() != null) {
            for (LinkBean.Link link : config.getLinkBean().getLinks()) {
                // Disabled links are left out of the list entirely.
                if (link.isEnabled()) {
                    links.add(link);
                }
            }
        }
        return links;
    }

    @Override
    protected String describe(LinkBean.Link link) {
        // An unnamed link shows its URL.
        return link.getName() != null ? link.getName() : link.getUrl();
    }

    /**
     * As the drawer's own link items: "main" and "csw" links open in the app, the others outside
     * it, each filled in with the user's details.
     */
    @Override
    protected void onItemClicked(LinkBean.Link link) {
        HomeScreenActivity home = (HomeScreenActivity) requireActivity();
        // The target is compared ignoring case, so "MAIN" or "Csw" also open in the web link
        // screen. A null target takes the other branch.
        if ("main".equalsIgnoreCase(link.getTarget()) || "csw".equalsIgnoreCase(link.getTarget())) {
            home.launchWebLinkScreen(link);
        } else {
            home.fetchContactDetails(link, true, true);
        }
    }
}
