package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;


import app.client.core.call.CallController2;
import app.client.core.messaging.SessionManager;

import com.broadcloudpbx.connect.R;

import androidx.recyclerview.widget.RecyclerView;

import org.belrito.iris.adapters.SlideMenuAdapter;
import org.belrito.iris.fragments.WebLinkFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class HomeLinksTest extends HomeScreenTestBase {


    @Test
    public void webLinkOpensWithTheUsersDetailsFilledInEachTime() throws Exception {
        put("config", "{deploymentModel:{landingPage:'MESSAGING'},linkBean:{type:'direct',enabled:true,links:["
                + "{name:'Portal',url:'http://127.0.0.1/portal?jid=%(JID)&name=%(FirstName)&t=%(BWToken)',target:'ext',ref:'portal'}]}}");
        put("profile", "{userId:'alice',impId:'alice@127.0.0.1',firstName:'Alice',lastName:'Smith'}");
        launch();
        await(() -> SessionManager.getInstance().getToken() != null);
        assertEquals("Portal", drawerRowText(1018));

        // The link is opened twice and the two URLs must differ. The jid and name are the same
        // both times, so the difference can only lie in the %(BWToken) part after t=.
        String[] opened = new String[2];
        for (int i = 0; i < 2; i++) {
            openDrawerItem(1018);
            // Peeking waits without taking the intent. getNextStartedActivity then removes it from
            // the queue, so the second pass sees only its own intent.
            await(() -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
            Intent page = Shadows.shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            opened[i] = page.getDataString();
            assertTrue(opened[i].startsWith("http://127.0.0.1/portal?jid=alice@127.0.0.1&name=Alice&t="));
        }
        assertTrue(!opened[0].equals(opened[1]));
    }

    @Test
    public void aLinkWithoutAnAddressOpensNothingAndLeavesNoProgressUp() throws Exception {
        signIn("{deploymentModel:{landingPage:'MESSAGING'},linkBean:{type:'direct',enabled:true,links:["
                + "{name:'Broken',url:'',target:'ext',ref:'broken'}]}}");
        openDrawerItem(1018);
        // With url '' no progress dialog may stay showing and no VIEW intent may start. A started
        // activity of another action is still allowed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        Intent next = Shadows.shadowOf(home).peekNextStartedActivity();
        assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
    }

    @Test
    public void pagesInTheAppAreFilledInAndTheAppsOwnLinksRunThere() throws Exception {
        signIn("{deploymentModel:{landingPage:'WEB_VIEW',landingPageLink:{url:'http://127.0.0.1/home?name=%(FirstName)'}},"
                + "linkBean:{type:'direct',enabled:true,links:[{name:'Wiki',url:'http://127.0.0.1/wiki?jid=%(JID)',target:'main',ref:'wiki'}]}}");
        WebViewFragment landing = (WebViewFragment) home.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
        WebView page = landing.getView().findViewById(R.id.web_view);
        // %(FirstName) in the landing link must come back as Alice, from the profile that the base
        // class puts.
        await(() -> "http://127.0.0.1/home?name=Alice".equals(Shadows.shadowOf(page).getLastLoadedUrl()));

        openDrawerItem(1018);
        WebLinkFragment wiki = (WebLinkFragment) home.getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        WebView wikiPage = wiki.getView().findViewById(R.id.web_view);
        await(() -> "http://127.0.0.1/wiki?jid=alice@127.0.0.1".equals(Shadows.shadowOf(wikiPage).getLastLoadedUrl()));

        // the landing page's connect:// link opens the app's own screen
        home.onBackPressed();
        // Settling after back lets the fragment change finish before the landing page's client is
        // asked.
        settle();
        // A true answer from shouldOverrideUrlLoading means the app handles the URL instead of the
        // WebView loading it. The call that follows shows that the URL reached the call
        // controller.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "connect://callroom"));
        await(() -> CallController2.getInstance().getCall() != null);
    }

    @Test
    public void pullCallDialsTheFeatureAccessCode() throws Exception {
        put("featureAccessCodes", "{primaryProfile:{number:'*11'}}");
        signIn("{deploymentModel:{landingPage:'MESSAGING'},callPullEnabled:true,callVoipEnabled:true}");
        settle();
        // The row's visibility is awaited rather than read at once, because it may change only
        // after the sign-in settles.
        await(() -> pullCallRow().getVisibility() == View.VISIBLE);

        openDrawerItem(1029);
        await(() -> CallController2.getInstance().getCall() != null);
        // The dialled number is exactly the primaryProfile number from featureAccessCodes.
        assertEquals("*11", CallController2.getInstance().getCall().getNumber());
    }

    @Test
    public void pullCallRowStaysHiddenWithoutANumberToPullFrom() throws Exception {
        put("featureAccessCodes", "{}");
        signIn("{deploymentModel:{landingPage:'MESSAGING'},callPullEnabled:true,callVoipEnabled:true}");
        settle();
        // With an empty featureAccessCodes document the row is GONE, even though callPullEnabled
        // is true.
        assertEquals(View.GONE, pullCallRow().getVisibility());
    }

    private View pullCallRow() {
        return drawerRow(1029);
    }

    /** The drawer's row of the item, laid out as shown. */
    private View drawerRow(int itemId) {
        RecyclerView drawer = home.findViewById(R.id.RecyclerView);
        // The drawer is measured at 600 by 4000 and laid out so that rows are bound. Without this
        // layout, findViewHolderForAdapterPosition returns null and reading itemView throws.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 4000);
        // getPositionForItem maps the item id to its adapter position. The row must fall within
        // the 4000-high area for its holder to exist.
        return drawer.findViewHolderForAdapterPosition(((SlideMenuAdapter) drawer.getAdapter()).getPositionForItem(itemId)).itemView;
    }

    /** The title the drawer's row shows. */
    private String drawerRowText(int itemId) {
        return ((TextView) drawerRow(itemId).findViewById(R.id.menu_title)).getText().toString();
    }
}
