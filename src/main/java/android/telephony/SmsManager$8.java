/*
 * Wraps one pending stored-message send as a SubscriptionResolverResult: the constructor captures
 * the message URI, service-center address, the sent and delivery intent lists and a Context, and
 * the two callbacks act on them later. onSuccess asks the ISms service to send the stored
 * multipart text for the resolved subscription id, and hands the sent intents to
 * SmsManager.access$300 if that remote call throws RemoteException. onFailure passes the context
 * and sent intents to SmsManager.access$400. No public entry point runs its body directly: each
 * goes through a static *Site method that links a CallSite once, using Robolectric's
 * InvokeDynamicSupport bootstrap and a handle to the matching $$robo$$ body, then invokes that
 * site's target. Linkage caches every site and handle in a fixed array slot, so later calls reuse
 * the same link or rethrow the same error.
 */
package android.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.telephony.ISms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"UnusedDeclaration"})
public class SmsManager$8 implements SmsManager.SubscriptionResolverResult, ShadowedObject {
    // Holds the object returned by the "initializing" call site; $$robo$init sets it at most once
    // and $$robo$getData exposes it.
    public Object __robo_data__;
    // Set only by the $$robo$$ constructor body, so it stays null if the constructor call site's
    // target never runs that body, and in instances made with the no-argument constructor.
    Uri messageUri;
    String scAddress;
    ArrayList sentIntents;
    ArrayList deliveryIntents;
    Context context;
    // Assigned directly by the public constructor before any call site runs, not by the $$robo$$
    // constructor body.
    SmsManager this$0;

    // Body reached through the constructor call site; it stores the five captured values, while
    // this$0 has already been assigned by the public constructor.
    private void $$robo$$android_telephony_SmsManager_8$__constructor__(SmsManager this$0, Uri messageUri,
            String scAddress, ArrayList sentIntents, ArrayList deliveryIntents, Context context) {
        this.messageUri = messageUri;
        this.scAddress = scAddress;
        this.sentIntents = sentIntents;
        this.deliveryIntents = deliveryIntents;
        this.context = context;
    }

    @Override
    public void onSuccess(int subId) {
        // Routes through the linked call site rather than calling the body, so the target chosen
        // at link time decides what actually runs.
        onSuccessSite(this, subId);
    }
    private final void $$robo$$android_telephony_SmsManager_8$onSuccess(int subId) {
        try {
            // Only RemoteException is caught below, so any other exception from obtaining the
            // service or from the send reaches the caller of onSuccess.
            ISms iccISms = SmsManager.getISmsServiceOrThrow();
            // The calling package name comes from ActivityThread at call time, not from the
            // captured Context.
            iccISms.sendStoredMultipartText(subId, ActivityThread.currentPackageName(),
                    this.messageUri, this.scAddress, this.sentIntents, this.deliveryIntents);
        } catch (RemoteException e) {
            Log.e("SmsManager", "sendStoredTextMessage: Couldn't send SMS - Exception: "
                    + e.getMessage());
            // Reached only when the remote send throws RemoteException; the sent intents, not the
            // delivery intents, go to access$300.
            SmsManager.access$300(this.sentIntents);
        }
    }

    @Override
    public void onFailure() {
        onFailureSite(this);
    }
    private final void $$robo$$android_telephony_SmsManager_8$onFailure() {
        // Unlike onSuccess, this path makes no remote call and logs nothing; both captured values
        // go straight to access$400.
        SmsManager.access$400(this.context, this.sentIntents);
    }

    // Forwards all six arguments unchanged to the $$robo$$ constructor body.
    private void __constructor__(SmsManager this$0, Uri messageUri, String scAddress,
            ArrayList sentIntents, ArrayList deliveryIntents, Context context) {
        $$robo$$android_telephony_SmsManager_8$__constructor__(this$0, messageUri, scAddress, sentIntents,
                deliveryIntents, context);
    }

