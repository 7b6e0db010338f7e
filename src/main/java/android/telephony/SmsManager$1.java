/*
 * Holds the arguments of one text-message send and, once a subscription is chosen, either sends
 * the text through the ISms service for that subscription id or reports failure on the sent
 * intent. Each public entry point (the argument constructor, onSuccess, onFailure and the data
 * initializer) runs no body itself: a static invoker links, on first use, a CallSite built by
 * InvokeDynamicSupport and then calls that site's current target, which is given a handle to the
 * matching private $$robo$$ method. The nested Linkage class caches each handle, call site or
 * linking error in one slot of a nine-cell array, so later calls reuse it. The argument
 * constructor stores this$0 and fills __robo_data__ before it dispatches the constructor body.
 */
package android.telephony;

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

public class SmsManager$1 implements SmsManager.SubscriptionResolverResult, ShadowedObject {
    /**
     * Per-instance data from initializing; null until $$robo$init first runs, then kept for the
     * life of the object.
     */
    public Object __robo_data__;
    /**
     * Set directly by the public constructor, not by the private constructor body, which ignores
     * its own this$0 parameter.
     */
    SmsManager this$0;
    /**
     * The val$ fields are written only by the private constructor body and read by the onSuccess
     * and onFailure bodies.
     */
    String val$destinationAddress;
    PendingIntent val$deliveryIntent;
    String val$packageName;
    boolean val$persistMessage;
    Context val$context;
    String val$scAddress;
    String val$text;
    PendingIntent val$sentIntent;

    /**
     * Copies the eight send arguments into the val$ fields; reached only through the call site
     * linked in construct.
     */
    private void $$robo$$android_telephony_SmsManager_1$__constructor__(final SmsManager this$0, final String val$packageName, final String val$destinationAddress, final String val$scAddress, final String val$text, final PendingIntent val$sentIntent, final PendingIntent val$deliveryIntent, final boolean val$persistMessage, final Context val$context) {
        this.val$packageName = val$packageName;
        this.val$destinationAddress = val$destinationAddress;
        this.val$scAddress = val$scAddress;
        this.val$text = val$text;
        this.val$sentIntent = val$sentIntent;
        this.val$deliveryIntent = val$deliveryIntent;
        this.val$persistMessage = val$persistMessage;
        this.val$context = val$context;
    }

    /**
     * subId goes as the first argument of sendTextForSubscriber. Only RemoteException is caught; it
     * is logged and the sent intent is passed to access$100, while any other exception propagates.
     */
    private final void $$robo$$android_telephony_SmsManager_1$onSuccess(final int subId) {
        // The service lookup sits outside the try, so if it throws, sentIntent is never passed to
        // access$100.
        final ISms iSms = SmsManager.getISmsServiceOrThrow();
        try {
            iSms.sendTextForSubscriber(subId, this.val$packageName, this.val$destinationAddress, this.val$scAddress, this.val$text, this.val$sentIntent, this.val$deliveryIntent, this.val$persistMessage);
        }
        catch (RemoteException ex) {
            Log.e("SmsManager", "sendTextMessageInternal: Couldn't send SMS, exception - " + ex.getMessage());
            SmsManager.access$100(this.val$sentIntent);
        }
    }

    /**
     * Passes the stored context and sent intent to access$200; this body runs only through the
     * site linked in invokeOnFailure.
     */
    private final void $$robo$$android_telephony_SmsManager_1$onFailure() {
        SmsManager.access$200(this.val$context, this.val$sentIntent);
    }

    /**
     * Forwards the same nine arguments, unchanged and in the same order, to the private
     * constructor body.
     */
    private void __constructor__(final SmsManager smsManager, final String packageName, final String destinationAddress, final String scAddress, final String text, final PendingIntent sentIntent, final PendingIntent deliveryIntent, final boolean persistMessage, final Context context) {
        $$robo$$android_telephony_SmsManager_1$__constructor__(smsManager, packageName, destinationAddress, scAddress, text, sentIntent, deliveryIntent, persistMessage, context);
    }

    /**
     * this$0 is set and the data slot is filled before construct runs, so both are in place when
     * the linked site's target first runs.
     */
    public SmsManager$1(final SmsManager smsManager, final String packageName, final String destinationAddress, final String scAddress, final String text, final PendingIntent sentIntent, final PendingIntent deliveryIntent, final boolean persistMessage, final Context context) {
        this.this$0 = smsManager;
        $$robo$init();
        construct(this, smsManager, packageName, destinationAddress, scAddress, text, sentIntent, deliveryIntent, persistMessage, context);
    }

    /**
     * Runs the send body through the call site in cell 3 rather than calling it directly.
     */
    public void onSuccess(final int subId) {
        invokeOnSuccess(this, subId);
    }

    /**
     * Runs the failure body through the call site in cell 5.
     */
    public void onFailure() {
        invokeOnFailure(this);
    }

    /**
     * Fills only the data slot; every val$ field and this$0 stay null or false.
     */
    public SmsManager$1() {
        $$robo$init();
    }

