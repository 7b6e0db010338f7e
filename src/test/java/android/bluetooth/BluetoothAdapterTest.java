/*
 * Calls the adapter's manager callback, expected to be a BluetoothAdapter$2, directly with a proxy
 * IBluetooth service. On service up, it checks that the adapter keeps the service, that only the
 * recording proxy callback hears it although a throwing and a null one come first, and that the
 * metadata listener is registered for a device already in sMetadataListeners. On service down, it
 * checks that the service and the LE scan and advertising maps are cleared before the callbacks
 * hear it.
 */
package android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAdapterTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final IBluetoothManagerCallback callback = adapter.mManagerCallback;
    private final List<String> serviceCalls = new ArrayList<>();
    /**
     * Calls with arguments are recorded as the method name followed by the argument list and
     * answered with true.
     */
    private final IBluetooth service = proxy(IBluetooth.class, (method, args) -> {
        if (args == null) {
            return method; // toString(), for the log
        }
        serviceCalls.add(method + Arrays.asList(args));
        return true;
    });
    private final List<String> told = new ArrayList<>();

    private interface Handler {
        Object invoke(String method, Object[] args);
    }

    /**
     * Each call's method name and arguments, null when there are none, go to the handler.
     */
    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> handler.invoke(method.getName(), args)));
    }

    /** A throwing callback, a null one and one that records, in that order. */
    private void addProxyCallbacks() {
        adapter.mProxyServiceStateCallbacks.add(proxy(IBluetoothManagerCallback.class, (method, args) -> {
            throw new IllegalStateException(method);
        }));
        adapter.mProxyServiceStateCallbacks.add(null);
        adapter.mProxyServiceStateCallbacks.add(proxy(IBluetoothManagerCallback.class, (method, args) -> {
            told.add(method);
            return null;
        }));
    }

    /**
     * sMetadataListeners is static, so entries a test puts there would otherwise stay for later
     * tests.
     */
    @After
    public void removeProxyCallbacks() {
        adapter.mProxyServiceStateCallbacks.clear();
        BluetoothAdapter.sMetadataListeners.clear();
    }

    @Test
    public void serviceUpTakesTheServiceTellsTheCallbacksAndRegistersMetadataListeners() throws Exception {
        assertNotNull(Class.forName("android.bluetooth.BluetoothAdapter$2$Linkage", false, callback.getClass().getClassLoader()));
        addProxyCallbacks();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // An entry with an empty listener list is all the service-up path needs to register the
        // shared listener for this device.
        BluetoothAdapter.sMetadataListeners.put(device, new ArrayList<>());

        callback.onBluetoothServiceUp(service);

        assertSame(service, adapter.mService);
        assertEquals(List.of("onBluetoothServiceUp"), told);
        // Exactly one registration, for the one device in the map, passing the static listener and
        // that device.
        assertEquals(List.of("registerMetadataListener" + Arrays.asList(BluetoothAdapter.sBluetoothMetadataListener, device)),
                serviceCalls);
    }

    @Test
    public void serviceDownClearsTheServiceAndLeStateThenTellsTheCallbacks() throws Exception {
        addProxyCallbacks();
        // A service is set first so the test can see it cleared.
        adapter.mService = service;
        // One entry here and in the scanner's and advertiser's maps below; all three must be empty
        // after service down.
        adapter.mLeScanClients.put((device, rssi, record) -> { }, new ScanCallback() { });
        BluetoothLeScanner scanner = new BluetoothLeScanner(null);
        Map<ScanCallback, Object> scans = ReflectionHelpers.getField(scanner, "mLeScanClients");
        scans.put(new ScanCallback() { }, null);
        BluetoothLeAdvertiser advertiser = new BluetoothLeAdvertiser(null);
        Map<Integer, Object> sets = ReflectionHelpers.getField(advertiser, "mAdvertisingSets");
        sets.put(1, null);
        // Scanner and advertiser, built with a null service, become the adapter's static
        // instances, so their maps are the ones the down path clears.
        BluetoothAdapter.sBluetoothLeScanner = scanner;
        BluetoothAdapter.sBluetoothLeAdvertiser = advertiser;

        callback.onBluetoothServiceDown();

        assertNull(adapter.mService);
        assertTrue(adapter.mLeScanClients.isEmpty());
        assertTrue(scans.isEmpty());
        assertTrue(sets.isEmpty());
        assertEquals(List.of("onBluetoothServiceDown"), told);
    }
}
