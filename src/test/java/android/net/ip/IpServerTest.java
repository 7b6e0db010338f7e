/*
 * Calls IpServer$1's callback directly with a status for an IpServer on the main looper. Status 5
 * must be logged as a failed DHCP server stop and set mLastError to 12, while status 1 logs
 * nothing and leaves mLastError at 0.
 */
package android.net.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.util.SharedLog;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpServerTest {
    private final SharedLog log = new SharedLog("IpServerTest");
    private final IpServer server = new IpServer("test0", Looper.getMainLooper(), 0, log, null, null,
            new IpServer.Callback(), false, new IpServer.Dependencies());

    /**
     * Dumps the shared log to a string so tests can search its text, which is also the assertion
     * message.
     */
    private String logged() {
        StringWriter text = new StringWriter();
        log.dump(null, new PrintWriter(text, true), null);
        return text.toString();
    }

    @Test
    public void failedStopIsLoggedAndRecorded() throws Exception {
        IpServer$1 callback = new IpServer$1(server);
        assertNotNull(Class.forName("android.net.ip.IpServer$1$Linkage", false, callback.getClass().getClassLoader()));

        callback.callback(5);

        assertTrue(logged(), logged().contains("Error stopping DHCP server: 5"));
        assertEquals(12, server.mLastError);
    }

    @Test
    public void successfulStopChangesNothing() {
        new IpServer$1(server).callback(1);

        assertFalse(logged(), logged().contains("Error stopping DHCP server"));
        assertEquals(0, server.mLastError);
    }
}
