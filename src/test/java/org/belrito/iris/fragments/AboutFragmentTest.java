/*
 * Tests the About screen inside HomeScreenActivity under Robolectric. setUp clears the branded
 * colours, serves a config whose landing page is MESSAGING and launches the activity; each test
 * then calls show() to open the screen. Web pages are checked through the HTML last handed to each
 * WebView, and links through the intents recorded as started. show() is the only place that sets
 * the fragment field, so it must run before that field is used.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.broadcloudpbx.connect.R;
import com.google.gson.Gson;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.HomeScreenTestBase;
import org.belrito.iris.util.BrandingHelper;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;

public class AboutFragmentTest extends HomeScreenTestBase {

    private HomeScreenActivity activity;
    private AboutFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Cleared before launch() so that views built while the activity starts take no colour
        // left over from another test.
        BrandingHelper.setColorMap(new HashMap<>());
        put("config", "{deploymentModel:{landingPage:'MESSAGING'}}");
        activity = launch();
    }

    /** The About screen, from the drawer. */
    private View show() {
        activity.launchFragment(0, 1019, null, null);
        // Fragment transactions run asynchronously; settling first keeps findFragmentByTag from
        // returning null.
        settle();
        fragment = (AboutFragment) activity.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG);
        return fragment.getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String loadedPage(View root, int id) {
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so this returns
        // the HTML string given to the view rather than anything rendered.
        return shadowOf((WebView) root.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsVersionAndBuildUnderTheAppTitle() {
        View root = show();

        assertEquals("Version 4.2.1", text(root, R.id.version_name));
        assertEquals("Build 4.2.1.17", text(root, R.id.build_number));
        assertEquals("About Connect", ((Toolbar) root.findViewById(R.id.header_toolbar)).getTitle().toString());
        assertTrue(loadedPage(root, R.id.aboutWebView).contains("<img"));
    }

    @Test
    public void tabsSwitchBetweenInfoLicenceAndLegalPages() {
        View root = show();
        assertEquals(View.VISIBLE, root.findViewById(R.id.infoView).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.legalWebView).getVisibility());

        // The clicks run in order, and each assertion reads the state left by the one before. The
        // licence and legal pages load into the same WebView, so loadedPage sees only the latest.
        root.findViewById(R.id.privacy).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.infoView).getVisibility());
        assertTrue(loadedPage(root, R.id.legalWebView).contains("License agreement"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.sendEmail).getVisibility());

        root.findViewById(R.id.legal).performClick();
        assertTrue(loadedPage(root, R.id.legalWebView).contains("Legal notices"));
        assertEquals(View.GONE, root.findViewById(R.id.sendEmail).getVisibility());

        root.findViewById(R.id.info).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.infoView).getVisibility());
    }

    @Test
    public void tutorialOpensOverTheAboutScreen() {
        View root = show();
        root.findViewById(R.id.tutorial).performClick();
        settle();

        // The tutorial is looked up in the About fragment's child manager, not in the activity's.
        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag(TutorialFragment.TAG));
    }

    @Test
    public void privacyPolicyAndLicenceMailLeaveTheApp() {
        View root = show();
        root.findViewById(R.id.privacyPolicyTxtview).performClick();
        // getNextStartedActivity removes the intent it returns, so the later call below gets the
        // mail chooser rather than this browser intent.
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.privacy_policy_url), view.getDataString());

        // The licence tab is opened first because the mail button is shown only on that tab, as
        // the tab test checks.
        root.findViewById(R.id.privacy).performClick();
        root.findViewById(R.id.sendEmail).performClick();
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The chooser wraps the mail intent in EXTRA_INTENT, so the subject and body are read from
        // that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("-Connect- License agreement", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("licensed to the signed-in user"));
    }

    @Test
    public void brandedColourReachesTheLinks() {
        BrandingHelper.setBrandingResponse(new Gson().fromJson(
                "{branding:{colors:[{name:'PrimaryButton',hex:'#AA3300'}]}}", DynamicBrandingResponse.class));
        // Applied before show() so the fragment's views are created after the colour exists. The
        // six-digit '#AA3300' comes back opaque, as 0xFFAA3300.
        BrandingHelper.applyBranding(activity);

        View root = show();

        assertEquals(0xFFAA3300, ((TextView) root.findViewById(R.id.sendEmail)).getCurrentTextColor());
        assertEquals(0xFFAA3300, ((TextView) root.findViewById(R.id.privacyPolicyTxtview)).getCurrentTextColor());
    }
}
