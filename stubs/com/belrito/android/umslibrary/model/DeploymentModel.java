package com.belrito.android.umslibrary.model;

/**
 * Stand-in for the maker's messaging library (umslibrary): how the account is deployed, with the
 * landing page the home screen opens on.
 */
public class DeploymentModel {

    /**
     * The stored landing_page setting is an index into values(): the order is fixed.
     */
    public enum TargetType {
        MESSAGING, WEB_VIEW, RECENT_CALLS, DIAL_PAD
    }

    private TargetType landingPage;
    private LinkBean.Link landingPageLink;

    public TargetType getLandingPage() {
        return landingPage;
    }

    public LinkBean.Link getLandingPageLink() {
        return landingPageLink;
    }
}
