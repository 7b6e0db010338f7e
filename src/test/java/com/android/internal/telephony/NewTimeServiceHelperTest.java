/*
 * Checks that NewTimeServiceHelper watches the global auto time zone setting and hands each change
 * to its listener as the setting's current value read as a boolean. The observer is found through
 * Robolectric's shadow content resolver and must have a Linkage nested class. Writing 0 and then
 * 1, each followed by an idle of the main looper, must give false and then true, one entry per
 * write.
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
public class NewTimeServiceHelperTest {

    @Test
    public void timeZoneSettingChangeGivesTheCurrentDetectionState() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        NewTimeServiceHelper helper = new NewTimeServiceHelper(RuntimeEnvironment.getApplication());
        List<Boolean> changes = new ArrayList<>();
        helper.setListener(changes::add);
        // Looked up only after setListener; the first observer on the setting's URI is taken as
        // the helper's.
        ContentObserver observer = ((ShadowContentResolver) Shadow.extract(resolver))
                .getContentObservers(Settings.Global.getUriFor(Settings.Global.AUTO_TIME_ZONE)).iterator().next();
        assertNotNull(Class.forName(observer.getClass().getName() + "$Linkage", false, observer.getClass().getClassLoader()));

        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, 0);
        // Idling after each write dispatches that write's change notification before the next
        // write, so each write gives its own entry.
        ShadowLooper.idleMainLooper();
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, 1);
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(false, true), changes);
    }
}
