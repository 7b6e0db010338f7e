/*
 * Receives cell-info results on an ICellInfoCallback binder stub and passes each one to a
 * TelephonyManager.CellInfoCallback through the caller's Executor. The constructor, onCellInfo and
 * onError each forward their arguments to a static link method. That method builds a CallSite
 * through InvokeDynamicSupport on first use and invokes its target. The private $$robo$$ methods
 * hold the bodies, and their handles are passed to the bootstrap. Linkage keeps every built site,
 * handle or link failure in a numbered slot shared by all instances, and $$robo$init must fill
 * __robo_data__ before the constructor site runs.
 */
package android.telephony;

import android.os.Binder;
import android.os.ParcelableException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Only the private constructor body sets executor and callback, so both are null on an instance
 * built with the no-argument constructor.
 */
public class TelephonyManager$2 extends ICellInfoCallback.Stub implements ShadowedObject {
    /**
     * Holds what the initializing call site returned. It is set by $$robo$init while still null
     * and returned by $$robo$getData.
     */
    public Object __robo_data__;
    Executor executor;
    TelephonyManager.CellInfoCallback callback;
    /**
     * Set directly by the public constructor, not by the private body, and never read here.
     */
    TelephonyManager owner;

    /**
     * Reached through the constructor call site. It keeps executor and callback, and leaves owner
     * to the public constructor, which has already stored it.
     */
    private void $$robo$$android_telephony_TelephonyManager_2$__constructor__(TelephonyManager owner, Executor executor, TelephonyManager.CellInfoCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    private final void $$robo$$android_telephony_TelephonyManager_2$onCellInfo(List<CellInfo> cellInfo) {
        // The binder caller identity is cleared only for the execute call and restored after it. A
        // callback that the executor schedules for later is outside that scope, while one it runs
        // inline is inside it.
        Binder.withCleanCallingIdentity(() -> {
            this.executor.execute(() -> {
                // The received list goes to the callback as it is, with no copy or null check.
                this.callback.onCellInfo(cellInfo);
            });
        });
    }

    /**
     * Same path as onCellInfo. detail.getCause() runs inside the task, so detail has to be
     * non-null, or the failure happens on the executor's thread.
     */
    private final void $$robo$$android_telephony_TelephonyManager_2$onError(int error, ParcelableException detail) {
        Binder.withCleanCallingIdentity(() -> {
            this.executor.execute(() -> {
                this.callback.onError(error, detail.getCause());
            });
        });
    }

    private void __constructor__(TelephonyManager owner, Executor executor, TelephonyManager.CellInfoCallback callback) {
        $$robo$$android_telephony_TelephonyManager_2$__constructor__(owner, executor, callback);
    }

    /**
     * Steps run in a fixed order: super(), storing owner, $$robo$init filling __robo_data__, and
     * then the constructor site with executor and callback. A link failure propagates out of this
     * constructor.
     */
    public TelephonyManager$2(TelephonyManager owner, Executor executor, TelephonyManager.CellInfoCallback callback) {
        super();
        this.owner = owner;
        $$robo$init();
        linkConstructor(this, owner, executor, callback);
    }

    @Override
    public void onCellInfo(List<CellInfo> cellInfo) {
        // Forwards to the onCellInfo site. The receiver comes first, as onCellInfoType requires.
        linkOnCellInfo(this, cellInfo);
    }

    @Override
    public void onError(int error, ParcelableException detail) {
        // error stays a primitive int to match onErrorType exactly under invokeExact.
        linkOnError(this, error, detail);
    }

    /**
     * Initializes data only, so executor, callback and owner remain null.
     */
    public TelephonyManager$2() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The initializing site runs only while __robo_data__ is null, so a repeated call keeps
        // the first value. A null result would let the next call run it again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 caches the shared constructor site. It is built on first use from bootstrapHandle,
     * __constructor__, constructorType and constructorHandle.
     */
    private static void linkConstructor(TelephonyManager$2 self, TelephonyManager owner, Executor executor, TelephonyManager.CellInfoCallback callback) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // The error is kept in the slot, so later calls throw it again from get() instead
                // of relinking.
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the argument types to match constructorType exactly: receiver, owner,
        // executor and callback, returning void.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, owner, executor, callback);
        } catch (Throwable thrown) {
            // Whatever the target throws, checked or unchecked, leaves through pass unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle used by the constructor, onCellInfo and onError sites. A
     * failed lookup is cached and rethrown by get().
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // bootstrap is found with an extra trailing int parameter, and insertArguments
                // fixes that parameter (position 4) to 0. That leaves (Lookup, String, MethodType,
                // MethodHandle)CallSite for site to call.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                // The reflective exception is mapped to a LinkageError so that it fits the slot's
                // error field.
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
        // The constructor site's target must have exactly this type: the receiver followed by the
        // constructor's three arguments.
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$2.class, TelephonyManager.class, Executor.class, TelephonyManager.CellInfoCallback.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as the special caller reaches the private body
                // directly. The resulting type adds the receiver at the front and so equals
                // constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TelephonyManager$2.class, "$$robo$$android_telephony_TelephonyManager_2$__constructor__", constructorImplType(), TelephonyManager$2.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager.class, Executor.class, TelephonyManager.CellInfoCallback.class});
    }

