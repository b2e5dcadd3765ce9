package app.client.core.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.client.core.TestProcess;
import app.client.core.manager.CallDialer;
import app.client.core.manager.CallHistoryManager;
import app.client.core.messaging.SessionManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.EndCallListener;

import common.core.lib.model.XsiCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import standin.UcServer;

@RunWith(RobolectricTestRunner.class)
public class CallControllerTest {

    private UcServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestProcess.restart();
        server = new UcServer(0, "alice", "secret");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("uServerAdd", server.getUrl()).commit();
        SessionManager.getInstance().login(new XsiCredentials("alice", "secret", server.getUrl())).blockingGet();
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void tearDown() {
        CallController2.getInstance().resetCallState();
        server.stop();
    }

    /** Waits until the server has taken every call change so far. */
    private void settle() {
        Single.just(0).subscribeOn(Schedulers.single()).blockingGet();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String serverState() {
        CallHistoryManager.getInstance().refresh(true);
        return CallHistoryManager.getInstance().getCalls().get(0).getState();
    }

    @Test
    public void callMovesThroughItsStatesOnTheServer() {
        CallDialer.getInstance().dial(activity, "5550100", 1);
        settle();
        assertTrue(CallController2.getInstance().isInCall());
        assertEquals(Call.ACTIVE, serverState());

        CallController2.getInstance().hold();
        settle();
        assertTrue(CallController2.getInstance().isHeld());
        assertEquals(Call.HELD, serverState());

        CallController2.getInstance().resume();
        CallController2.getInstance().hangUp();
        settle();
        assertFalse(CallController2.getInstance().hasActiveCall());
        assertEquals(Call.ENDED, serverState());
        assertEquals("5550100", CallHistoryManager.getInstance().getCalls().get(0).getNumber());
    }

    @Test
    public void endCallListenersAreToldOnceAndHoldNeedsAnActiveCall() {
        AtomicInteger ended = new AtomicInteger();
        EndCallListener listener = ended::incrementAndGet;
        CallController2.getInstance().addListener(listener);
        CallController2.getInstance().addListener(listener);

        CallDialer.getInstance().dial(activity, "5550100", 1);
        settle();
        CallController2.getInstance().hangUp();
        CallController2.getInstance().hangUp();
        settle();
        CallController2.getInstance().hold();

        assertEquals(1, ended.get());
        assertFalse(CallController2.getInstance().isHeld());
        CallController2.getInstance().removeListener(listener);
    }

    @Test
    public void aCallTheServerRefusesEnds() {
        SessionManager.getInstance().endSession();
        CallDialer.getInstance().dial(activity, "5550100", 1);
        settle();

        assertFalse(CallController2.getInstance().hasActiveCall());
    }
}
