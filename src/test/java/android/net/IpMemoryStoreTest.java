/*
 * Builds an IpMemoryStore against a proxy network-stack connector registered with the shadow
 * service manager, and captures the IIpMemoryStoreCallbacks it passes to fetchIpMemoryStore.
 * Answering those callbacks with a proxy IIpMemoryStore must complete the store's mService future
 * with that same object.
 */
package android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Process;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class IpMemoryStoreTest {

    @Test
    public void fetchedStoreCompletesTheServiceFuture() throws Exception {
        List<IIpMemoryStoreCallbacks> fetches = new ArrayList<>();
        // Every connector call returns null; only fetchIpMemoryStore's callbacks argument is kept.
        ShadowServiceManager.addBinderService(Context.NETWORK_STACK_SERVICE, INetworkStackConnector.class,
                (INetworkStackConnector) Proxy.newProxyInstance(INetworkStackConnector.class.getClassLoader(),
                        new Class<?>[] {INetworkStackConnector.class}, (proxy, method, args) -> {
                            if (method.getName().equals("fetchIpMemoryStore")) {
                                fetches.add((IIpMemoryStoreCallbacks) args[0]);
                            }
                            return null;
                        }));
        // Only the system server may ask the network stack for the store.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        IpMemoryStore store = new IpMemoryStore(RuntimeEnvironment.getApplication());
        // The constructor has already asked for the store, so the first callbacks captured belong
        // to it.
        IIpMemoryStoreCallbacks callbacks = fetches.get(0);
        assertNotNull(Class.forName("android.net.IpMemoryStore$1$Linkage", false, callbacks.getClass().getClassLoader()));
        IIpMemoryStore fetched = (IIpMemoryStore) Proxy.newProxyInstance(IIpMemoryStore.class.getClassLoader(),
                new Class<?>[] {IIpMemoryStore.class}, (proxy, method, args) -> null);

        callbacks.onIpMemoryStoreFetched(fetched);

        // getNow(null) gives null while the future is pending, so assertSame fails unless the
        // callback completed it.
        assertSame(fetched, store.mService.getNow(null));
        assertEquals(3, callbacks.getInterfaceVersion());
    }
}
