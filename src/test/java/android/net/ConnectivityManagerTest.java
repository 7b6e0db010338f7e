/*
 * Checks that two ConnectivityManager callbacks built directly, the tethering-event one ($3) and
 * the entitlement result receiver ($4), pass their results through the given executor rather than
 * calling the listener at once. The executor only queues each Runnable, so the listener runs when
 * the test drains the queue.
 */
package android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityManagerTest {
    private final ConnectivityManager manager = (ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Used as the executor through queued::add: each task waits here until a test runs it by hand.
     */
    private final List<Runnable> queued = new ArrayList<>();

    @Test
    public void upstreamChangeRunsTheCallbackOnTheExecutor() throws Exception {
        List<Network> upstreams = new ArrayList<>();
        ConnectivityManager$3 callback = new ConnectivityManager$3(manager, queued::add,
                new ConnectivityManager.OnTetheringEventCallback() {
                    @Override
                    public void onUpstreamChanged(Network network) {
                        upstreams.add(network);
                    }
                });
        assertNotNull(Class.forName("android.net.ConnectivityManager$3$Linkage", false, callback.getClass().getClassLoader()));
        // Network 100 only serves as an identity, compared with assertSame.
        Network network = new Network(100);

        callback.onUpstreamChanged(network);

        assertTrue(upstreams.isEmpty());
        queued.forEach(Runnable::run);
        assertEquals(1, upstreams.size());
        assertSame(network, upstreams.get(0));
    }

    @Test
    public void entitlementResultReachesTheListenerOnTheExecutor() throws Exception {
        List<Integer> results = new ArrayList<>();
        ConnectivityManager$4 receiver = new ConnectivityManager$4(manager, null, queued::add, results::add);
        assertNotNull(Class.forName("android.net.ConnectivityManager$4$Linkage", false, receiver.getClass().getClassLoader()));

        // Result code 11 is what the listener must get; the Bundle is empty.
        receiver.send(11, new Bundle());

        assertTrue(results.isEmpty());
        queued.forEach(Runnable::run);
        assertEquals(List.of(11), results);
    }
}
