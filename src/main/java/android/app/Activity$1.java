/*
 * Implements the finish-request callback stub for an Activity. Its constructor body, its
 * requestFinish body and its per-instance setup all run through call sites made by Robolectric's
 * InvokeDynamicSupport bootstrap methods. Each public entry point calls a static helper that links
 * one call site, caches it in the nested Linkage cells and invokes its target with invokeExact.
 * The private $$robo$$ methods hold the actual bodies, and their handles are passed to the
 * bootstrap. Linking results, successes and failures alike, are shared by every instance through
 * the static cells.
 */
package android.app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Activity$1 extends IRequestFinishCallback.Stub implements ShadowedObject {
    /**
     * Per-instance data produced by the initializing call site; it stays null until $$robo$init
     * gets a non-null result, and $$robo$getData returns it as is.
     */
    public Object __robo_data__;

    /**
     * Activity this callback acts on; it is assigned by the one-argument constructor and
     * dereferenced in requestFinish.
     */
    Activity outerActivity;

    /**
     * Constructor body reached through call-site cell 0; it is empty, so construction state comes
     * only from the assignment in the public constructor.
     */
    private void $$robo$$android_app_Activity_1$__constructor__(Activity outerActivity) {  }

    private final void $$robo$$android_app_Activity_1$requestFinish() {
        // Posts to the activity's handler instead of finishing directly, so finishAfterTransition
        // runs later on that handler's looper rather than inside this call.
        outerActivity.mHandler.post(() -> outerActivity.finishAfterTransition());
    }

    /**
     * Calls the $$robo$$ constructor body directly, without going through any call site.
     */
    private void __constructor__(Activity outerActivity) {
        $$robo$$android_app_Activity_1$__constructor__(outerActivity);
    }

    public Activity$1(Activity outerActivity) {
        // The field is assigned before super() so it is already set when $$robo$init and the
        // constructor call site run.
        this.outerActivity = outerActivity;
        super();
        $$robo$init();
        // Runs the constructor body through call-site cell 0, and only after $$robo$init, so setup
        // always comes first.
        callConstructor(this, outerActivity);
    }

    @Override
    public void requestFinish() {
        // Dispatches through call-site cell 3 rather than calling the private body itself.
        callRequestFinish(this);
    }

    public Activity$1() {
        // Runs only setup and leaves outerActivity unset.
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Setup runs at most once per instance once it yields non-null; a null result leaves the
        // field null, so the next call runs setup again.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use by passing the lookup, the name __constructor__, the expected site
     * type and the handle to the private body to the bootstrap handle. Later calls reuse the
     * cached site. A LinkageError raised while linking is cached as well, so every later call
     * rethrows that same error instead of retrying.
     */
    private static void callConstructor(Activity$1 self, Activity activity) {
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
        // invokeExact needs the static types of the call to equal the site type (Activity$1,
        // Activity)void. Any throwable from the target is rethrown unwrapped through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, activity);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Builds the shared bootstrap handle in cell 1. bootstrap is looked up with the four bootstrap
     * parameters plus a trailing int, and insertArguments binds position 4 to 0. This turns
     * (Lookup, String, MethodType, MethodHandle, int)CallSite into (Lookup, String, MethodType,
     * MethodHandle)CallSite. failure converts lookup exceptions to a LinkageError, which is then
     * cached.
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
        Class<?>[] parameters = {Activity$1.class, Activity.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with Activity$1 as caller gives a non-virtual handle to the private body and
     * prepends the receiver. (Activity)void therefore becomes (Activity$1, Activity)void, the
     * exact type that Linkage.site checks against constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(Activity$1.class, "$$robo$$android_app_Activity_1$__constructor__",
                        constructorTargetType(), Activity$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] parameters = {Activity.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links like callConstructor but uses cell 3 and the name requestFinish. Its body handle from
     * cell 4 has type (Activity$1)void once findSpecial prepends the receiver to the empty
     * parameter list.
     */
    private static void callRequestFinish(Activity$1 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "requestFinish",
                                requestFinishSiteType(), requestFinishHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType requestFinishSiteType() {
        Class<?>[] parameters = {Activity$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle requestFinishHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(Activity$1.class, "$$robo$$android_app_Activity_1$requestFinish",
                        requestFinishTargetType(), Activity$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType requestFinishTargetType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 5 through bootstrapInit, which takes only lookup, name and type, so no body
     * handle is passed.
     */
    private static Object callInitializing(Activity$1 self) {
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
            // The (Object) cast makes the invokeExact descriptor return Object, matching
            // initializingType; without it invokeExact throws WrongMethodTypeException.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up bootstrapInit with exactly three parameters; unlike bootstrapHandle, no argument is
     * bound.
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
        Class<?>[] parameters = {Activity$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell each; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * Seven cells, one per link: 0 constructor site, 1 bootstrap handle, 2 constructor body
         * handle, 3 requestFinish site, 4 requestFinish body handle, 5 initializing site, 6
         * bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * Linked site or handle, null whenever error is set, since keep is given a null value each
         * time it records a failure.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a cell. When two threads link at
            // once, the loser drops its own result and both return the stored one, so every caller
            // sees the same site or the same error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every access, so a cell whose link failed once never
            // succeeds later.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Arguments reach the bootstrap in order: lookup, name, site type and, for the
                // general bootstrap, the body handle.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the site type, and the returned site's target must have exactly
                // that type because callers use invokeExact on it.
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
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * is. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and any other
         * kind becomes IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so the throwable propagates as is. The
            // RuntimeException return type exists only so callers can write throw pass(...); the
            // method never returns normally.
            throw (T) thrown;
        }
    }
}
