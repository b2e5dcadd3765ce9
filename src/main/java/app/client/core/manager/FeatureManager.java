/*
 * Answers from the configuration AppConfigManager holds: true only when that configuration and its
 * link settings exist and the link settings say enabled.
 */
package app.client.core.manager;

import android.content.Context;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

/**
 * Whether the account's configured web links may be opened.
 */
public class FeatureManager {

    private static FeatureManager instance;

    public static synchronized FeatureManager getInstance() {
        if (instance == null) {
            instance = new FeatureManager();
        }
        return instance;
    }

    public boolean isFeatureEnabled(Context context) {
        ConfigDetailsBean config = AppConfigManager.getInstance().getConfigDetails();
        return config != null && config.getLinkBean() != null && config.getLinkBean().isEnabled();
    }
}
