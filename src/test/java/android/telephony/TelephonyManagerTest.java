/*
 * Checks that telephony callback wrappers, each built around an executor and an app callback, pass
 * every result and error on to the app callback, and that a USSD result sent to a receiver reaches
 * the USSD callback. The executor is queued::add, so a wrapper's work lands in queued instead of
 * running; runQueued then runs it, which lets a test prove nothing reached the app before the
 * executor ran. App callbacks append the method name and arguments to received, and tests compare
 * that flat list against the expected one. Most tests also check that the wrapper's class has a
 * nested Linkage class.
 */
package android.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelableException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelephonyManagerTest {
    /**
     * The manager handed to every wrapper; the USSD tests expect this same instance to come back
     * as the callback's manager argument.
     */
    private final TelephonyManager telephony = (TelephonyManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Work the wrappers gave to the executor, in submission order; none of it runs until
     * runQueued.
     */
    private final List<Runnable> queued = new ArrayList<>();
    /** What the app's callback got: the method's name, then its arguments. */
    private final List<Object> received = new ArrayList<>();

    /**
     * Shared by both cell-info wrappers; onError appends three entries, so one onCellInfo and one
     * onError give five in all.
     */
    private final TelephonyManager.CellInfoCallback cellInfoCallback = new TelephonyManager.CellInfoCallback() {
        @Override
        public void onCellInfo(List<CellInfo> cellInfo) {
            received.addAll(Arrays.asList("onCellInfo", cellInfo));
        }

        @Override
        public void onError(int errorCode, Throwable detail) {
            received.addAll(Arrays.asList("onError", errorCode, detail));
        }
    };

    /**
     * Loads, without initializing it, the class named after the callback's runtime class plus
     * "$Linkage" from the same class loader; Class.forName throws ClassNotFoundException if it is
     * absent, so the test fails right here.
     */
    private static void assertProjectCopy(Object callback) throws ClassNotFoundException {
        assertNotNull(Class.forName(callback.getClass().getName() + "$Linkage", false, callback.getClass().getClassLoader()));
    }

    private void runQueued() {
        // Checked before running anything, so a wrapper that called the app directly instead of
        // going through the executor fails here.
        assertTrue(received.isEmpty());
        queued.forEach(Runnable::run);
    }

    private void assertCellInfoAndErrorReachTheCallback(ICellInfoCallback callback) throws Exception {
        assertProjectCopy(callback);
        List<CellInfo> cells = new ArrayList<>();
        Throwable cause = new IllegalStateException("modem timed out");

        callback.onCellInfo(cells);
        // The detail is wrapped in a ParcelableException, yet index 4 must hold the inner cause
        // itself, so the wrapper has to unwrap it.
        callback.onError(TelephonyManager.CellInfoCallback.ERROR_MODEM_ERROR, new ParcelableException(cause));

        runQueued();
        // Five entries: "onCellInfo", the list, "onError", the error code and the cause.
        assertEquals(5, received.size());
        // assertSame: the very list passed in is handed on, not a copy.
        assertSame(cells, received.get(1));
        assertEquals(Arrays.asList("onCellInfo", cells, "onError", TelephonyManager.CellInfoCallback.ERROR_MODEM_ERROR),
                received.subList(0, 4));
        assertSame(cause, received.get(4));
    }

    @Test
    public void cellInfoReachesTheCallbackOnTheExecutor() throws Exception {
        assertCellInfoAndErrorReachTheCallback(new TelephonyManager$1(telephony, queued::add, cellInfoCallback));
    }

    @Test
    public void cellInfoForAWorkSourceReachesTheCallbackOnTheExecutor() throws Exception {
        assertCellInfoAndErrorReachTheCallback(new TelephonyManager$2(telephony, queued::add, cellInfoCallback));
    }

    @Test
    public void numberVerificationReachesTheCallbackOnTheExecutor() throws Exception {
        TelephonyManager$3 callback = new TelephonyManager$3(telephony, queued::add, new NumberVerificationCallback() {
            @Override
            public void onCallReceived(String phoneNumber) {
                received.addAll(Arrays.asList("onCallReceived", phoneNumber));
            }

            @Override
            public void onVerificationFailed(int reason) {
                received.addAll(Arrays.asList("onVerificationFailed", reason));
            }
        });
        assertProjectCopy(callback);

        callback.onCallReceived("5551234");
        callback.onVerificationFailed(NumberVerificationCallback.REASON_TIMED_OUT);

        runQueued();
        // Entries follow call order because runQueued runs the tasks in the order they were
        // queued.
        assertEquals(Arrays.asList("onCallReceived", "5551234", "onVerificationFailed",
                NumberVerificationCallback.REASON_TIMED_OUT), received);
    }

    private TelephonyManager$4 ussdReceiver() {
        // The second argument is null, and the tests read received straight after send with no
        // queue to run, so the callback is called within send itself.
        return new TelephonyManager$4(telephony, null, new TelephonyManager.UssdResponseCallback() {
            @Override
            public void onReceiveUssdResponse(TelephonyManager manager, String request, CharSequence response) {
                received.addAll(Arrays.asList("onReceiveUssdResponse", manager, request, response));
            }

            @Override
            public void onReceiveUssdResponseFailed(TelephonyManager manager, String request, int failureCode) {
                received.addAll(Arrays.asList("onReceiveUssdResponseFailed", manager, request, failureCode));
            }
        }, telephony);
    }

    /**
     * Wraps a UssdResponse under the key "USSD_RESPONSE", the form in which send takes the result.
     */
    private static Bundle ussdResponse(String request, CharSequence message) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("USSD_RESPONSE", new UssdResponse(request, message));
        return bundle;
    }

    @Test
    public void ussdResponseReachesTheCallback() throws Exception {
        TelephonyManager$4 receiver = ussdReceiver();
        assertProjectCopy(receiver);

        // With result code 100 the receiver takes the success path, passing the response's request
        // and message to onReceiveUssdResponse.
        receiver.send(100, ussdResponse("*100#", "Balance: 10"));

        assertEquals(Arrays.asList("onReceiveUssdResponse", telephony, "*100#", "Balance: 10"), received);
    }

    @Test
    public void ussdFailureCodeReachesTheCallbackAndANullResponseIsRefused() {
        TelephonyManager$4 receiver = ussdReceiver();

        // With result code -1 the failure path is taken: the request still comes from the
        // response, the message is dropped, and -1 is passed on as the failure code.
        receiver.send(-1, ussdResponse("*100#", ""));

        assertEquals(Arrays.asList("onReceiveUssdResponseFailed", telephony, "*100#", -1), received);
        // A null bundle is refused with a NullPointerException carrying exactly this message.
        NullPointerException refused = assertThrows(NullPointerException.class, () -> receiver.send(100, null));
        assertEquals("ussdResponse cannot be null.", refused.getMessage());
    }

    @Test
    public void opportunisticDataResultReachesTheConsumerOnTheExecutor() throws Exception {
        // The consumer is received::add, so the result code is the only entry.
        TelephonyManager$5 callback = new TelephonyManager$5(telephony, queued::add, received::add);
        assertProjectCopy(callback);

        callback.onComplete(TelephonyManager.SET_OPPORTUNISTIC_SUB_SUCCESS);

        runQueued();
        assertEquals(List.of(TelephonyManager.SET_OPPORTUNISTIC_SUB_SUCCESS), received);
    }

    @Test
    public void availableNetworksResultReachesTheConsumerOnTheExecutor() throws Exception {
        TelephonyManager$6 callback = new TelephonyManager$6(telephony, queued::add, received::add);
        assertProjectCopy(callback);

        callback.onComplete(TelephonyManager.UPDATE_AVAILABLE_NETWORKS_INVALID_ARGUMENTS);

        runQueued();
        assertEquals(List.of(TelephonyManager.UPDATE_AVAILABLE_NETWORKS_INVALID_ARGUMENTS), received);
    }

    @Test
    public void resultWithoutExecutorOrConsumerIsDropped() {
        // Each wrapper lacks either the executor or the consumer; onComplete must then neither
        // throw, queue work nor call a consumer.
        new TelephonyManager$5(telephony, null, received::add).onComplete(0);
        new TelephonyManager$5(telephony, queued::add, null).onComplete(0);
        new TelephonyManager$6(telephony, null, received::add).onComplete(0);
        new TelephonyManager$6(telephony, queued::add, null).onComplete(0);

        assertTrue(queued.isEmpty());
        assertTrue(received.isEmpty());
    }
}
