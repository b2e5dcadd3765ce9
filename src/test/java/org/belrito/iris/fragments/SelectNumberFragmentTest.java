/*
 * Opens the number dialog the way a user would, and then checks it. setUp serves one contact with
 * a work and a mobile number and signs in with callVoipEnabled on. It lets the delayed contact
 * sync store the contact, opens the contact's profile from the list and presses call. Every test
 * starts with the dialog shown, and the call it makes is read back from CallController2's single
 * instance.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.client.core.call.CallController2;
import app.client.core.manager.CallDialer;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.activity.HomeScreenTestBase;
import org.belrito.iris.app.IrisApp;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

/**
 * Calling a contact with two numbers from the contact profile asks which number to call.
 */
public class SelectNumberFragmentTest extends HomeScreenTestBase {

    private SelectNumberFragment dialog;

    @Before
    public void openTheDialogFromTheContactProfile() throws Exception {
        put("contacts", "[{id:'bob',jid:'bob@127.0.0.1',firstName:'Bob',lastName:'Jones',workPhone:'5550100',mobilePhone:'5550199'}]");
        signIn("{deploymentModel:{landingPage:'MESSAGING'},callVoipEnabled:true}");
        // the contact sync runs 20 s after the home screen came up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // The list is opened only once the contact is stored, since its first row is clicked next.
        await(() -> ((IrisApp) home.getApplication()).getDatabaseHelper().getContacts().size() == 1);
        openDrawerItem(1017);
        ((ListScreenFragment<?>) contentFrame()).getListView().performItemClick(null, 0, 0);
        settle();
        ContactProfileFragment profile = (ContactProfileFragment) home.getSupportFragmentManager().findFragmentByTag(ContactProfileFragment.TAG);
        profile.getView().findViewById(R.id.details_call).performClick();
        settle();
        // This dialog is found by its simple class name, not by a TAG constant as the profile is.
        dialog = (SelectNumberFragment) home.getSupportFragmentManager().findFragmentByTag(SelectNumberFragment.class.getSimpleName());
    }

    private RecyclerView list() {
        return dialog.getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void listsTheContactsNumbersUnderItsName() {
        assertEquals("Bob Jones", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        assertEquals(2, list().getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list().findViewHolderForAdapterPosition(1);
        // Row 1 holds the mobile number, so the rows follow the work-then-mobile order of the
        // served contact.
        assertEquals("5550199", ((TextView) row.itemView.findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void thePickedNumberIsCalled() {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertEquals("5550199", CallController2.getInstance().getCall().getNumber());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void aCallEndingWhileTheAppIsInTheBackgroundClosesTheDialog() {
        CallDialer.getInstance().dial(home, "5550123", 1);
        settle();
        // The activity's state is saved before the hang-up. A plain fragment commit after that
        // throws IllegalStateException, so this checks that the dialog still goes away while the
        // app is in the background.
        controller.pause().stop().saveInstanceState(new Bundle());
        CallController2.getInstance().hangUp();
        settle();
        assertFalse(dialog.isAdded());
        // Ends the lifecycle that was left stopped above.
        controller.destroy();
    }

    @Test
    public void cancelCallsNobody() {
        dialog.getView().findViewById(R.id.cancel).performClick();
        settle();
        assertNull(CallController2.getInstance().getCall());
        assertFalse(dialog.isAdded());
    }
}
