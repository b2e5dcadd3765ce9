package com.belrito.android.umslibrary.model;

import common.core.lib.config.UcConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's messaging library (umslibrary): the account's configuration as the
 * config server sends it.
 */
public class ConfigDetailsBean {

    private DeploymentModel deploymentModel;
    private LinkBean linkBean;
    private Integer passwordExpiryWarnBeforeDays;
    private Integer tokenExpiryWarnBeforeDays;
    private boolean onlyVoIPCallingModeSupported;
    private boolean callVoipEnabled;
    private boolean previewUrlSchemeNumberToDialInDialPad;
    private boolean callPullEnabled;
    private boolean phoneNumberEnabled;
    private boolean dialpadDisplayEnabled;
    private boolean guestClientEnabled;
    private String sipUsername;
    private String minimumAppVersion;
    private Map<String, Object> appSettings = new HashMap<>();
    private Map<String, String> bridgeNumbers = new HashMap<>();
    private UcConfiguration ucConfiguration;

    public DeploymentModel getDeploymentModel() {
        return deploymentModel;
    }

    public LinkBean getLinkBean() {
        return linkBean;
    }

    public int getPasswordExpiryWarnBeforeDays(int defValue) {
        return passwordExpiryWarnBeforeDays != null ? passwordExpiryWarnBeforeDays : defValue;
    }

    public int getTokenExpiryWarnBeforeDays(int defValue) {
        return tokenExpiryWarnBeforeDays != null ? tokenExpiryWarnBeforeDays : defValue;
    }

    public boolean isOnlyVoIPCallingModeSupported() {
        return onlyVoIPCallingModeSupported;
    }

    public boolean isCallVoipEnabled() {
        return callVoipEnabled;
    }

    public boolean getPreviewUrlSchemeNumberToDialInDialPad() {
        return previewUrlSchemeNumberToDialInDialPad;
    }

    public boolean isCallPullEnabled() {
        return callPullEnabled;
    }

    public boolean isPhoneNumberEnabled() {
        return phoneNumberEnabled;
    }

    public boolean isDialpadDisplayEnabled() {
        return dialpadDisplayEnabled;
    }

    public boolean isGuestClientEnabled() {
        return guestClientEnabled;
    }

    /**
     * The app's own settings that the account decides (e.g. ums_disabled, HUB_ENABLED,
     * slide_menu_filtered), by the setting's key.
     */
    public Map<String, Object> getAppSettings() {
        return appSettings;
    }

    /**
     * The oldest app version the server still serves; null when any will do.
     */
    public String getMinimumAppVersion() {
        return minimumAppVersion;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    /**
     * The dial-in numbers of the account's bridges, by bridge id.
     */
    public Map<String, String> getBridgeNumbers() {
        return bridgeNumbers;
    }

    public UcConfiguration getUcConfiguration() {
        return ucConfiguration;
    }
}
