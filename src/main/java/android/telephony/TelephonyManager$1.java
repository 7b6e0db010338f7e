/*
 * Relays cell-info results that arrive on an ICellInfoCallback binder stub to a
 * TelephonyManager.CellInfoCallback, handing each delivery to the Executor the caller supplied.
 * The public constructor, onCellInfo and onError do no work of their own: each passes its
 * arguments to a static link method, which lazily builds a CallSite through InvokeDynamicSupport
 * and invokes its target. The method bodies are in the private $$robo$$ methods, and their handles
 * are given to the bootstrap. The nested Linkage caches each built site, handle or link failure in
 * a numbered slot that all instances share. The constructor fills __robo_data__ through
 * $$robo$init before the constructor site runs.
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
 * As a binder stub it receives onCellInfo and onError from the binder side. The executor and
 * callback fields are set only by the private constructor body, so an instance made with the
 * no-argument constructor has both null.
 */
public class TelephonyManager$1 extends ICellInfoCallback.Stub implements ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site. It is written by $$robo$init while
     * it is null and handed out by $$robo$getData.
     */
    public Object __robo_data__;
    Executor executor;
    TelephonyManager.CellInfoCallback callback;
    /**
     * Assigned directly in the public constructor rather than in the private body, and not read by
     * any code here.
     */
    TelephonyManager owner;

    /**
     * Constructor body reached through the constructor call site. It stores executor and callback
     * and ignores owner, which the public constructor has already set.
     */
    private void $$robo$$android_telephony_TelephonyManager_1$__constructor__(TelephonyManager owner, Executor executor, TelephonyManager.CellInfoCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    private final void $$robo$$android_telephony_TelephonyManager_1$onCellInfo(List<CellInfo> cellInfo) {
        // withCleanCallingIdentity clears the binder caller identity around the execute call and
        // restores it afterwards. A callback the executor runs inline is covered, but one it
        // schedules for later runs with whatever identity its thread has.
        Binder.withCleanCallingIdentity(() -> {
            this.executor.execute(() -> {
                // The list is passed on as received, with no copy and no null check.
                this.callback.onCellInfo(cellInfo);
            });
        });
    }

    /**
     * Takes the same route as onCellInfo. detail.getCause() is evaluated inside the executor task,
     * so detail must be non-null: a null one fails on the executor's thread, not in this call.
     */
    private final void $$robo$$android_telephony_TelephonyManager_1$onError(int error, ParcelableException detail) {
        Binder.withCleanCallingIdentity(() -> {
            this.executor.execute(() -> {
                this.callback.onError(error, detail.getCause());
            });
        });
    }

    private void __constructor__(TelephonyManager owner, Executor executor, TelephonyManager.CellInfoCallback callback) {
        $$robo$$android_telephony_TelephonyManager_1$__constructor__(owner, executor, callback);
    }

    /**
     * The order is fixed: super() builds the stub, owner is stored, $$robo$init fills
     * __robo_data__, and only then does the constructor site run with the three arguments. A link
     * failure is rethrown out of this constructor.
     */
    public TelephonyManager$1(TelephonyManager owner, Executor executor, TelephonyManager.CellInfoCallback callback) {
        super();
        this.owner = owner;
        $$robo$init();
        linkConstructor(this, owner, executor, callback);
    }

    @Override
    public void onCellInfo(List<CellInfo> cellInfo) {
        // Goes through the onCellInfo site, with the receiver first because onCellInfoType begins
        // with this class.
        linkOnCellInfo(this, cellInfo);
    }

    @Override
    public void onError(int error, ParcelableException detail) {
        // The int error stays unboxed so that the call matches onErrorType exactly.
        linkOnError(this, error, detail);
    }

    /**
     * Runs only the data initialization, so executor, callback and owner stay null.
     */
    public TelephonyManager$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Runs the initializing site only while __robo_data__ is null, so a repeated call keeps
        // the first value. If the site returns null, a later call runs it again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 holds the constructor site for all instances. The first call builds it from
     * bootstrapHandle, the name __constructor__, constructorType and constructorHandle, and later
     * calls reuse it.
     */
    private static void linkConstructor(TelephonyManager$1 self, TelephonyManager owner, Executor executor, TelephonyManager.CellInfoCallback callback) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // A link failure is stored in place of the site, so every later call rethrows that
                // same error from get() without running the bootstrap again.
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static argument types to equal constructorType exactly: self,
        // owner, executor and callback, returning void.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, owner, executor, callback);
        } catch (Throwable thrown) {
            // Any Throwable from the target, checked or not, is rethrown unchanged through pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle that the three non-init sites share. A lookup failure is
     * cached as a LinkageError and thrown from get() on each call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // findStatic looks up bootstrap as (Lookup, String, MethodType, MethodHandle,
                // int)CallSite. insertArguments binds position 4 to 0, which leaves the
                // four-argument handle that site calls.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                // failure turns the ReflectiveOperationException into a matching LinkageError so
                // that the slot can keep it.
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
        // Type that the constructor site's target must have: the receiver, then the three
        // constructor arguments. site compares the bootstrap's target type with this using equals.
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$1.class, TelephonyManager.class, Executor.class, TelephonyManager.CellInfoCallback.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial, with this class as the special caller, gives a handle that calls
                // the private body without virtual dispatch. Its type gains the receiver as the
                // first parameter, so it equals constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TelephonyManager$1.class, "$$robo$$android_telephony_TelephonyManager_1$__constructor__", constructorImplType(), TelephonyManager$1.class), null);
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
     * The raw List fits onCellInfoType, which uses List.class. Slot 3 holds this site and slot 4
     * the handle to the private onCellInfo body.
     */
    private static void linkOnCellInfo(TelephonyManager$1 self, List cellInfo) {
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
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$1.class, List.class});
    }

    private static MethodHandle onCellInfoHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TelephonyManager$1.class, "$$robo$$android_telephony_TelephonyManager_1$onCellInfo", onCellInfoImplType(), TelephonyManager$1.class), null);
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
     * Arguments are evaluated left to right, so slot 1 (bootstrap) is filled before slot 6
     * (onError handle), and both are filled before slot 5 (this site).
     */
    private static void linkOnError(TelephonyManager$1 self, int error, ParcelableException detail) {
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
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$1.class, int.class, ParcelableException.class});
    }

    private static MethodHandle onErrorHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(TelephonyManager$1.class, "$$robo$$android_telephony_TelephonyManager_1$onError", onErrorImplType(), TelephonyManager$1.class), null);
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
     * Slot 7 holds the initializing site. It is built from initHandle with no target handle, so
     * its arguments are only lookup, name and initType. The site's result becomes __robo_data__.
     */
    private static Object linkInitializing(TelephonyManager$1 self) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            // invokeExact needs the cast to Object because initType returns Object.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // Slot 8 holds bootstrapInit, typed (Lookup, String, MethodType)CallSite. No
                // argument is bound, unlike in bootstrapHandle.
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
        return MethodType.methodType(Object.class, new Class<?>[]{TelephonyManager$1.class});
    }

    // Lazily resolved call sites and method handles, one slot per link; a failed link keeps its error.
    private static final class Linkage {
        /**
         * Nine slots, 0 to 8: constructor site, bootstrap handle, constructor handle, onCellInfo
         * site and handle, onError site and handle, initializing site, and init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot. When two threads link at the same
            // time, the first stored Linkage wins and both get it back, and the other thread's
            // value or error is dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every get, so a failed link fails every later call
            // the same way.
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
                // args[2] is always the MethodType that the callers here pass, and it is checked
                // below.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a target whose type differs from the one requested, so a mismatch fails
                // once at link time rather than in invokeExact on every call.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors pass through unchanged. Any other Throwable, including the
                // ClassCastException and WrongMethodTypeException thrown above, is wrapped in
                // BootstrapMethodError, which the callers catch as a LinkageError and store.
                throw e;
            } catch (Throwable bsme) {
                throw new BootstrapMethodError(bsme);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and any other type becomes
         * IncompatibleClassChangeError, each keeping the message.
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
            // Uses the exception's own cause when it has one, and otherwise the exception itself.
            // For example, a NoSuchMethodException with no cause yields a NoSuchMethodError whose
            // cause is that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable rethrown) throws T {
            throw (T) rethrown;
        }
    }
}
