/*
 * Checks that OldTimeServiceHelper watches both the global auto time and auto time zone settings
 * and hands each change to the matching listener method as the setting's current value read as a
 * boolean. The constructor builds a helper and registers a listener that records the two kinds of
 * change in separate lists. Each test finds the observer for its setting through Robolectric's
 * shadow content resolver, checks that it has a Linkage nested class, then writes 0 and 1 and
 * expects false then true.
 */
package com.android.internal.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OldTimeServiceHelperTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Time changes only; time zone changes go to the list below, so each test reads just its own
     * setting's list.
     */
    private final List<Boolean> timeChanges = new ArrayList<>();
    private final List<Boolean> timeZoneChanges = new ArrayList<>();

    public OldTimeServiceHelperTest() {
        // The helper is not kept in a field; the tests reach its behaviour only through the
        // observers found on the resolver after setListener.
        new OldTimeServiceHelper(RuntimeEnvironment.getApplication()).setListener(new OldTimeServiceHelper.Listener() {
            @Override
            public void onTimeDetectionChange(boolean enabled) {
                timeChanges.add(enabled);
            }

            @Override
            public void onTimeZoneDetectionChange(boolean enabled) {
                timeZoneChanges.add(enabled);
            }
        });
    }

    /**
     * Takes the first observer registered on the setting's URI, which is expected to be the
     * helper's.
     */
    private void assertProjectObserverOf(String setting) throws ClassNotFoundException {
        ContentObserver observer = ((ShadowContentResolver) Shadow.extract(resolver))
                .getContentObservers(Settings.Global.getUriFor(setting)).iterator().next();
        assertNotNull(Class.forName(observer.getClass().getName() + "$Linkage", false, observer.getClass().getClassLoader()));
    }

    /**
     * Writes the value and then idles the main looper so the change notification is dispatched
     * before this returns and the next write.
     */
    private void change(String setting, int value) {
        Settings.Global.putInt(resolver, setting, value);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void timeSettingChangeGivesTheCurrentDetectionState() throws Exception {
        assertProjectObserverOf(Settings.Global.AUTO_TIME);

        change(Settings.Global.AUTO_TIME, 0);
        change(Settings.Global.AUTO_TIME, 1);

        // One entry per write, in write order: 0 reads as false and 1 as true.
        assertEquals(List.of(false, true), timeChanges);
    }

    @Test
    public void timeZoneSettingChangeGivesTheCurrentDetectionState() throws Exception {
        assertProjectObserverOf(Settings.Global.AUTO_TIME_ZONE);

        change(Settings.Global.AUTO_TIME_ZONE, 0);
        change(Settings.Global.AUTO_TIME_ZONE, 1);

        assertEquals(List.of(false, true), timeZoneChanges);
    }
}
