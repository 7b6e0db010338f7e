/*
 * A ContentObserver that, when notified, passes whether the helper reports time zone detection as
 * enabled to a NewTimeServiceHelper.Listener. The constructor body and onChange both run through
 * call sites built with Robolectric's InvokeDynamicSupport. Each public entry point calls a static
 * invoke method, which lazily links a CallSite from a shared bootstrap handle and a findSpecial
 * handle to a private implementation method, then invokes the site's target. Links and link
 * failures are cached once per class in the nested Linkage's seven atomic cells, so a failed link
 * rethrows the same error on every later call. __robo_data__ is filled once per instance through
 * an 'initializing' site before the constructor site runs.
 */
package com.android.internal.telephony;

import android.database.ContentObserver;
import android.os.Handler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class NewTimeServiceHelper$1 extends ContentObserver implements ShadowedObject {
    private void __constructor__(NewTimeServiceHelper helper, Handler handler, NewTimeServiceHelper.Listener listener) {
        $$robo$$com_android_internal_telephony_NewTimeServiceHelper_1$__constructor__(helper, handler, listener);
    }

    /**
     * Constructor work reached through the call site in cell 0. It stores only the listener,
     * because helper is assigned directly in the public constructor; the handler argument goes
     * unused here, having already reached ContentObserver through super(handler).
     */
    private void $$robo$$com_android_internal_telephony_NewTimeServiceHelper_1$__constructor__(NewTimeServiceHelper helper,
            Handler handler, NewTimeServiceHelper.Listener listener) {
        this.listener = listener;
    }

    /**
     * Order matters: super(handler) runs first, helper is set next, and $$robo$init fills
     * __robo_data__ before the constructor call site runs, so both are already set when
     * invokeConstructor is called.
     */
    public NewTimeServiceHelper$1(NewTimeServiceHelper helper, Handler handler, NewTimeServiceHelper.Listener listener) {
        super(handler);
        this.helper = helper;
        $$robo$init();
        invokeConstructor(this, helper, handler, listener);
    }

    @Override
    public void onChange(boolean selfChange) {
        // Dispatches through the call site in cell 3 instead of calling the implementation
        // directly; the first call links that site.
        invokeOnChange(this, selfChange);
    }

    /**
     * Reports the helper's current time zone detection setting to the listener on every change;
     * selfChange does not affect what is sent.
     */
    private final void $$robo$$com_android_internal_telephony_NewTimeServiceHelper_1$onChange(boolean selfChange) {
        // Throws NullPointerException on an instance made by the no-argument constructor, since
        // helper and listener are then null.
        listener.onTimeZoneDetectionChange(helper.isTimeZoneDetectionEnabled());
    }

    /**
     * Per-instance value returned by the 'initializing' call site; it is null until $$robo$init
     * has run and is exposed through $$robo$getData.
     */
    public Object __robo_data__;
    NewTimeServiceHelper helper;
    NewTimeServiceHelper.Listener listener;

    /**
     * Leaves helper and listener null and skips the constructor call site; only __robo_data__ is
     * filled.
     */
    public NewTimeServiceHelper$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first value and makes a repeated call a no-op.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 holds the linked constructor site. Its requested type, (NewTimeServiceHelper$1,
     * NewTimeServiceHelper, Handler, Listener)void, matches the receiver-first handle from
     * constructorImplHandle.
     */
    private static void invokeConstructor(NewTimeServiceHelper$1 instance, NewTimeServiceHelper helper, Handler handler,
            NewTimeServiceHelper.Listener listener) {
        Linkage linked = Linkage.cells.get(0);
        // The cell is empty only before first use. Racing threads may each build a site here, but
        // keep stores only the first one and returns it to all of them.
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorImplHandle()), null);
            } catch (LinkageError error) {
                // Caching the failure means later constructions rethrow this same LinkageError
                // instead of retrying the link.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the argument types to match the site type exactly, and this method's
        // declared parameter types guarantee that.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, helper, handler, listener);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches one bootstrap handle, shared by the constructor site and the onChange site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic looks up bootstrap with an extra trailing int. insertArguments at
                // index 4 binds that int, leaving exactly the four-parameter shape that site
                // invokes with lookup, name, type and implementation handle.
                linked = Linkage.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted to the matching LinkageError before it
                // is cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The shape of InvokeDynamicSupport.bootstrap: lookup, name, requested type and
        // implementation handle, returning a CallSite; bootstrapHandle adds its last int (0: not native).
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Requested site type: the receiver first, then the three constructor arguments. site rejects
     * a target whose type differs.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {NewTimeServiceHelper$1.class, NewTimeServiceHelper.class, Handler.class,
                NewTimeServiceHelper.Listener.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial, with this class as caller, binds the private implementation without virtual
     * dispatch and prepends the receiver. So (NewTimeServiceHelper, Handler, Listener)void becomes
     * (NewTimeServiceHelper$1, NewTimeServiceHelper, Handler, Listener)void, which matches
     * constructorType.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(NewTimeServiceHelper$1.class,
                        "$$robo$$com_android_internal_telephony_NewTimeServiceHelper_1$__constructor__",
                        constructorImplType(), NewTimeServiceHelper$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = {NewTimeServiceHelper.class, Handler.class, NewTimeServiceHelper.Listener.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links the onChange site in cell 3 the same way as the constructor site, then calls it with
     * the receiver and the flag.
     */
    private static void invokeOnChange(NewTimeServiceHelper$1 instance, boolean selfChange) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onChange", onChangeType(),
                        onChangeImplHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, selfChange);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Must equal the site's target type exactly; the parameter is the primitive boolean, not
     * Boolean, because invokeExact does no boxing.
     */
    private static MethodType onChangeType() {
        Class<?>[] parameters = {NewTimeServiceHelper$1.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 4 holds the receiver-first handle to the private onChange implementation;
     * onChangeImplType plus the receiver gives exactly onChangeType.
     */
    private static MethodHandle onChangeImplHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(NewTimeServiceHelper$1.class,
                        "$$robo$$com_android_internal_telephony_NewTimeServiceHelper_1$onChange", onChangeImplType(),
                        NewTimeServiceHelper$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onChangeImplType() {
        Class<?>[] parameters = {boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5 holds a site built by bootstrapInit with no implementation handle; its target maps an
     * instance to the Object stored in __robo_data__.
     */
    private static Object invokeInitializing(NewTimeServiceHelper$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(),
                        "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast makes the call's expected return type Object, which invokeExact
            // requires to match initializingType exactly.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6. Unlike bootstrapHandle, no argument is bound here, because bootstrapInit is looked
     * up with exactly the three parameters of initializingBootstrapType.
     */
    private static MethodHandle initializingBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", initializingBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initializingBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {NewTimeServiceHelper$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown. */
    private static final class Linkage {
        /**
         * Seven cells, indices 0 to 6, one for each cached link.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        /**
         * Non-null only for a failed link, in which case value is null.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only while the cell is empty, so the first result stored,
            // success or failure, is permanent.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            // Returns what is in the cell, which may be another thread's result rather than the
            // one just built.
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments holds the lookup, the name, the requested type and any further
                // bootstrap arguments, all passed in one call.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; for example, the onChange site
                // requires exactly (NewTimeServiceHelper$1, boolean)void.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged. Anything else, including the ClassCastException
                // and WrongMethodTypeException thrown above, is wrapped in BootstrapMethodError, a
                // LinkageError that the callers' handlers then cache.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
         * converted to the class in arguments[2] through an identity handle, so a value of the
         * wrong type ends as a BootstrapMethodError.
         */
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any other
            // ReflectiveOperationException subtype; for example, a NoSuchMethodException without a
            // cause becomes a NoSuchMethodError with the same message.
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
            // The new error has no cause yet, so initCause succeeds. It records the root cause if
            // there is one, and otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets any Throwable leave without a throws clause. The
            // RuntimeException return type is never produced; it only lets callers write throw
            // Linkage.pass(...).
            throw (T) thrown;
        }
    }
}
