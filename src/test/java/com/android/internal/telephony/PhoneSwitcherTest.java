/*
 * Checks that the PhoneSwitcher's callbacks for the default network, phone capability and
 * subscriptions reach the switcher. The switcher is an anonymous subclass that records data switch
 * log arguments and capabilities in handed instead of acting on them, so each test reads handed.
 * The default network tests register the switcher's callback with Robolectric's connectivity
 * manager and give a network a single transport; a cellular one must log the switch, a Wi-Fi one
 * must not, and both must leave the callback unregistered. The subscriptions test checks the
 * message the switcher posts.
 */
package com.android.internal.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.PhoneCapability;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneSwitcherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** What reached the switcher's data switch log and capability handling. */
    private final List<Object> handed = new ArrayList<>();
    private final PhoneSwitcher switcher;

    public PhoneSwitcherTest() {
        // Creates the RadioConfig instance for this context before the switcher is built.
        RadioConfig.getInstance(context);
        // The switcher is built with its constructor for tests, and records what the callbacks
        // hand it instead of logging metrics or re-evaluating phones.
        switcher = new PhoneSwitcher(1, Looper.getMainLooper()) {
            @Override
            void logDataSwitchEvent(int subId, int state, int reason) {
                handed.addAll(List.of(subId, state, reason));
            }

            @Override
            void onPhoneCapabilityChangedInternal(PhoneCapability capability) {
                handed.add(capability);
            }
        };
    }

    private static void assertProjectCopy(Object callback) throws ClassNotFoundException {
        assertNotNull(Class.forName(callback.getClass().getName() + "$Linkage", false, callback.getClass().getClassLoader()));
    }

    /** A default network with the given transport, while the switcher's callback is registered. */
    private Network defaultNetwork(int transport) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Set on the switcher before registering, so the callback is registered with the manager
        // the shadow is then read from.
        switcher.mConnectivityManager = connectivity;
        switcher.registerDefaultNetworkChangeCallback();
        Network network = new Network(42);
        NetworkCapabilities capabilities = new NetworkCapabilities();
        capabilities.addTransportType(transport);
        ((ShadowConnectivityManager) Shadow.extract(connectivity)).setNetworkCapabilities(network, capabilities);
        return network;
    }

    @Test
    public void cellularDefaultNetworkLogsTheSwitchAndRemovesTheCallback() throws Exception {
        assertProjectCopy(switcher.mDefaultNetworkCallback);
        // The logged sub id comes from mOpptDataSubId, so 7 must come back first in handed.
        switcher.mOpptDataSubId = 7;
        Network network = defaultNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);

        switcher.mDefaultNetworkCallback.onAvailable(network);

        // Logged as sub id 7, state 2 and reason 0, then the callback is removed, which clears the
        // registered flag.
        assertEquals(List.of(7, 2, 0), handed);
        assertFalse(switcher.mHasRegisteredDefaultNetworkChangeCallback);
    }

    @Test
    public void otherDefaultNetworkOnlyRemovesTheCallback() {
        Network network = defaultNetwork(NetworkCapabilities.TRANSPORT_WIFI);

        switcher.mDefaultNetworkCallback.onAvailable(network);

        // A Wi-Fi default network logs nothing but still removes the callback.
        assertTrue(handed.isEmpty());
        assertFalse(switcher.mHasRegisteredDefaultNetworkChangeCallback);
    }

    @Test
    public void phoneCapabilityReachesTheSwitcher() throws Exception {
        // The registered listener must be of class PhoneSwitcher$2; the cast fails otherwise.
        PhoneSwitcher$2 listener = (PhoneSwitcher$2) switcher.mPhoneStateListener;
        assertProjectCopy(listener);

        listener.onPhoneCapabilityChanged(PhoneCapability.DEFAULT_DSDS_CAPABILITY);

        assertEquals(List.of(PhoneCapability.DEFAULT_DSDS_CAPABILITY), handed);
    }

    @Test
    public void phoneCapabilityReachesTheSwitcherFromTheActiveDataListener() throws Exception {
        // Built directly, with the switcher as the outer instance and the main looper.
        PhoneSwitcher$3 listener = new PhoneSwitcher$3(switcher, Looper.getMainLooper());
        assertProjectCopy(listener);

        listener.onPhoneCapabilityChanged(PhoneCapability.DEFAULT_SSSS_CAPABILITY);

        assertEquals(List.of(PhoneCapability.DEFAULT_SSSS_CAPABILITY), handed);
    }

    @Test
    public void subscriptionsChangeIsSentToTheSwitcher() throws Exception {
        assertProjectCopy(switcher.mSubscriptionsChangedListener);

        switcher.mSubscriptionsChangedListener.onSubscriptionsChanged();

        // The change is only posted as message 102; the looper is not idled, so the message is
        // still queued.
        assertTrue(switcher.hasMessages(102));
    }
}