    /**
     * List is raw here to match List.class in onCellInfoType. The site is kept in slot 3 and its
     * target handle in slot 4.
     */
    private static void linkOnCellInfo(TelephonyManager$2 self, List cellInfo) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onCellInfo", onCellInfoType(), onCellInfoHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, cellInfo);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onCellInfoType() {
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$2.class, List.class});
    }

    private static MethodHandle onCellInfoHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TelephonyManager$2.class, "$$robo$$android_telephony_TelephonyManager_2$onCellInfo", onCellInfoImplType(), TelephonyManager$2.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onCellInfoImplType() {
        return MethodType.methodType(void.class, new Class<?>[]{List.class});
    }

    /**
     * Left-to-right evaluation fills slot 1, then slot 6 (the onError handle), and finally slot 5
     * with this site.
     */
    private static void linkOnError(TelephonyManager$2 self, int error, ParcelableException detail) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onError", onErrorType(), onErrorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, error, detail);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onErrorType() {
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$2.class, int.class, ParcelableException.class});
    }

    private static MethodHandle onErrorHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(TelephonyManager$2.class, "$$robo$$android_telephony_TelephonyManager_2$onError", onErrorImplType(), TelephonyManager$2.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onErrorImplType() {
        return MethodType.methodType(void.class, new Class<?>[]{int.class, ParcelableException.class});
    }

    /**
     * Slot 7 is the initializing site. It is built from initHandle and given no target handle, so
     * site receives only lookup, name and initType, and its result is stored in __robo_data__.
     */
    private static Object linkInitializing(TelephonyManager$2 self) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            // The explicit Object cast keeps the call's type equal to initType, which invokeExact
            // requires.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // Slot 8 caches bootstrapInit, typed (Lookup, String, MethodType)CallSite, with no
                // bound argument.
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
        return MethodType.methodType(Object.class, new Class<?>[]{TelephonyManager$2.class});
    }

    // Lazily resolved call sites and method handles, one slot per link; a failed link keeps its error.
    private static final class Linkage {
        /**
         * Nine static slots, 0 to 8, one per link, shared across every instance of this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is written. When threads race, all of them return the first
            // Linkage stored, and later values are discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A kept error is rethrown on each get, so the failure repeats identically for every
            // later call.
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
                // args[2] is the requested MethodType in every call made here.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target of the wrong type is refused here, once at link time, instead of
                // failing every invokeExact afterwards.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors propagate unchanged. Other throwables, including the two exceptions
                // thrown above, become BootstrapMethodError, which callers store as a
                // LinkageError.
                throw e;
            } catch (Throwable bsme) {
                throw new BootstrapMethodError(bsme);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise it builds an error by exception kind:
         * access maps to IllegalAccessError, missing method to NoSuchMethodError, missing field to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError, all with the
         * original message.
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
            // For example, an IllegalAccessException whose cause is null gets itself as the cause
            // of the new IllegalAccessError.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable rethrown) throws T {
            throw (T) rethrown;
        }
    }
}
