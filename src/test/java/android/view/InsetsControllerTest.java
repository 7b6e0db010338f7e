/*
 * Drives the insets controller's animation listener through a real InsetsAnimationControlImpl on a
 * Robolectric activity's decor view. animate sets the controller's animation direction and builds
 * a control over one source consumer; the control's constructor hands itself to the listener, and
 * idling the main looper runs the animation to its end. Tests then read the control's private
 * finish fields and check that the controller's direction is back to DIRECTION_NONE. The last test
 * sends a show request through the controller's public path instead.
 */
package android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.util.SparseArray;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InsetsControllerTest {
    private final View decor = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
    /**
     * Taken from the decor view's ViewRootImpl, so the consumers, state and controller all belong
     * to one window.
     */
    private final InsetsController controller = decor.getViewRootImpl().getInsetsController();
    /** The top bar's source starts visible and the IME's hidden: showing the one and hiding the
     *  other change no visibility, which Robolectric's window session would refuse to hear of. */
    private final int topBar = WindowInsets.Type.topBar();
    private final int ime = WindowInsets.Type.ime();

    /** The framework's animation control, whose constructor hands itself to the listener's onReady. */
    private InsetsAnimationControlImpl animate(boolean show) {
        // Set before the control is built; each test then checks that finishing or cancelling
        // reset it to DIRECTION_NONE.
        controller.mAnimationDirection = show ? InsetsController.DIRECTION_SHOW : InsetsController.DIRECTION_HIDE;
        // Show animates the top bar and hide animates the IME, matching each source's starting
        // visibility as described at topBar.
        int source = show ? InsetsState.TYPE_TOP_BAR : InsetsState.TYPE_IME;
        int types = show ? topBar : ime;
        SparseArray<InsetsSourceConsumer> consumers = new SparseArray<>();
        consumers.put(source, controller.getSourceConsumer(source));
        return new InsetsAnimationControlImpl(consumers, new Rect(0, 0, 480, 800), controller.getState(),
                new InsetsController$1(controller, show, types), types, () -> new SyncRtSurfaceTransactionApplier(decor),
                controller);
    }

    /**
     * Reads private fields by reflection; mFinishedShownTypes is the type mask left shown at the
     * end, 0 when nothing is.
     */
    private static void assertFinishedShowing(InsetsAnimationControlImpl control, int shownTypes) {
        assertTrue(ReflectionHelpers.<Boolean>getField(control, "mFinished"));
        assertEquals(shownTypes, (int) ReflectionHelpers.<Integer>getField(control, "mFinishedShownTypes"));
    }

    @Test
    public void showAnimationFinishesWithTheTypesShown() throws Exception {
        InsetsAnimationControlImpl control = animate(true);
        Object listener = ReflectionHelpers.getField(control, "mListener");
        // Both the listener's class and the class nested one level inside it must have their own
        // Linkage class.
        assertNotNull(Class.forName("android.view.InsetsController$1$Linkage", false, listener.getClass().getClassLoader()));
        assertNotNull(Class.forName("android.view.InsetsController$1$1$Linkage", false, listener.getClass().getClassLoader()));

        // Advances the main looper by one second so the animation's scheduled frames run and it
        // reaches its end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFinishedShowing(control, topBar);
        assertEquals(InsetsController.DIRECTION_NONE, controller.mAnimationDirection);
    }

    @Test
    public void hideAnimationFinishesWithNothingShown() {
        InsetsAnimationControlImpl control = animate(false);

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFinishedShowing(control, 0);
        assertEquals(InsetsController.DIRECTION_NONE, controller.mAnimationDirection);
    }

    @Test
    public void cancellingRightAfterReadyEndsTheAnimationAtOnce() {
        InsetsAnimationControlImpl control = animate(true);

        ((InsetsController$1) ReflectionHelpers.getField(control, "mListener")).onCancelled();

        // Cancelling right away still leaves the control finished with the top bar shown, without
        // any looper time passing.
        assertFinishedShowing(control, topBar);
        assertEquals(InsetsController.DIRECTION_NONE, controller.mAnimationDirection);
    }

    @Test
    public void showingWithNoControlToHandOutIsCancelledBeforeReady() {
        // No window manager hands this window the IME's control, so the framework cancels the
        // request before any animation starts.
        controller.show(ime);

        assertFalse(controller.getSourceConsumer(InsetsState.TYPE_IME).isVisible());
    }
}
