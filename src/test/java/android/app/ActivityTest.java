/*
 * Checks that Activity$1.requestFinish on a set-up activity does not finish it at once, and that
 * the finish runs when the main looper is idled.
 */
package android.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    @Test
    public void requestFinishFinishesTheActivityOnItsHandler() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity$1 callback = new Activity$1(activity);
        // Linkage is looked up, uninitialised, in the callback's own loader to show that the
        // project's Activity$1 was loaded.
        assertNotNull(Class.forName("android.app.Activity$1$Linkage", false, callback.getClass().getClassLoader()));

        callback.requestFinish();

        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