    // Uses cell 0. On the first call it links a site named "__constructor__" from bootstrapHandle,
    // constructorType and constructorHandle; a LinkageError is kept in the cell, so every later
    // call rethrows it instead of relinking. invokeExact needs the static argument types to equal
    // constructorType exactly, (SmsManager$8, SmsManager, Uri, String, ArrayList, ArrayList,
    // Context)void, so changing a parameter here without changing constructorType throws
    // WrongMethodTypeException.
    private static void constructorSite(SmsManager$8 self, SmsManager this$0, Uri messageUri, String scAddress, ArrayList sentIntents, ArrayList deliveryIntents, Context context) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, this$0, messageUri, scAddress, sentIntents, deliveryIntents, context);
        } catch (Throwable thrown) {
            // pass always throws, so checked exceptions from the target propagate unwrapped; the
            // throw keyword itself is never reached.
            throw Linkage.pass(thrown);
        }
    }

    // Looks up the static InvokeDynamicSupport.bootstrap with an extra trailing int, (Lookup,
    // String, MethodType, MethodHandle, int)CallSite, and binds position 4 to 0. The result takes
    // the four arguments in bootstrapType, which Linkage.site supplies. Cell 1 is shared by the
    // constructor, onSuccess and onFailure sites.
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective lookup failure becomes a LinkageError, so it can be stored and
                // rethrown just like a link failure.
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Signature a four-argument bootstrap must have: lookup, name, call-site type and
    // implementation handle, returning a CallSite.
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    // Includes the receiver as the first parameter because the site is invoked with self;
    // Linkage.site rejects a site whose target type differs from this.
    private static MethodType constructorType() {
        Class[] parameters = new Class[7];
        parameters[0] = SmsManager$8.class;
        parameters[1] = SmsManager.class;
        parameters[2] = Uri.class;
        parameters[3] = String.class;
        parameters[4] = ArrayList.class;
        parameters[5] = ArrayList.class;
        parameters[6] = Context.class;
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 2. findSpecial with SmsManager$8 as the special caller binds the private body without
    // virtual dispatch and adds the receiver in front, so the handle type becomes (SmsManager$8,
    // SmsManager, Uri, String, ArrayList, ArrayList, Context)void, equal to constructorType.
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SmsManager$8.class, "$$robo$$android_telephony_SmsManager_8$__constructor__", constructorImplType(), SmsManager$8.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Leaves out the receiver, because findSpecial adds it.
    private static MethodType constructorImplType() {
        Class[] parameters = new Class[6];
        parameters[0] = SmsManager.class;
        parameters[1] = Uri.class;
        parameters[2] = String.class;
        parameters[3] = ArrayList.class;
        parameters[4] = ArrayList.class;
        parameters[5] = Context.class;
        return MethodType.methodType(void.class, parameters);
    }

    // Same linking scheme as constructorSite, using cell 3 for the site and onSuccessType
    // (SmsManager$8, int)void.
    private static void onSuccessSite(SmsManager$8 self, int subId) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSuccess", onSuccessType(), onSuccessHandle()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, subId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onSuccessType() {
        Class[] parameters = new Class[2];
        parameters[0] = SmsManager$8.class;
        parameters[1] = int.class;
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 4; yields a handle of type (SmsManager$8, int)void for the private onSuccess body.
    private static MethodHandle onSuccessHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SmsManager$8.class, "$$robo$$android_telephony_SmsManager_8$onSuccess", onSuccessImplType(), SmsManager$8.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onSuccessImplType() {
        Class[] parameters = new Class[1];
        parameters[0] = int.class;
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 5 holds the onFailure site; its only argument is the receiver.
    private static void onFailureSite(SmsManager$8 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onFailure", onFailureType(), onFailureHandle()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onFailureType() {
        Class[] parameters = new Class[1];
        parameters[0] = SmsManager$8.class;
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 6; findSpecial turns the ()void body signature into (SmsManager$8)void.
    private static MethodHandle onFailureHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(SmsManager$8.class, "$$robo$$android_telephony_SmsManager_8$onFailure", onFailureImplType(), SmsManager$8.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onFailureImplType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(void.class, parameters);
    }

    // The order matters: this$0 is stored first, then $$robo$init fills __robo_data__, and only
    // after that does the constructor call site run, so the captured fields are set last.
    public SmsManager$8(SmsManager this$0, Uri messageUri, String scAddress,
            ArrayList sentIntents, ArrayList deliveryIntents, Context context) {
        this.this$0 = this$0;
        this.$$robo$init();
        constructorSite(this, this$0, messageUri, scAddress, sentIntents, deliveryIntents, context);
    }

    // Runs only the data initialization; all captured fields and this$0 stay null.
    public SmsManager$8() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes repeated calls harmless; the init site runs at most once per
        // instance.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Cell 7. Unlike the other sites, no implementation handle is passed: the bootstrap from cell
    // 8 gets only the lookup, the name "initializing" and (SmsManager$8)Object, and the site's
    // target returns the value stored in __robo_data__.
    private static Object initSite(SmsManager$8 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 8; a three-argument bootstrap that matches initBootstrapType, with no bound int.
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class[] parameters = new Class[1];
        parameters[0] = SmsManager$8.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell each; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * Nine slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
         * onSuccess site and handle, 5 and 6 onFailure site and handle, 7 init site, 8 init
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win when threads race; returning the cell's content,
         * not the new object, makes every racer use the same link or error.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A stored error is rethrown here on each use, so a failed link fails the same way on
         * every later call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the expected MethodType. A bootstrap result that is not a CallSite, or whose
         * target type differs, is rejected; an Error passes through unchanged, and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) result).getTarget().type().equals(args[2])) {
                    return result;
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message and that exception as its cause; if the cause is already a LinkageError, that
         * cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                result = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(thrown.getMessage());
            }
            result.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
