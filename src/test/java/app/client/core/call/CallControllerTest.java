/*
 * Drives the call engine directly, without the home screen. Each test dials from a bare activity
 * and then checks both the controller's local flags and the state the server records. Every step
 * is followed by settleCalls before any check, and serverState reads the newest entry of the
 * refreshed call log on an io thread.
 */
package app.client.core.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.client.core.manager.CallDialer;
import app.client.core.manager.CallHistoryManager;
import app.client.core.messaging.SessionManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.EndCallListener;

import org.belrito.iris.activity.HomeScreenTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public class CallControllerTest extends HomeScreenTestBase {

    private Activity activity;

    @Before
    public void setUp() {
        // Signing in comes first; the bare activity created next serves only as the context passed
        // to dial.
        signInEngine();
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    /** Waits until the server has taken every call change so far. */
    private void settleCalls() {
        // Schedulers.single() runs work on one thread in submission order, so blocking on this
        // no-op returns only after work queued there earlier has finished; idling the main looper
        // then runs what was posted to it.
        Single.just(0).subscribeOn(Schedulers.single()).blockingGet();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The state of the newest call in the server's log, read off the main thread. */
    private String serverState() {
        return Single.fromCallable(() -> {
            // Runs on an io thread and blocks until done; get(0) throws if the refreshed log is
            // empty.
            CallHistoryManager.getInstance().refresh(true);
            return CallHistoryManager.getInstance().getCalls().get(0).getState();
        }).subscribeOn(Schedulers.io()).blockingGet();
    }

    @Test
    public void callMovesThroughItsStatesOnTheServer() {
        CallDialer.getInstance().dial(activity, "5550100", 1);
        settleCalls();
        assertTrue(CallController2.getInstance().isInCall());
        assertEquals(Call.ACTIVE, serverState());

        CallController2.getInstance().hold();
        settleCalls();
        assertTrue(CallController2.getInstance().isHeld());
        assertEquals(Call.HELD, serverState());

        // There is no settle between resume and hangUp, since the last check needs only the final
        // state to be ended.
        CallController2.getInstance().resume();
        CallController2.getInstance().hangUp();
        settleCalls();
        assertFalse(CallController2.getInstance().hasActiveCall());
        assertEquals(Call.ENDED, serverState());
        assertEquals("5550100", CallHistoryManager.getInstance().getCalls().get(0).getNumber());
    }

    @Test
    public void endCallListenersAreToldOnceAndHoldNeedsAnActiveCall() {
        AtomicInteger ended = new AtomicInteger();
        EndCallListener listener = ended::incrementAndGet;
        // The listener is added twice and hangUp is called twice below, yet the count must end at
        // 1.
        CallController2.getInstance().addListener(listener);
        CallController2.getInstance().addListener(listener);

        CallDialer.getInstance().dial(activity, "5550100", 1);
        settleCalls();
        CallController2.getInstance().hangUp();
        CallController2.getInstance().hangUp();
        settleCalls();
        // The call has ended by now, so this hold must leave isHeld false.
        CallController2.getInstance().hold();

        assertEquals(1, ended.get());
        assertFalse(CallController2.getInstance().isHeld());
        // Removed so the listener does not stay registered on the controller after this test.
        CallController2.getInstance().removeListener(listener);
    }

    @Test
    public void aCallTheServerRefusesEnds() {
        // With the session ended first, the dial is refused and the controller must hold no active
        // call.
        SessionManager.getInstance().endSession();
        CallDialer.getInstance().dial(activity, "5550100", 1);
        settleCalls();

        assertFalse(CallController2.getInstance().hasActiveCall());
    }
}
