package org.belrito.iris.fragments;

import common.core.lib.logging.Logger;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.broadcloudpbx.connect.R;

import app.client.core.analytics.Analytics;

import java.io.InputStream;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.ContextWebViewClient;

public class AboutFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = AboutFragment.class.getSimpleName();
    private WebView aboutWebView;
    private final String infoUrl = "file:///android_res/raw/info.html";
    private final String versionUrl = "file:///android_asset/Version.html";
    private final String licenseUrl = "file:///android_res/raw/license.html";
    private final String legalUrl = "file:///android_res/raw/legal.html";
    private TextView versionNameView;
    private TextView buildNumberView;
    private TextView packageNameView;
    private TextView copyrightView;
    /**
     * Stays empty if the package lookup in initViews fails, so the version view then shows empty
     * text.
     */
    private String versionText = "";
    private String buildText = "";
    private View copyrightFooter;

    /**
     * -1 means no tab has been opened yet, and restoreSelectedTab then opens the info tab through
     * its default branch. After that it holds the view id of the last tab that onClick opened.
     */
    private int selectedTabId = -1;
    private Button tutorialButton;
    private WebView legalWebView;
    private View fragmentView;
    private TextView sendEmailView;
    private TextView privacyPolicyView;
    private ScrollView infoView;

    private Button infoButton;
    private Button privacyButton;
    private Button legalButton;

    /**
     * Clears the selected flag first because each tab case in onClick does nothing when its button
     * is already selected; this way the following performClick always reloads that tab's content
     * and visibility.
     */
    private void selectTab(Button tab) {
        tab.setSelected(false);
        tab.performClick();
    }

    /**
     * Reopens the tab stored in selectedTabId, so the same tab comes back while the fragment
     * instance keeps that field across a view rebuild. Any unmatched value, including the initial
     * -1, opens the info tab.
     */
    private void restoreSelectedTab() {
        switch (selectedTabId) {
            case R.id.info:
                selectTab(infoButton);
                break;
            case R.id.privacy:
                selectTab(privacyButton);
                break;
            case R.id.legal:
                selectTab(legalButton);
                break;
            default:
                infoButton.performClick();
                break;
        }
    }

    // Suppresses the text selection action menu
    private ActionMode.Callback actionCallback = new ActionMode.Callback() {

        // Returning false stops the action mode from starting, which is what keeps the selection
        // menu from appearing.
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

        }
    };

    /**
     * Reads the whole raw resource into a String using the String(byte[]) constructor, which uses
     * the platform default charset. onClick passes the result to the legal web view as HTML. It
     * returns null only when the stream is null.
     */
    public String readRawResource(int resourceId) {
        InputStream ins = getContext().getResources().openRawResource(resourceId);
        if (ins != null) {
            byte[] bytes = AppUtils.readBytes(ins);
            return new String(bytes);
        }
        return null;


    }

    public void initViews(View rootView) {
        infoView = rootView.findViewById(R.id.infoView);
        aboutWebView = rootView.findViewById(R.id.aboutWebView);
        aboutWebView.getSettings().setUseWideViewPort(true);
        aboutWebView.getSettings().setLoadWithOverviewMode(true);
        aboutWebView.getSettings().setJavaScriptEnabled(false);
        aboutWebView.getSettings().setBuiltInZoomControls(false);
        aboutWebView.getSettings().setSupportZoom(false);
        aboutWebView.setBackgroundColor(Color.TRANSPARENT);
        aboutWebView.setWebViewClient(new ContextWebViewClient(getContext()));
        aboutWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        infoButton = rootView.findViewById(R.id.info);
        infoButton.setText(getResources().getString(R.string.info));
        infoButton.setOnClickListener(this);
        BrandingHelper.applyButtonBackground(getContext(), infoButton);
        BrandingHelper.applyButtonTextColors(getContext(), infoButton);


        privacyButton = rootView.findViewById(R.id.privacy);
        privacyButton.setText(getResources().getString(R.string.license));
        privacyButton.setOnClickListener(this);
        BrandingHelper.applyButtonBackground(getContext(), privacyButton);
        BrandingHelper.applyButtonTextColors(getContext(), privacyButton);


        legalButton = rootView.findViewById(R.id.legal);
        legalButton.setText(getResources().getString(R.string.legal));
        legalButton.setOnClickListener(this);
        BrandingHelper.applyButtonBackground(getContext(), legalButton);
        BrandingHelper.applyButtonTextColors(getContext(), legalButton);

        // navigation icon drawable resource
        setNavigationIcon(2131230823);
        // about_header is formatted with the app name as its only argument.
        setToolbarTitle(String.format(getResources().getString(R.string.about_header), getResources().getString(R.string.app_name)));
        setFabVisibility(View.GONE);

        copyrightFooter = rootView.findViewById(R.id.copyright_footer);
        try {
            // A failure here is only logged, and versionText and buildText keep their previous
            // values, which are empty on the first run.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionText = String.format(getString(R.string.version_number), pInfo.versionName);
            buildText = String.format(getString(R.string.build_number), pInfo.versionName);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        versionNameView = rootView.findViewById(R.id.version_name);
        buildNumberView = rootView.findViewById(R.id.build_number);

        packageNameView = rootView.findViewById(R.id.packageName);
        copyrightView = rootView.findViewById(R.id.copyright);

        // Drop the last version component when there are three dots
        if (IrisApp.countChar(versionText, '.') == 3) {
            versionText = versionText.substring(0, versionText.lastIndexOf('.'));
        }
        versionNameView.setText(versionText);
        buildNumberView.setText(buildText);

        copyrightView.setText(Html.fromHtml(String.format(getString(R.string.copyright), getString(R.string.app_full_name))));
        packageNameView.setText(getString(R.string.app_id) + " " + getContext().getPackageName());

        // Each text view gets the callback that refuses to start an action mode, so selecting text
        // opens no copy or share menu.
        versionNameView.setCustomSelectionActionModeCallback(actionCallback);
        buildNumberView.setCustomSelectionActionModeCallback(actionCallback);
        copyrightView.setCustomSelectionActionModeCallback(actionCallback);
        packageNameView.setCustomSelectionActionModeCallback(actionCallback);

        // A long-click listener that returns true consumes the press, so the default long-press
        // handling never runs.
        infoView.setLongClickable(true);
        infoView.setOnLongClickListener(v -> true);

        aboutWebView.setLongClickable(true);
        aboutWebView.setOnLongClickListener(v -> true);

        tutorialButton = rootView.findViewById(R.id.tutorial);
        tutorialButton.setText(getResources().getString(R.string.tutorial));
        tutorialButton.setTextColor(BrandingHelper.getBrandedColor(getContext(), R.color.PrimaryButtonReverse));
        // When this flag is set, the tutorial button is hidden and gets no click listener, so
        // onClick never receives R.id.tutorial.
        if (getResources().getBoolean(R.bool.disableWelcomeScreen)) {
            tutorialButton.setVisibility(View.GONE);
        } else {
            tutorialButton.setVisibility(View.VISIBLE);
            BrandingHelper.applyButtonReverseBackground(getHostContext(), tutorialButton);
            tutorialButton.setOnClickListener(this);
        }

        legalWebView = rootView.findViewById(R.id.legalWebView);
        legalWebView.getSettings().setLoadWithOverviewMode(true);
        legalWebView.getSettings().setJavaScriptEnabled(false);
        legalWebView.getSettings().setBuiltInZoomControls(false);
        legalWebView.getSettings().setSupportZoom(false);
        legalWebView.setWebViewClient(new ContextWebViewClient(getContext()));
        // Unlike aboutWebView, the wide viewport stays off here.
        legalWebView.getSettings().setUseWideViewPort(false);
        legalWebView.setBackgroundColor(Color.TRANSPARENT);
        legalWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        sendEmailView = rootView.findViewById(R.id.sendEmail);
        sendEmailView.setText(getResources().getString(R.string.send_by_email));
        sendEmailView.setTextColor(BrandingHelper.getBrandedColor(getContext(), R.color.PrimaryButton));
        sendEmailView.setOnClickListener(this);

        privacyPolicyView = rootView.findViewById(R.id.privacyPolicyTxtview);
        privacyPolicyView.setText(getResources().getString(R.string.privacy_policy));

        // The privacy link is made visible and clickable only when privacy_policy_url is
        // non-empty; otherwise it keeps the visibility set in the layout.
        if (!TextUtils.isEmpty(getString(R.string.privacy_policy_url))) {
            privacyPolicyView.setVisibility(View.VISIBLE);
            privacyPolicyView.setTextColor(BrandingHelper.getBrandedColor(getContext(), R.color.PrimaryButton));
            privacyPolicyView.setOnClickListener(this);
        }

        restoreSelectedTab();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the XML root are not applied here; the
        // view is also stored in fragmentView.
        fragmentView = inflater.inflate(R.layout.fragment_about, null, false);
        return fragmentView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info:
                if (!infoButton.isSelected()) {
                    Logger.info(TAG, "Launching the Info Tab inside the About Screen");
                    selectedTabId = R.id.info;
                    infoView.setVisibility(View.VISIBLE);
                    Analytics.getInstance().trackScreen("About Info");
                    legalWebView.setVisibility(View.GONE);
                    BrandingHelper.loadInfoPage(aboutWebView, getContext());
                    infoButton.setSelected(true);
                    privacyButton.setSelected(false);
                    legalButton.setSelected(false);
                    copyrightFooter.setVisibility(View.VISIBLE);
                    sendEmailView.setVisibility(View.GONE);
                }
                break;
            case R.id.legal:
                if (!legalButton.isSelected()) {
                    Logger.info(TAG, "Launching the License Tab inside the About Screen");
                    selectedTabId = R.id.legal;
                    infoView.setVisibility(View.GONE);
                    legalWebView.setVisibility(View.VISIBLE);
                    Analytics.getInstance().trackScreen("About Legal");
                    // The shared web view may still be scrolled to the other tab's position. The
                    // scroll to the top is posted 100 ms later on the current thread's looper so
                    // it lands after the new load has started.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            legalWebView.scrollTo(0, 0);
                        }
                    }, 100);

                    // The base URL is the raw resource folder, so relative references in the HTML
                    // resolve there; a null encoding and a null history URL use the defaults.
                    legalWebView.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.legal), "text/html", null, null);
                    infoButton.setSelected(false);
                    privacyButton.setSelected(false);
                    legalButton.setSelected(true);
                    copyrightFooter.setVisibility(View.GONE);
                    sendEmailView.setVisibility(View.GONE);
                }
                break;
            case R.id.privacy:
                // initViews labels this button with the license string, and this case loads the
                // license resource and reports the "About License" screen.
                if (!privacyButton.isSelected()) {
                    Logger.info(TAG, "Launching the Privacy Tab inside the About Screen");
                    Analytics.getInstance().trackScreen("About License");
                    selectedTabId = R.id.privacy;
                    infoView.setVisibility(View.GONE);
                    legalWebView.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            legalWebView.scrollTo(0, 0);
                        }
                    }, 100);
                    legalWebView.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.license), "text/html", null, null);
                    infoButton.setSelected(false);
                    privacyButton.setSelected(true);
                    legalButton.setSelected(false);
                    copyrightFooter.setVisibility(View.GONE);
                    sendEmailView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tutorial:
                Logger.info(TAG, "Launching the Tutorial Screen");
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The child fragment manager makes the tutorial dialog belong to this
                    // fragment; nothing is shown when getActivity returns null.
                    org.belrito.iris.activity.FragmentNavigator.from(activity).showDialog(new TutorialFragment(), getChildFragmentManager(), TutorialFragment.TAG);
                }
                break;
            case R.id.sendEmail:
                // The license HTML is passed through Html.fromHtml and toString, so the email body
                // is plain text without markup. The subject is a dash, the app name, a dash and a
                // space, then the license_agreement text.
                String body = AppUtils.getLicenseAgreementHtml();
                String subject = "-" + getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.license_agreement);
                AppUtils.sendEmail(getContext(), subject, Html.fromHtml(body).toString(), null, null);
                break;
            case R.id.privacyPolicyTxtview:
                // Reachable only when this URL is non-empty, because initViews attaches this
                // listener only in that case.
                String url = getString(R.string.privacy_policy_url);
                AppUtils.startExternalActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the standard dialog frame, and AppDialogTheme supplies the styling.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews needs the inflated layout, so it runs here after the base class has handled
        // the new view.
        initViews(view);
    }


}
