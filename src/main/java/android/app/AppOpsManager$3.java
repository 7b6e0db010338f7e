/*
 * Implements the app-op noted callback stub for an AppOpsManager and forwards each opNoted call's
 * code, uid, package name and result to the listener stored at construction. The constructor body,
 * the opNoted body and per-instance setup all run through call sites made by Robolectric's
 * InvokeDynamicSupport bootstrap methods. Each public entry point calls a static helper that links
 * its site once into the nested Linkage cells and then invokes the target exactly. Order matters:
 * outerManager is assigned and $$robo$init fills __robo_data__ before the constructor site runs.
 * Only the private constructor body sets the listener field.
 */
package android.app;

import com.android.internal.app.IAppOpsNotedCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AppOpsManager$3 extends IAppOpsNotedCallback.Stub implements ShadowedObject {
    /**
     * Per-instance data from the initializing call site, read back unchanged by $$robo$getData;
     * null until setup returns a non-null value.
     */
    public Object __robo_data__;

    /**
     * Manager this callback belongs to; the public constructor assigns it directly, and nothing in
     * this class reads it.
     */
    AppOpsManager outerManager;

    /**
     * Listener that receives each noted op. Only the private constructor body assigns it, so the
     * no-argument constructor leaves it null.
     */
    AppOpsManager.OnOpNotedListener callback;

    private void $$robo$$android_app_AppOpsManager_3$__constructor__(AppOpsManager outerManager, AppOpsManager.OnOpNotedListener callback) {
        // Stores only the listener, because the public constructor already assigned outerManager
        // before this body runs.
        this.callback = callback;
    }

    private final void $$robo$$android_app_AppOpsManager_3$opNoted(int code, int uid, String packageName, int result) {
        // Hands all four values to the listener unchanged and synchronously. Anything the listener
        // throws propagates back through the call site to the caller of opNoted.
        callback.onOpNoted(code, uid, packageName, result);
    }

    private void __constructor__(AppOpsManager outerManager, AppOpsManager.OnOpNotedListener callback) {
        // Calls the $$robo$$ constructor body directly, bypassing the call site.
        $$robo$$android_app_AppOpsManager_3$__constructor__(outerManager, callback);
    }

    public AppOpsManager$3(AppOpsManager outerManager, AppOpsManager.OnOpNotedListener callback) {
        // Assigned before super() so the field holds its value before setup and the constructor
        // call site run.
        this.outerManager = outerManager;
        super();
        $$robo$init();
        // Runs the constructor body through call-site cell 0 after setup; the listener is stored
        // only if the site's target runs that body.
        callConstructor(this, outerManager, callback);
    }

    @Override
    public void opNoted(int code, int uid, String packageName, int result) {
        // Dispatches through call-site cell 3 instead of invoking the private body itself.
        callOpNoted(this, code, uid, packageName, result);
    }

    public AppOpsManager$3() {
        // Performs setup only; neither outerManager nor callback is assigned.
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Skips setup once a non-null result is stored; a null result means the next call runs
        // setup again.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, links cell 0 by handing the lookup, the name __constructor__, the site type
     * and the body handle to the bootstrap handle. Both success and LinkageError are cached, so a
     * failed link rethrows the same error on every later construction.
     */
    private static void callConstructor(AppOpsManager$3 self, AppOpsManager manager,
            AppOpsManager.OnOpNotedListener listener) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact requires the static types here to equal (AppOpsManager$3, AppOpsManager,
        // OnOpNotedListener)void exactly. pass rethrows the target's throwables without wrapping.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, manager, listener);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle. The looked-up bootstrap has a trailing int parameter, and
     * insertArguments fixes that parameter (index 4) to 0, leaving the four-argument shape
     * (Lookup, String, MethodType, MethodHandle)CallSite that Linkage.site invokes.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {AppOpsManager$3.class, AppOpsManager.class, AppOpsManager.OnOpNotedListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller produces a non-virtual handle to the private body with
     * the receiver prepended. For example, (AppOpsManager, OnOpNotedListener)void becomes
     * (AppOpsManager$3, AppOpsManager, OnOpNotedListener)void, which must equal
     * constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(AppOpsManager$3.class, "$$robo$$android_app_AppOpsManager_3$__constructor__",
                        constructorTargetType(), AppOpsManager$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] parameters = {AppOpsManager.class, AppOpsManager.OnOpNotedListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same linking pattern in cell 3 with the name opNoted, using the body handle cached in cell
     * 4.
     */
    private static void callOpNoted(AppOpsManager$3 self, int code, int uid, String packageName, int result) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "opNoted", opNotedSiteType(),
                                opNotedHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        // The ints must stay unboxed here: the call descriptor (AppOpsManager$3, int, int, String,
        // int)void has to equal the site type exactly.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, code, uid, packageName, result);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType opNotedSiteType() {
        Class<?>[] parameters = {AppOpsManager$3.class, int.class, int.class, String.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * After findSpecial prepends the receiver, the handle's type (AppOpsManager$3, int, int,
     * String, int)void matches opNotedSiteType.
     */
    private static MethodHandle opNotedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(AppOpsManager$3.class, "$$robo$$android_app_AppOpsManager_3$opNoted",
                        opNotedTargetType(), AppOpsManager$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType opNotedTargetType() {
        Class<?>[] parameters = {int.class, int.class, String.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5 is linked through bootstrapInit, which receives lookup, name and type but no body
     * handle.
     */
    private static Object callInitializing(AppOpsManager$3 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                                initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // Casting the result to Object keeps the exact call descriptor returning Object, as
            // initializingType requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 caches the three-parameter bootstrapInit handle; no argument is bound, unlike the
     * general bootstrap.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {AppOpsManager$3.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell each; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * Cells 0 to 6 hold, in order: constructor site, bootstrap handle, constructor body
         * handle, opNoted site, opNoted body handle, initializing site, bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        /**
         * Set when linking failed, and value is then null.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored result in a cell survives. A thread that loses the race
            // returns the winner's result, so concurrent linkers agree on one site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A recorded failure is thrown on each access, so that cell never relinks.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap receives lookup, name, site type and, when present, the body
                // handle as positional arguments.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal arguments[2], the site type, because callers invoke
                // it with invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned unchanged. Otherwise the error type follows the
         * exception type: illegal access becomes IllegalAccessError, a missing method
         * NoSuchMethodError, a missing field NoSuchFieldError, and anything else
         * IncompatibleClassChangeError.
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
            // The cause chain skips the reflective exception when it already has a cause and uses
            // that cause instead.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast is erased, so the original throwable is thrown unchanged; the
            // declared return type only lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
