package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.call.CallController2;
import app.client.core.manager.CallDialer;
import app.client.core.messaging.SessionManager;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.HomeScreenTestBase;
import org.belrito.iris.datamodel.SelectNumberListItem;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public class SelectNumberFragmentTest extends HomeScreenTestBase {

    /** The screen that opened the dialog, receiving its result. */
    public static class Caller extends Fragment {
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private Caller caller;
    private SelectNumberFragment dialog;

    @Before
    public void setUp() throws Exception {
        put("config", "{deploymentModel:{landingPage:'MESSAGING'},callVoipEnabled:true}");
        HomeScreenActivity activity = launch();
        await(() -> SessionManager.getInstance().getToken() != null);
        caller = new Caller();
        activity.getSupportFragmentManager().beginTransaction().add(caller, "caller").commitNow();

        ArrayList<SelectNumberListItem> numbers = new ArrayList<>();
        numbers.add(new SelectNumberListItem("Work", "5550100"));
        numbers.add(new SelectNumberListItem("Mobile", "5550199"));
        Bundle args = new Bundle();
        args.putString("title", "Call Alice");
        args.putParcelableArrayList("numbers", numbers);
        dialog = new SelectNumberFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(caller, 7);
        dialog.show(activity.getSupportFragmentManager(), "select");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return dialog.getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void listsTheGivenNumbersUnderTheTitle() {
        assertEquals("Call Alice", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        assertEquals(2, list().getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list().findViewHolderForAdapterPosition(1);
        assertEquals("5550199", ((TextView) row.itemView.findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void pickingANumberReturnsItToTheCaller() {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, caller.resultCode);
        SelectNumberListItem picked = caller.data.getParcelableExtra("number");
        assertEquals("5550199", picked.getNumber());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void cancelReturnsNoNumber() {
        dialog.getView().findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_CANCELED, caller.resultCode);
        assertFalse(caller.data.hasExtra("number"));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void closesItselfWhenTheCallEnds() {
        CallDialer.getInstance().dial(home, "5550100", 1);
        Single.just(0).subscribeOn(Schedulers.single()).blockingGet();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isAdded());

        CallController2.getInstance().hangUp();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isAdded());
    }
}
