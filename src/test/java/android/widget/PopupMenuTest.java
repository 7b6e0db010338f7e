/*
 * Checks the PopupMenu drag-to-open listener end to end: starting forwarding shows the menu's
 * popup and stopping it dismisses the popup, and both calls return true. The listener must be of
 * class PopupMenu$3 with a Linkage nested class, and its getPopup must return the popup held by
 * the menu's own mPopup.
 */
package android.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupMenuTest {

    @Test
    public void dragToOpenListenerShowsAndDismissesTheMenu() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        // Setting the anchor as content view attaches it to the activity's window before the menu
        // is shown against it.
        activity.setContentView(anchor);
        PopupMenu menu = new PopupMenu(activity, anchor);
        // A single item gives the menu something to show.
        menu.getMenu().add("Open");

        PopupMenu$3 listener = (PopupMenu$3) menu.getDragToOpenListener();
        assertNotNull(Class.forName("android.widget.PopupMenu$3$Linkage", false, listener.getClass().getClassLoader()));

        assertTrue(listener.onForwardingStarted());
        assertTrue(menu.mPopup.isShowing());
        assertSame(menu.mPopup.getPopup(), listener.getPopup());
        // Stopping has to both return true and dismiss, so the check after it reads isShowing
        // again.
        assertTrue(listener.onForwardingStopped());
        assertFalse(menu.mPopup.isShowing());
    }
}
