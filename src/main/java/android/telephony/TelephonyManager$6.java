/*
 * Passes the int result of an IUpdateAvailableNetworksCallback binder stub to a raw Consumer
 * through the caller's Executor, and skips delivery when either is null. The public constructor
 * and onComplete call static link methods. These create a CallSite through InvokeDynamicSupport
 * the first time and then invoke its target. The private $$robo$$ methods hold the bodies. Linkage
 * keeps each site, handle or link failure in seven slots shared by every instance, and $$robo$init
 * fills __robo_data__ before the constructor site runs.
 */
package android.telephony;

import android.os.Binder;

import com.android.internal.telephony.IUpdateAvailableNetworksCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * executor and callback are set only by the private constructor body, so both are null after the
 * no-argument constructor.
 */
public class TelephonyManager$6 extends IUpdateAvailableNetworksCallback.Stub implements ShadowedObject {
    /**
     * Result of the initializing call site, assigned while null by $$robo$init and returned by
     * $$robo$getData.
     */
    public Object __robo_data__;
    Executor executor;
    Consumer callback;
    /**
     * Set by the public constructor and never read here.
     */
    TelephonyManager owner;

    /**
     * Reached through the constructor call site. It keeps executor and callback, and owner is
     * already stored by the public constructor.
     */
    private void $$robo$$android_telephony_TelephonyManager_6$__constructor__(TelephonyManager owner, Executor executor, Consumer callback) {
        this.executor = executor;
        this.callback = callback;
    }

    private final void $$robo$$android_telephony_TelephonyManager_6$onComplete(int result) {
        // A null executor or callback, as after the no-argument constructor, means the result is
        // silently skipped.
        if (this.executor == null || this.callback == null) {
            return;
        }
        // The caller identity is cleared only around execute and restored afterwards. Callbacks
        // that the executor runs inline see the cleared identity, and ones run later do not.
        Binder.withCleanCallingIdentity(() -> {
            this.executor.execute(() -> {
                // The int result is boxed to Integer for the raw Consumer.
                this.callback.accept(result);
            });
        });
    }

    private void __constructor__(TelephonyManager owner, Executor executor, Consumer callback) {
        $$robo$$android_telephony_TelephonyManager_6$__constructor__(owner, executor, callback);
    }

    /**
     * Order: super(), owner, $$robo$init filling __robo_data__, and then the constructor site with
     * executor and callback.
     */
    public TelephonyManager$6(TelephonyManager owner, Executor executor, Consumer callback) {
        super();
        this.owner = owner;
        $$robo$init();
        linkConstructor(this, owner, executor, callback);
    }

    @Override
    public void onComplete(int result) {
        // Goes through the onComplete site, keeping result as a primitive int to match
        // onCompleteType.
        linkOnComplete(this, result);
    }

    /**
     * Only initializes data, leaving executor and callback null, so onComplete returns early.
     */
    public TelephonyManager$6() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The initializing site runs only while __robo_data__ is null, so the first non-null
        // result is kept.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 caches the constructor site, built on first use from bootstrapHandle,
     * __constructor__, constructorType and constructorHandle.
     */
    private static void linkConstructor(TelephonyManager$6 self, TelephonyManager owner, Executor executor, Consumer callback) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // The stored error makes every later construction rethrow it from get() without
                // retrying.
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs exactly (TelephonyManager$6, TelephonyManager, Executor,
        // Consumer)void.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, owner, executor, callback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Slot 1: the trailing int of bootstrap is bound to 0 at position 4, so site calls
                // a four-argument handle.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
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
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$6.class, TelephonyManager.class, Executor.class, Consumer.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial reaches the private body non-virtually, and its type with the
                // receiver prepended matches constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TelephonyManager$6.class, "$$robo$$android_telephony_TelephonyManager_6$__constructor__", constructorImplType(), TelephonyManager$6.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager.class, Executor.class, Consumer.class});
    }

    /**
     * Slot 3 holds this site and slot 4 its target. Evaluation fills slot 1, then slot 4, and then
     * slot 3.
     */
    private static void linkOnComplete(TelephonyManager$6 self, int result) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onComplete", onCompleteType(), onCompleteHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, result);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onCompleteType() {
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$6.class, int.class});
    }

    private static MethodHandle onCompleteHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TelephonyManager$6.class, "$$robo$$android_telephony_TelephonyManager_6$onComplete", onCompleteImplType(), TelephonyManager$6.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onCompleteImplType() {
        return MethodType.methodType(void.class, new Class<?>[]{int.class});
    }

    /**
     * Slot 5 is the initializing site. It is built from initHandle without a target handle, and
     * its result becomes __robo_data__.
     */
    private static Object linkInitializing(TelephonyManager$6 self) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // Slot 6 caches bootstrapInit, typed (Lookup, String, MethodType)CallSite.
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[]{TelephonyManager$6.class});
    }

    // Lazily resolved call sites and method handles, one slot per link; a failed link keeps its error.
    private static final class Linkage {
        /**
         * Seven slots, 0 to 6, one per link, shared by all instances.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills an empty slot only, so the first Linkage stored is the one every
            // racing thread returns.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrowing the stored error on each get makes a failed link fail the same way on
            // every later call.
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
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType. A target of another type is refused once at
                // link time rather than on each invokeExact.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors pass through. Other throwables, including those thrown above, become
                // BootstrapMethodError, which callers store as a LinkageError.
                throw e;
            } catch (Throwable bsme) {
                throw new BootstrapMethodError(bsme);
            }
        }

        /**
         * Keeps a LinkageError cause as it is. Otherwise it picks an error by exception type, with
         * IncompatibleClassChangeError as the default, and copies the message.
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
            // For example, a NoSuchFieldException with no cause yields a NoSuchFieldError whose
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