    /**
     * The null check makes repeat calls a no-op, so calling it from both constructors and
     * elsewhere never replaces existing data.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 holds the constructor call site; the first call links it and later calls reuse it, or
     * rethrow the cached error.
     */
    private static void construct(final SmsManager$1 instance, final SmsManager manager, final String packageName, final String destinationAddress, final String scAddress, final String text, final PendingIntent sentIntent, final PendingIntent deliveryIntent, final boolean persistMessage, final Context context) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The site is checked to have exactly constructorType, the ten types matching the
                // invokeExact call below.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            }
            catch (LinkageError linkageError) {
                // site turns any non-Error throwable into a BootstrapMethodError, a LinkageError,
                // so every bootstrap failure but other Errors is cached here and rethrown on each
                // later call.
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the static argument types to equal constructorType exactly; the
        // declared parameter types already do, so no casts are needed.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, manager, packageName, destinationAddress, scAddress, text, sentIntent, deliveryIntent, persistMessage, context);
        }
        catch (Throwable t) {
            // pass rethrows the target's Throwable unchanged, checked ones included, without
            // wrapping.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 holds one bootstrap handle that all three method sites share: the constructor,
     * onSuccess and onFailure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The bootstrap takes a lookup, a name, the call type and the target handle, the
                // four values that site passes for each intercepted method, then 0: the method is not native.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            }
            catch (ReflectiveOperationException ex) {
                // A failed reflective lookup is stored as the matching LinkageError, so every
                // later call fails the same way.
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * The four leading bootstrap parameters; the int parameter is appended where bootstrapHandle
     * looks the method up.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
    }

    /**
     * The call-site type: receiver first, then the nine constructor arguments.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class[] { SmsManager$1.class, SmsManager.class, String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, boolean.class, Context.class });
    }

    /**
     * Cell 2 holds the direct handle to the private constructor body.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller binds straight to the private method,
                // without virtual dispatch. The handle gains the receiver as its first parameter,
                // so the 9 types of constructorTargetType become the 10 of constructorType that the
                // call site expects.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SmsManager$1.class, "$$robo$$android_telephony_SmsManager_1$__constructor__", constructorTargetType(), SmsManager$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Parameter types of the private body without the receiver; findSpecial adds it.
     */
    private static MethodType constructorTargetType() {
        return MethodType.methodType(void.class, new Class[] { SmsManager.class, String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, boolean.class, Context.class });
    }

    /**
     * Same linking pattern as construct, using cells 3 and 4.
     */
    private static void invokeOnSuccess(final SmsManager$1 instance, final int subId) {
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
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, subId);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onSuccessType() {
        return MethodType.methodType(void.class, new Class[] { SmsManager$1.class, int.class });
    }

    /**
     * Cell 4 holds the direct handle to the private onSuccess body.
     */
    private static MethodHandle onSuccessHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SmsManager$1.class, "$$robo$$android_telephony_SmsManager_1$onSuccess", onSuccessTargetType(), SmsManager$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(4, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * The receiver is absent here; after findSpecial the handle becomes (SmsManager$1, int)void,
     * equal to onSuccessType as site demands.
     */
    private static MethodType onSuccessTargetType() {
        return MethodType.methodType(void.class, new Class[] { int.class });
    }

    /**
     * Same pattern again, using cells 5 and 6.
     */
    private static void invokeOnFailure(final SmsManager$1 instance) {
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
            ((CallSite)linkage.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onFailureType() {
        return MethodType.methodType(void.class, new Class[] { SmsManager$1.class });
    }

    /**
     * Cell 6 holds the direct handle to the private onFailure body.
     */
    private static MethodHandle onFailureHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(SmsManager$1.class, "$$robo$$android_telephony_SmsManager_1$onFailure", onFailureTargetType(), SmsManager$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(6, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType onFailureTargetType() {
        return MethodType.methodType(void.class, new Class[0]);
    }

    /**
     * Links cell 7 with the three-argument init bootstrap and no target handle, then asks the site
     * for this instance's data.
     */
    private static Object initializing(final SmsManager$1 instance) {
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
            // The (Object) cast makes invokeExact's symbolic type (SmsManager$1)Object, equal to
            // initType; without it the call fails with WrongMethodTypeException.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 8 holds bootstrapInit as found, with no extra argument inserted.
     */
    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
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
        return (MethodHandle)linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[] { SmsManager$1.class });
    }

    // Caches linked call sites and method handles, one cell per link, keeping the first result or error
    private static final class Linkage
    {
        /**
         * Nine slots, indices 0 to 8, each written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        /**
         * One of value or error is meant to be set; get checks error first.
         */
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result. If two threads link cell 3 at once, both
         * build a site but only one is stored, and both return and use that stored one.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments are the lookup, name, type and any target handle, passed to the bootstrap in
         * that order.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a site whose target differs is
                // rejected before it is ever cached.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, then converts its
         * result to the class in arguments[2] through an identity handle's invoke, which casts it.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * If the cause is already a LinkageError it is returned as is. A NoSuchMethodException
         * without a cause, for example, becomes a NoSuchMethodError with the same message and that
         * exception as its cause.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for the
            // three known exception kinds.
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * The unchecked cast to T lets a checked Throwable be rethrown undeclared; callers write
         * throw pass(t) to satisfy the compiler, but pass never returns.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }

        static {
            // Sized to the nine cells 0 to 8 used above; an index past 8 would throw
            // IndexOutOfBoundsException.
            cells = new AtomicReferenceArray<>(9);
        }
    }
}
