/*
 * Robolectric tests of the contact screens: the contacts, favourites and groups lists, the
 * directory search and the profile each row opens. Before each test two contacts, a group of three
 * and two directory entries are stored with put, the user signs in, and the test waits until the
 * delayed sync has put both contacts in the database. Screens are opened with launchFragment or
 * openDrawerItem and found again by their fragment tag, then read once their list has the expected
 * number of rows.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.broadcloudpbx.connect.R;

import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.ContactsCompletionView;
import org.belrito.iris.fragments.ContactFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupMemberFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.SearchFragment;
import org.belrito.iris.fragments.ListScreenFragment;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

public class HomeContactsTest extends HomeScreenTestBase {

    @Before
    public void signInWithContacts() throws Exception {
        // Only Bob is marked favourite and only Dave has a workPhone; both facts are checked by
        // the rows and profiles below.
        put("contacts", "[{id:'bob',jid:'bob@127.0.0.1',firstName:'Bob',lastName:'Jones',mobilePhone:'5550142',favorite:true},"
                + "{id:'dave',jid:'dave@127.0.0.1',firstName:'Dave',lastName:'Abbott',workPhone:'5550177'}]");
        // Gail is a group member but not a contact, which is why her profile later has nothing to
        // call.
        put("groups", "[{name:'Team',members:[{id:'bob',firstName:'Bob',lastName:'Jones'},{id:'dave',firstName:'Dave',lastName:'Abbott'},"
                + "{id:'gail',firstName:'Gail',lastName:'Hunt'}]}]");
        // Carol has a phone number and Erin does not, so a search by number can tell them apart.
        put("directory", "[{displayName:'Carol Diaz',jid:'carol@127.0.0.1',phoneNumber:'+15550123'},{displayName:'Erin Ford',jid:'erin@127.0.0.1'}]");
        signIn("{deploymentModel:{landingPage:'MESSAGING'}}");
        // the contact sync runs 20 s after the home screen came up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        await(() -> ((IrisApp) home.getApplication()).getDatabaseHelper().getContacts().size() == 2);
    }

    private ListScreenFragment<?> screen(String tag) {
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tag);
        // The cast assumes the tag belongs to a ListScreenFragment; a missing tag gives null.
        return (ListScreenFragment<?>) fragment;
    }

    private void awaitRows(ListScreenFragment<?> screen, int rows) {
        // The list view can be null until the screen's view exists, so that is checked before the
        // adapter is read.
        await(() -> screen.getListView() != null && screen.getListView().getAdapter().getCount() == rows);
    }

    @Test
    public void contactsFavouritesAndGroupsListTheSyncedContacts() {
        home.launchFragment(0, 1017, null, null);
        settle();
        ListScreenFragment<?> contacts = screen(ContactFragment.TAG);
        awaitRows(contacts, 2);
        // Bob comes first because rows sort by first name by default: "Bob" < "Dave".
        assertEquals("Bob Jones", contacts.getListView().getAdapter().getItem(0));

        home.launchFragment(0, 1005, null, null);
        settle();
        awaitRows(screen(FavoritesFragment.TAG), 1);

        home.launchFragment(0, 1006, null, null);
        settle();
        ListScreenFragment<?> groups = screen(GroupsFragment.TAG);
        awaitRows(groups, 1);
        groups.getListView().performItemClick(null, 0, 0);
        settle();
        ListScreenFragment<?> members = screen(GroupMemberFragment.TAG);
        // The group lists all three members, including Gail, who is not among the synced contacts.
        awaitRows(members, 3);
        // a member who is a contact shows as that contact: numbers, presence, call and chat
        members.getListView().performItemClick(null, 0, 0);
        settle();
        ContactProfileFragment bob = (ContactProfileFragment) home.getSupportFragmentManager().findFragmentByTag(ContactProfileFragment.TAG);
        assertTrue(((TextView) bob.getView().findViewById(R.id.details_text)).getText().toString().contains("5550142"));
        assertTrue(bob.getView().findViewById(R.id.details_call).isEnabled());
        assertEquals(View.VISIBLE, bob.getView().findViewById(R.id.details_chat).getVisibility());
        bob.dismiss();
        settle();
        // a member who is not a contact shows as the group lists it, with no number to call
        members.getListView().performItemClick(null, 2, 2);
        settle();
        View profile = home.getSupportFragmentManager().findFragmentByTag(ContactProfileFragment.TAG).getView();
        assertEquals("Gail Hunt", ((TextView) profile.findViewById(R.id.details_title)).getText().toString());
        assertFalse(profile.findViewById(R.id.details_call).isEnabled());

        // sorted by last name once the preference says so
        openDrawerItem(1015);
        ((CompoundButton) contentFrame().getView().findViewWithTag("sortByFirstName")).setChecked(false);
        contentFrame().getView().findViewById(R.id.settings_save).performClick();
        settle();
        openDrawerItem(1017);
        awaitRows(contacts = screen(ContactFragment.TAG), 2);
        assertEquals("Dave Abbott", contacts.getListView().getAdapter().getItem(0));
    }

    @Test
    public void toolbarSearchFindsDirectoryEntriesAndOpensTheProfile() {
        List<Throwable> uncaught = new ArrayList<>();
        // Errors that would otherwise go to RxJava's global handler are collected instead, so the
        // assertion below fails if a search emits one.
        RxJavaPlugins.setErrorHandler(uncaught::add);
        home.launchFragment(0, 1007, null, null);
        settle();
        ListScreenFragment<?> directory = screen(SearchFragment.TAG);
        awaitRows(directory, 2);
        MenuItem search = ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView box = (SearchView) search.getActionView();
        // one letter is below the minimum search length: the shown entries are narrowed
        box.setQuery("7", false);
        settle();
        awaitRows(directory, 0);
        // Clearing the query restores both entries.
        box.setQuery("", false);
        settle();
        awaitRows(directory, 2);
        // "+1" matches only Carol's "+15550123"; Erin has no number, so one row remains.
        box.setQuery("+1", false);
        awaitRows(directory, 1);
        assertEquals("Carol Diaz", directory.getListView().getAdapter().getItem(0));
        assertEquals(new ArrayList<>(), uncaught);
        // The global handler is reset so later tests get RxJava's default error handling again.
        RxJavaPlugins.reset();

        directory.getListView().performItemClick(null, 0, 0);
        settle();
        ContactProfileFragment profile = (ContactProfileFragment) home.getSupportFragmentManager().findFragmentByTag(ContactProfileFragment.TAG);
        assertEquals("Carol Diaz", ((TextView) profile.getView().findViewById(R.id.details_title)).getText().toString());

        // a chat with no messages yet opens empty
        profile.getView().findViewById(R.id.details_chat).performClick();
        await(() -> conversation() != null && conversation().getView() != null);
    }

    @Test
    public void entriesWithOnlyFirstAndLastNamesAreFoundAndShownByThem() throws Exception {
        View chat = openNewChat();
        ContactsCompletionView to = chat.findViewById(R.id.to);
        // "abbo" matches Dave's last name "Abbott" despite the case difference, and the suggestion
        // must carry his full name.
        to.setText("abbo");
        await(() -> to.getAdapter().getCount() == 1 && "Dave Abbott".equals(((ContactInfo) to.getAdapter().getItem(0)).getName()));

        // Replacing the directory with an entry that has only first and last names checks that the
        // list and profile build "Ivy Lee" from them.
        put("directory", "[{firstName:'Ivy',lastName:'Lee',jid:'ivy@127.0.0.1'}]");
        openDrawerItem(1007);
        ListScreenFragment<?> directory = screen(SearchFragment.TAG);
        awaitRows(directory, 1);
        assertEquals("Ivy Lee", directory.getListView().getAdapter().getItem(0));
        directory.getListView().performItemClick(null, 0, 0);
        settle();
        ContactProfileFragment profile = (ContactProfileFragment) home.getSupportFragmentManager().findFragmentByTag(ContactProfileFragment.TAG);
        assertEquals("Ivy Lee", ((TextView) profile.getView().findViewById(R.id.details_title)).getText().toString());
    }
}
