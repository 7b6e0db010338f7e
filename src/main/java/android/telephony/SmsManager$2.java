/*
 * Carries the parameters of one text-message send and completes it once a subscription is
 * resolved: onSuccess sends through the ISms service for the given subscription id, and onFailure
 * hands the context and sent intent to SmsManager. The public constructor and both callbacks don't
 * run their bodies directly; each one dispatches through a call site linked by Robolectric's
 * InvokeDynamicSupport, whose target is a private method holding the real body. The nested Linkage
 * class keeps each call site, method handle or linkage error in one of nine shared static cells,
 * and only the first result stored per cell is reused by all instances. A new instance first gets
 * its __robo_data__ through the init call site, then runs the constructor body that copies the
 * send parameters into fields.
 */
package android.telephony;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.telephony.ISms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SmsManager$2 implements SmsManager.SubscriptionResolverResult, ShadowedObject {
    /**
     * Per-instance data returned by the init call site; set once by $$robo$init and read back
     * through $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Send parameters captured by the constructor body and read later by onSuccess and onFailure;
     * the no-argument constructor leaves them at null, false or 0.
     */
    String destinationAddress;
    String scAddress;
    String text;
    PendingIntent sentIntent;
    PendingIntent deliveryIntent;
    boolean persistMessage;
    int finalPriority;
    boolean expectMore;
    int finalValidity;
    Context context;
    SmsManager smsManager;
    
    /**
     * Real constructor body, reached only through the "__constructor__" call site. It copies every
     * argument except smsManager, which the public constructor stores before dispatch;
     * validityPeriod lands in finalValidity.
     */
    private void $$robo$$android_telephony_SmsManager_2$__constructor__(final SmsManager smsManager, final String destinationAddress, final String scAddress, final String text, final PendingIntent sentIntent, final PendingIntent deliveryIntent, final boolean persistMessage, final int finalPriority, final boolean expectMore, final int validityPeriod, final Context context) {
        this.destinationAddress = destinationAddress;
        this.scAddress = scAddress;
        this.text = text;
        this.sentIntent = sentIntent;
        this.deliveryIntent = deliveryIntent;
        this.persistMessage = persistMessage;
        this.finalPriority = finalPriority;
        this.expectMore = expectMore;
        this.finalValidity = validityPeriod;
        this.context = context;
    }
    
    /**
     * Real body of onSuccess, reached through the "onSuccess" call site.
     */
    private final void $$robo$$android_telephony_SmsManager_2$onSuccess(final int subId) {
        try {
            final ISms iSms = SmsManager.getISmsServiceOrThrow();
            // When the service lookup yields null, nothing is sent and no intent is notified.
            if (iSms != null) {
                // The caller's package comes from ActivityThread.currentPackageName(); subId is
                // the only value not taken from the fields.
                iSms.sendTextForSubscriberWithOptions(subId, ActivityThread.currentPackageName(), this.destinationAddress, this.scAddress, this.text, this.sentIntent, this.deliveryIntent, this.persistMessage, this.finalPriority, this.expectMore, this.finalValidity);
            }
        }
        catch (RemoteException e) {
            // Only RemoteException is handled here; any other exception from the service call
            // reaches the caller of onSuccess.
            Log.e("SmsManager", "sendTextMessageInternal: Couldn't send SMS, exception - " + e.getMessage());
            // After logging, sentIntent is handed to SmsManager.access$100 so the sender still
            // gets a result for the failed send.
            SmsManager.access$100(this.sentIntent);
        }
    }
    
    /**
     * Real body of onFailure, reached through the "onFailure" call site; it sends nothing itself.
     */
    private final void $$robo$$android_telephony_SmsManager_2$onFailure() {
        SmsManager.access$200(this.context, this.sentIntent);
    }
    
    /**
     * Plain forward to the constructor body with the same argument order.
     */
    private void __constructor__(final SmsManager smsManager, final String destinationAddress, final String scAddress, final String text, final PendingIntent sentIntent, final PendingIntent deliveryIntent, final boolean persistMessage, final int finalPriority, final boolean expectMore, final int validityPeriod, final Context context) {
        this.$$robo$$android_telephony_SmsManager_2$__constructor__(smsManager, destinationAddress, scAddress, text, sentIntent, deliveryIntent, persistMessage, finalPriority, expectMore, validityPeriod, context);
    }
    
    public SmsManager$2(final SmsManager smsManager, final String destinationAddress, final String scAddress, final String text, final PendingIntent sentIntent, final PendingIntent deliveryIntent, final boolean persistMessage, final int finalPriority, final boolean expectMore, final int validityPeriod, final Context context) {
        // Assigned before init and dispatch, so smsManager is already set while both of them run.
        this.smsManager = smsManager;
        // Init must come before the constructor body, so __robo_data__ exists when the body's call
        // site is first invoked.
        this.$$robo$init();
        callConstructor(this, smsManager, destinationAddress, scAddress, text, sentIntent, deliveryIntent, persistMessage, finalPriority, expectMore, validityPeriod, context);
    }
    
    @Override
    public void onSuccess(final int subId) {
        callOnSuccess(this, subId);
    }
    
    @Override
    public void onFailure() {
        callOnFailure(this);
    }
    
    /**
     * Runs only the init step, so every send field keeps its default value.
     */
    public SmsManager$2() {
        this.$$robo$init();
    }
    
    protected void $$robo$init() {
        // The null check keeps a second call from replacing data already set for this instance.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }
    }
    
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    // Links the "__constructor__" call site once and dispatches through it.
    private static void callConstructor(final SmsManager$2 callback, final SmsManager smsManager, final String destinationAddress, final String scAddress, final String text, final PendingIntent sentIntent, final PendingIntent deliveryIntent, final boolean persistMessage, final int finalPriority, final boolean expectMore, final int validityPeriod, final Context context) {
        // Cell 0 holds the "__constructor__" call site; a null cell means it hasn't been linked
        // yet.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linkage.site wraps any non-Error failure in BootstrapMethodError, a
                // LinkageError, so the catch below caches it and every later call rethrows the
                // same error. Other Errors pass through uncached, so the next call tries to link
                // again.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the argument types to match constructorType exactly; Linkage.site has
        // already checked the target type, so a mismatch can't reach here.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(callback, smsManager, destinationAddress, scAddress, text, sentIntent, deliveryIntent, persistMessage, finalPriority, expectMore, validityPeriod, context);
        }
        catch (Throwable t) {
            // The invoked body's exceptions, checked or not, reach the caller unchanged.
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 1 holds the bootstrap handle shared by the constructor, onSuccess and onFailure call
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(1)) == null) {
            try {
                // InvokeDynamicSupport.bootstrap is looked up with five parameters, the four of
                // bootstrapType plus an int. insertArguments then fixes parameter 4 to 0, so the
                // handle takes the four-argument shape that Linkage.site passes: lookup, name,
                // type and target handle.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        // A stored handle is returned, a stored error is rethrown, and null comes back only when
        // the cell holds neither.
        if (linkage.value != null) {
            return (MethodHandle)linkage.value;
        }
        if (linkage.error != null) {
            throw linkage.error;
        }
        return null;
    }
    
    /**
     * Shape shared by the site-style bootstraps: (Lookup, String, MethodType, MethodHandle)
     * returning CallSite.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = new Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    /**
     * Call-site type for the constructor: the receiver first, then the eleven constructor
     * arguments, twelve parameters in all.
     */
    private static MethodType constructorType() {
        final Class<?>[] parameters = new Class<?>[12];
        parameters[0] = SmsManager$2.class;
        parameters[1] = SmsManager.class;
        parameters[2] = String.class;
        parameters[3] = String.class;
        parameters[4] = String.class;
        parameters[5] = PendingIntent.class;
        parameters[6] = PendingIntent.class;
        parameters[7] = boolean.class;
        parameters[8] = int.class;
        parameters[9] = boolean.class;
        parameters[10] = int.class;
        parameters[11] = Context.class;
        return MethodType.methodType(void.class, parameters);
    }
    
    /**
     * Cell 2 holds a findSpecial handle on the private constructor body, so the call runs that
     * exact method without virtual dispatch.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial prepends the receiver to constructorTargetType, so its 11 parameters
                // become the 12 of constructorType, which the type check in Linkage.site requires.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SmsManager$2.class, "$$robo$$android_telephony_SmsManager_2$__constructor__", constructorTargetType(), SmsManager$2.class), null);
            }
            catch (ReflectiveOperationException t) {
                linkage = Linkage.keep(2, null, Linkage.failure(t));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        // get() rethrows a cached lookup failure on every call instead of returning null.
        return (MethodHandle)linkage.get();
    }
    
    /**
     * Constructor-body parameters without the receiver, in constructor order; this order must stay
     * in step with constructorType and the body's signature.
     */
    private static MethodType constructorTargetType() {
        final Class<?>[] parameters = new Class<?>[11];
        parameters[0] = SmsManager.class;
        parameters[1] = String.class;
        parameters[2] = String.class;
        parameters[3] = String.class;
        parameters[4] = PendingIntent.class;
        parameters[5] = PendingIntent.class;
        parameters[6] = boolean.class;
        parameters[7] = int.class;
        parameters[8] = boolean.class;
        parameters[9] = int.class;
        parameters[10] = Context.class;
        return MethodType.methodType(void.class, parameters);
    }
    
    /**
     * Same linking pattern as callConstructor, using cell 3 for the "onSuccess" call site.
     */
    private static void callOnSuccess(final SmsManager$2 callback, final int subId) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSuccess", onSuccessType(), onSuccessHandle()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(callback, subId);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType onSuccessType() {
        // Matches onSuccessTargetType after findSpecial adds the receiver: (int) becomes
        // (SmsManager$2, int).
        return MethodType.methodType(void.class, SmsManager$2.class, int.class);
    }
    
    private static MethodHandle onSuccessHandle() {
        // Cell 4 holds the handle on the private onSuccess body.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SmsManager$2.class, "$$robo$$android_telephony_SmsManager_2$onSuccess", onSuccessTargetType(), SmsManager$2.class), null);
            }
            catch (ReflectiveOperationException t) {
                linkage = Linkage.keep(4, null, Linkage.failure(t));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType onSuccessTargetType() {
        // Only the subscription id; the receiver is added by findSpecial.
        return MethodType.methodType(void.class, int.class);
    }
    
    /**
     * Same linking pattern, using cell 5 for the "onFailure" call site.
     */
    private static void callOnFailure(final SmsManager$2 callback) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onFailure", onFailureType(), onFailureHandle()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(callback);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType onFailureType() {
        // The receiver alone, which is the target's () type after findSpecial adds SmsManager$2.
        return MethodType.methodType(void.class, SmsManager$2.class);
    }
    
    private static MethodHandle onFailureHandle() {
        // Cell 6 holds the handle on the private onFailure body.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(SmsManager$2.class, "$$robo$$android_telephony_SmsManager_2$onFailure", onFailureTargetType(), SmsManager$2.class), null);
            }
            catch (ReflectiveOperationException t) {
                linkage = Linkage.keep(6, null, Linkage.failure(t));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType onFailureTargetType() {
        return MethodType.methodType(void.class, new Class<?>[0]);
    }
    
    /**
     * Cell 7 holds the "initializing" call site; unlike the other sites it gets no target handle,
     * only lookup, name and type.
     */
    private static Object callInit(final SmsManager$2 callback) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            // The (Object) cast makes the call's return type exactly Object, as invokeExact
            // requires for the (SmsManager$2)Object type of initType.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(callback);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 8 holds the handle on InvokeDynamicSupport.bootstrapInit, which takes no extra int and
     * so needs no inserted argument.
     */
    private static MethodHandle initHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(8)) == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(8, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        if (linkage.value != null) {
            return (MethodHandle)linkage.value;
        }
        if (linkage.error != null) {
            throw linkage.error;
        }
        return null;
    }
    
    /**
     * Three-parameter bootstrap shape (Lookup, String, MethodType) returning CallSite, with no
     * trailing target handle.
     */
    private static MethodType initBootstrapType() {
        final Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType initType() {
        // One receiver in, one Object out; the result becomes __robo_data__.
        return MethodType.methodType(Object.class, SmsManager$2.class);
    }
    
    // Caches each linked call site or handle, or the error from linking it, in a fixed cell.
    private static final class Linkage
    {
        /**
         * Nine cells, indexes 0 to 8, one for each call site or handle above. They are shared by
         * every instance, and a cell never changes after its first value is stored.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * Either a CallSite or a MethodHandle, depending on the cell.
         */
        final Object value;
        /**
         * Set when linking failed; get() then throws it instead of returning value.
         */
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<Linkage>(9);
        }
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        // The first result stored in a cell wins.
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // When another thread stored first, compareAndSet leaves that result in place and the
            // re-read returns it, so every caller sees the same linkage for a cell.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }
        
        Object get() {
            // A cached error is thrown again on each use, so a failed link is never retried for
            // that cell.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        // Runs a bootstrap method and checks that it yields a call site of the requested type.
        static Object site(final MethodHandle bootstrap, Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                // An instanceof check that fails also covers a null result.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed to the bootstrap after the lookup and the
                // name. Checking it here lets the invokeExact calls below rely on an exact type
                // match.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors, including LinkageErrors raised by the bootstrap or by the checks above,
                // pass through unwrapped; only non-Error throwables are wrapped.
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] must be a Class. The identity handle converts the bootstrap result
                // to that type, so a mismatch fails here.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        // Maps a reflective lookup failure to the matching linkage error.
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            // A LinkageError cause is reused as it is. Otherwise the type is chosen from the
            // exception, with IncompatibleClassChangeError as the default: for example a
            // NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is
            // that exception.
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    error = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(ex.getMessage());
                }
                // The cause chain keeps the deepest known reason: the exception's own cause when
                // it has one, else the exception itself.
                error.initCause((ex.getCause() == null) ? ex : ex.getCause());
                linkageError = error;
            }
            return linkageError;
        }
        
        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // Never returns normally. The RuntimeException return type lets callers write throw
            // Linkage.pass(t), so their catch blocks end there without declaring checked
            // exceptions.
            throw (T)thrown;
        }
    }
}
