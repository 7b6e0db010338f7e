/*
 * Tests the SmsManager callbacks $1, $2, $3, $5, $8 and $9 by calling onSuccess with a
 * subscription id or onFailure. A proxy ISms registered as "isms" records each method name and its
 * arguments in sent, so a test compares the exact service call. Sent intents broadcast SENT to a
 * receiver that records the result code and a noDefault flag in heard, read after idling the main
 * looper. The failure tests use an ISms that throws RemoteException, or call onFailure, and expect
 * RESULT_ERROR_GENERIC_FAILURE for each sent intent.
 */
package android.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.CursorWindow;
import android.net.Uri;
import android.os.RemoteException;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class SmsManagerTest {
    /**
     * Action of every sent intent; the receiver registered in the constructor listens for it
     * alone.
     */
    private static final String SENT = "android.telephony.SmsManagerTest.SENT";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SmsManager manager = SmsManager.getDefault();
    /**
     * Request code 1; sentIntent(3) later gives a second, distinct sent intent on the same action
     * for tests that expect two results.
     */
    private final PendingIntent sentIntent = sentIntent(1);
    private final PendingIntent deliveryIntent = PendingIntent.getBroadcast(context, 2, new Intent("DELIVERED"), 0);
    /** What reached the "isms" service: the method's name, then its arguments. */
    private final List<Object> sent = new ArrayList<>();
    /** What the sent intents received: the result code, and whether no default SMS app was set. */
    private final List<String> heard = new ArrayList<>();

    /**
     * Registered at construction, so every test, with or without isms, hears sent-intent results.
     */
    public SmsManagerTest() {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Result code as text, with " noDefault" added when the intent's noDefault extra
                // is true.
                heard.add(getResultCode() + (intent.getBooleanExtra("noDefault", false) ? " noDefault" : ""));
            }
        }, new IntentFilter(SENT));
    }

    private PendingIntent sentIntent(int requestCode) {
        return PendingIntent.getBroadcast(context, requestCode, new Intent(SENT), 0);
    }

    /** Registers a recording ISms as "isms"; a failing one throws RemoteException instead. */
    private void registerIsms(boolean failing) {
        // Marked available here; the test without an SMS service marks isms unavailable instead.
        ShadowServiceManager.setServiceAvailability("isms", true);
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (proxy, method, args) -> {
                    if (failing) {
                        throw new RemoteException("isms is down");
                    }
                    sent.add(method.getName());
                    sent.addAll(Arrays.asList(args));
                    return null;
                }));
    }

    /**
     * Broadcasts are delivered on the main looper, so it is idled before results are read.
     */
    private List<String> heard() {
        ShadowLooper.idleMainLooper();
        return heard;
    }

    /**
     * Its constructor arguments after the manager, up to the boolean, reappear in order after the
     * subscription id in the sendTextForSubscriber call.
     */
    private SmsManager$1 text() {
        return new SmsManager$1(manager, "com.example.sender", "5551234", "5550000", "hello", sentIntent,
                deliveryIntent, true, context);
    }

    /**
     * Two-part body with one delivery intent; the caller supplies one or two sent intents.
     */
    private SmsManager$3 multipart(List<PendingIntent> sentIntents) {
        return new SmsManager$3(manager, "com.example.sender", "5551234", "5550000", List.of("hel", "lo"),
                sentIntents, List.of(deliveryIntent), false, context);
    }

    @Test
    public void textIsSentForTheResolvedSubscription() throws Exception {
        registerIsms(false);
        SmsManager$1 callback = text();
        assertNotNull(Class.forName("android.telephony.SmsManager$1$Linkage", false, callback.getClass().getClassLoader()));

        // 3 stands for the resolved subscription id and must be the first argument the service
        // gets.
        callback.onSuccess(3);

        assertEquals(Arrays.asList("sendTextForSubscriber", 3, "com.example.sender", "5551234", "5550000", "hello",
                sentIntent, deliveryIntent, true), sent);
    }

    @Test
    public void textWithOptionsIsSentFromTheCurrentPackage() throws Exception {
        registerIsms(false);
        SmsManager$2 callback = new SmsManager$2(manager, "5551234", "5550000", "hello", sentIntent, deliveryIntent,
                false, 2, true, 600, context);
        assertNotNull(Class.forName("android.telephony.SmsManager$2$Linkage", false, callback.getClass().getClassLoader()));

        callback.onSuccess(4);

        // $2 is given no package, so the package sent is the current one, which the next assertion
        // ties to the application's package.
        assertEquals(Arrays.asList("sendTextForSubscriberWithOptions", 4, ActivityThread.currentPackageName(), "5551234",
                "5550000", "hello", sentIntent, deliveryIntent, false, 2, true, 600), sent);
        assertEquals(context.getPackageName(), ActivityThread.currentPackageName());
    }

    @Test
    public void withoutAnSmsServiceTextWithOptionsSendsNothing() {
        ShadowServiceManager.setServiceAvailability("isms", false);
        SmsManager$2 callback = new SmsManager$2(manager, "5551234", "5550000", "hello", sentIntent, deliveryIntent,
                false, 2, true, 600, context);

        // With isms unavailable, onSuccess throws UnsupportedOperationException and fires no sent
        // intent.
        assertThrows(UnsupportedOperationException.class, () -> callback.onSuccess(4));

        assertTrue(heard().isEmpty());
    }

    @Test
    public void multipartTextIsSentForTheResolvedSubscription() throws Exception {
        registerIsms(false);
        SmsManager$3 callback = multipart(List.of(sentIntent));
        assertNotNull(Class.forName("android.telephony.SmsManager$3$Linkage", false, callback.getClass().getClassLoader()));

        callback.onSuccess(5);

        assertEquals(Arrays.asList("sendMultipartTextForSubscriber", 5, "com.example.sender", "5551234", "5550000",
                List.of("hel", "lo"), List.of(sentIntent), List.of(deliveryIntent), false), sent);
    }

    @Test
    public void dataMessageGoesToAnUnsignedPort() throws Exception {
        registerIsms(false);
        byte[] data = {1, 2, 3};
        // The short -1 has all 16 bits set; read as unsigned it is 65535, the value the service
        // must receive.
        SmsManager$5 callback = new SmsManager$5(manager, "5551234", "5550000", (short) -1, data, sentIntent,
                deliveryIntent, context);
        assertNotNull(Class.forName("android.telephony.SmsManager$5$Linkage", false, callback.getClass().getClassLoader()));

        callback.onSuccess(6);

        assertEquals(Arrays.asList("sendDataForSubscriber", 6, ActivityThread.currentPackageName(), "5551234", "5550000",
                65535, data, sentIntent, deliveryIntent), sent);
    }

    @Test
    public void storedMultipartTextIsSentForTheResolvedSubscription() throws Exception {
        registerIsms(false);
        Uri message = Uri.parse("content://sms/7");
        ArrayList<PendingIntent> sentIntents = new ArrayList<>(List.of(sentIntent));
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<>(List.of(deliveryIntent));
        SmsManager$8 callback = new SmsManager$8(manager, message, "5550000", sentIntents, deliveryIntents, context);
        assertNotNull(Class.forName("android.telephony.SmsManager$8$Linkage", false, callback.getClass().getClassLoader()));

        callback.onSuccess(7);

        assertEquals(Arrays.asList("sendStoredMultipartText", 7, ActivityThread.currentPackageName(), message, "5550000",
                sentIntents, deliveryIntents), sent);
    }

    @Test
    public void financialMessagesReachTheCallbackOnTheExecutor() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        List<String> bodies = new ArrayList<>();
        // queued::add is the executor, so the financial callback runs only when the queue is
        // drained.
        SmsManager$9 callback = new SmsManager$9(manager, queued::add, new SmsManager.FinancialSmsCallback() {
            @Override
            public void onFinancialSmsMessages(CursorWindow messages) {
                bodies.add(messages.getString(0, 0));
            }
        });
        assertNotNull(Class.forName("android.telephony.SmsManager$9$Linkage", false, callback.getClass().getClassLoader()));
        // One column and one row whose cell (0, 0) holds the body the callback reads back.
        CursorWindow window = new CursorWindow("financial");
        window.setNumColumns(1);
        window.allocRow();
        window.putString("Your balance is 10", 0, 0);

        callback.onGetSmsMessagesForFinancialApp(window);

        assertTrue(bodies.isEmpty());
        queued.forEach(Runnable::run);
        assertEquals(List.of("Your balance is 10"), bodies);
    }

    @Test
    public void remoteFailureIsAGenericErrorForTheSentIntent() {
        registerIsms(true);

        // Every ISms call throws, so the single sent intent reports a generic failure without the
        // noDefault flag.
        text().onSuccess(3);

        assertEquals(List.of(String.valueOf(SmsManager.RESULT_ERROR_GENERIC_FAILURE)), heard());
    }

    @Test
    public void unresolvedSubscriptionTellsTheSentIntentNoDefaultIsSet() {
        // No isms is registered here; onFailure alone marks the sent intent with noDefault.
        text().onFailure();

        assertEquals(List.of(SmsManager.RESULT_ERROR_GENERIC_FAILURE + " noDefault"), heard());
    }

    @Test
    public void remoteFailureIsAGenericErrorForEverySentIntent() {
        registerIsms(true);

        // With two sent intents the failure must reach each one, so two results are heard.
        multipart(List.of(sentIntent, sentIntent(3))).onSuccess(5);

        String generic = String.valueOf(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(List.of(generic, generic), heard());
    }

    @Test
    public void unresolvedSubscriptionTellsEverySentIntentNoDefaultIsSet() {
        multipart(List.of(sentIntent, sentIntent(3))).onFailure();

        String noDefault = SmsManager.RESULT_ERROR_GENERIC_FAILURE + " noDefault";
        assertEquals(List.of(noDefault, noDefault), heard());
    }
}
