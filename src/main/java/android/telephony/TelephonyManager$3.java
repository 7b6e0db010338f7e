/*
 * Passes number-verification events from an INumberVerificationCallback binder stub to a
 * NumberVerificationCallback, running each one on the supplied Executor. The constructor,
 * onCallReceived and onVerificationFailed forward their arguments to static link methods. Each of
 * these builds a CallSite through InvokeDynamicSupport the first time and then invokes its target.
 * The bodies are in the private $$robo$$ methods, whose handles go to the bootstrap. Linkage
 * stores each built site, handle or link failure in a numbered slot shared across instances, and
 * $$robo$init fills __robo_data__ before the constructor site runs.
 */
package android.telephony;

import android.os.Binder;

import com.android.internal.telephony.INumberVerificationCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The executor and callback fields are set only through the private constructor body. An instance
 * built with the no-argument constructor keeps both null.
 */
public class TelephonyManager$3 extends INumberVerificationCallback.Stub implements ShadowedObject {
    /**
     * Result of the initializing call site. $$robo$init assigns it while it is null, and
     * $$robo$getData returns it.
     */
    public Object __robo_data__;
    Executor executor;
    NumberVerificationCallback callback;
    /**
     * Stored by the public constructor itself and not read anywhere here.
     */
    TelephonyManager owner;

