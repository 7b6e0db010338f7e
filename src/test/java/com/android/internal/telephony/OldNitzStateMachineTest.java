/*
 * Checks how OldNitzStateMachine reacts when its time service helper reports detection being
 * switched on or off. The helper is subclassed to record device time and zone writes in set
 * instead of applying them. The machine is built in the constructor with a phone made by
 * Robolectric, given a saved NITZ time and zone, and its listener is read back from the helper's
 * mListener. Turning detection on must set the saved time and then the zone; turning it off must
 * set nothing.
 */
package com.android.internal.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.util.TimestampedValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OldNitzStateMachineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** What the machine set through its time service helper. */
    private final List<Object> set = new ArrayList<>();
    private final OldTimeServiceHelper helper = new OldTimeServiceHelper(context) {
        @Override
        public void setDeviceTime(long time) {
            set.add(time);
        }

        @Override
        public void setDeviceTimeZone(String zoneId) {
            set.add(zoneId);
        }
    };
    /**
     * The machine's listener, taken from the helper once the machine has been built with it.
     */
    private final OldTimeServiceHelper.Listener listener;

    public OldNitzStateMachineTest() {
        // A whole GsmCdmaPhone cannot be built in the sandbox: it is built as Robolectric builds an
        // instrumented class, with only the context that the machine reads.
        GsmCdmaPhone phone = Shadow.newInstanceOf(GsmCdmaPhone.class);
        ReflectionHelpers.setField(phone, "mContext", context);
        OldNitzStateMachine machine = new OldNitzStateMachine(phone, helper, new NitzStateMachine.DeviceState(phone),
                new TimeZoneLookupHelper());
        // The NITZ time and zone that enabling detection goes back to.
        machine.mSavedNitzTime = new TimestampedValue<>(SystemClock.elapsedRealtime(), 1_600_000_000_000L);
        machine.mSavedTimeZoneId = "Europe/London";
        // Read after the machine is built around this helper, which is where the helper's
        // mListener was set.
        listener = helper.mListener;
    }

    @Test
    public void enablingDetectionRevertsToTheNitzTimeAndZone() throws Exception {
        assertNotNull(Class.forName(listener.getClass().getName() + "$Linkage", false, listener.getClass().getClassLoader()));

        // Time first, then zone; set records in call order, giving the saved millisecond value
        // before the zone id.
        listener.onTimeDetectionChange(true);
        listener.onTimeZoneDetectionChange(true);

        assertEquals(List.of(1_600_000_000_000L, "Europe/London"), set);
    }

    @Test
    public void disablingDetectionChangesNothing() {
        listener.onTimeDetectionChange(false);
        listener.onTimeZoneDetectionChange(false);

        // With detection turned off neither setter is reached, so nothing is recorded.
        assertTrue(set.isEmpty());
    }
}
