/*
 * Checks that ListPopupWindow.createDragToOpenListener returns a touch listener of class
 * ListPopupWindow$1 that has a Linkage nested class, and whose getPopup gives back the window that
 * created it.
 */
package android.widget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListPopupWindowTest {

    @Test
    public void dragToOpenListenerIsTheProjectsAndShowsItsWindow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ListPopupWindow window = new ListPopupWindow(context);

        View.OnTouchListener listener = window.createDragToOpenListener(new View(context));

        // Only the project's copy has the nested Linkage class.
        assertNotNull(Class.forName("android.widget.ListPopupWindow$1$Linkage", false, listener.getClass().getClassLoader()));
        // The cast throws ClassCastException if the listener is of another class; assertSame
        // requires that very window, not an equal one.
        assertSame(window, ((ListPopupWindow$1) listener).getPopup());
    }
}