    /**
     * Runs through the constructor call site. It records executor and callback, and owner is
     * already set by the public constructor.
     */
    private void $$robo$$android_telephony_TelephonyManager_3$__constructor__(TelephonyManager owner, Executor executor, NumberVerificationCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    private final void $$robo$$android_telephony_TelephonyManager_3$onCallReceived(String phoneNumber) {
        // The binder caller identity is cleared for the execute call and restored afterwards. A
        // callback that the executor runs inline sees the cleared identity, and one run later on
        // another thread does not.
        Binder.withCleanCallingIdentity(() -> {
            this.executor.execute(() -> {
                // phoneNumber is passed through as received, including null.
                this.callback.onCallReceived(phoneNumber);
            });
        });
    }

    /**
     * Same scheduling as onCallReceived. The int reason is captured by the lambda and delivered
     * unchanged.
     */
    private final void $$robo$$android_telephony_TelephonyManager_3$onVerificationFailed(int reason) {
        Binder.withCleanCallingIdentity(() -> {
            this.executor.execute(() -> {
                this.callback.onVerificationFailed(reason);
            });
        });
    }

    private void __constructor__(TelephonyManager owner, Executor executor, NumberVerificationCallback callback) {
        $$robo$$android_telephony_TelephonyManager_3$__constructor__(owner, executor, callback);
    }

    /**
     * Order: super(), then owner, then $$robo$init to fill __robo_data__, and last the constructor
     * site with the remaining arguments. A link failure is rethrown from here.
     */
    public TelephonyManager$3(TelephonyManager owner, Executor executor, NumberVerificationCallback callback) {
        super();
        this.owner = owner;
        $$robo$init();
        linkConstructor(this, owner, executor, callback);
    }

    @Override
    public void onCallReceived(String phoneNumber) {
        // Goes through the onCallReceived site, with the receiver first to match
        // onCallReceivedType.
        linkOnCallReceived(this, phoneNumber);
    }

    @Override
    public void onVerificationFailed(int reason) {
        // Goes through the onVerificationFailed site, keeping reason as a primitive int.
        linkOnVerificationFailed(this, reason);
    }

    /**
     * Only initializes data. executor, callback and owner stay null.
     */
    public TelephonyManager$3() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The initializing site runs only while __robo_data__ is null, so the first non-null
        // result is kept for good.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 holds the shared constructor site. It is built once from bootstrapHandle,
     * __constructor__, constructorType and constructorHandle, and reused afterwards.
     */
    private static void linkConstructor(TelephonyManager$3 self, TelephonyManager owner, Executor executor, NumberVerificationCallback callback) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // The failure is kept, so every later construction rethrows it from get() without
                // running the bootstrap again.
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs exactly (TelephonyManager$3, TelephonyManager, Executor,
        // NumberVerificationCallback)void.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, owner, executor, callback);
        } catch (Throwable thrown) {
            // Throwables from the target, including checked ones, are rethrown unchanged via pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle for the constructor, onCallReceived and
     * onVerificationFailed sites. A failed lookup is cached and thrown on each get.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The handle found has a trailing int, which insertArguments binds at position 4
                // to 0. site then calls it with four arguments.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                // Converts the reflective exception to a LinkageError so that it can be stored.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    private static MethodType constructorType() {
        // Target type required of the constructor site: the receiver followed by the three
        // constructor arguments.
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$3.class, TelephonyManager.class, Executor.class, NumberVerificationCallback.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial calls the private body non-virtually. Adding the receiver as the
                // first parameter makes its type equal constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TelephonyManager$3.class, "$$robo$$android_telephony_TelephonyManager_3$__constructor__", constructorImplType(), TelephonyManager$3.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager.class, Executor.class, NumberVerificationCallback.class});
    }

    /**
     * Slot 3 holds this site and slot 4 the handle to the private onCallReceived body.
     */
    private static void linkOnCallReceived(TelephonyManager$3 self, String phoneNumber) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onCallReceived", onCallReceivedType(), onCallReceivedHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, phoneNumber);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onCallReceivedType() {
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$3.class, String.class});
    }

    private static MethodHandle onCallReceivedHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TelephonyManager$3.class, "$$robo$$android_telephony_TelephonyManager_3$onCallReceived", onCallReceivedImplType(), TelephonyManager$3.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onCallReceivedImplType() {
        return MethodType.methodType(void.class, new Class<?>[]{String.class});
    }

    /**
     * Argument evaluation fills slot 1, then slot 6 (the handle), and then slot 5 with this site.
     */
    private static void linkOnVerificationFailed(TelephonyManager$3 self, int reason) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onVerificationFailed", onVerificationFailedType(), onVerificationFailedHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, reason);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onVerificationFailedType() {
        // The int parameter must be int.class on both sides; a boxed Integer would not match.
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$3.class, int.class});
    }

    private static MethodHandle onVerificationFailedHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(TelephonyManager$3.class, "$$robo$$android_telephony_TelephonyManager_3$onVerificationFailed", onVerificationFailedImplType(), TelephonyManager$3.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onVerificationFailedImplType() {
        return MethodType.methodType(void.class, new Class<?>[]{int.class});
    }

    /**
     * Slot 7 is the initializing site. It is built from initHandle with only lookup, name and
     * initType, and its result becomes __robo_data__.
     */
    private static Object linkInitializing(TelephonyManager$3 self) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            // The cast to Object keeps the call's type equal to initType for invokeExact.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // Slot 8 caches bootstrapInit, typed (Lookup, String, MethodType)CallSite, with
                // nothing bound.
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[]{TelephonyManager$3.class});
    }

    // Lazily resolved call sites and method handles, one slot per link; a failed link keeps its error.
    private static final class Linkage {
        /**
         * Nine slots, 0 to 8: three for the constructor, one shared bootstrap, two each for the
         * two callback methods, and one for the init site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot. Racing threads all return the first stored
            // Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every get, so the failure repeats for each later call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable bsme) {
                throw new BootstrapMethodError(bsme);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // In every call here, args[2] is the requested MethodType.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target type that does not match is rejected at link time, not later on each
                // invokeExact.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors propagate unchanged. Other throwables, such as the two exceptions above,
                // are wrapped in BootstrapMethodError and stored by the callers.
                throw e;
            } catch (Throwable bsme) {
                throw new BootstrapMethodError(bsme);
            }
        }

        /**
         * Passes a LinkageError cause through. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, or IncompatibleClassChangeError
         * for any other type.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // For example, a NoSuchFieldException whose cause is null yields a NoSuchFieldError
            // caused by that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable rethrown) throws T {
            throw (T) rethrown;
        }
    }
}
