/*
 * Reacts to time and time zone detection changes by telling an OldNitzStateMachine to handle
 * automatic time or automatic time zone being turned on; a false flag does nothing. The
 * constructor body and both callbacks run through call sites linked with Robolectric's
 * InvokeDynamicSupport. Each public entry point calls a static invoke method, which lazily builds
 * a CallSite from a shared bootstrap handle and a findSpecial handle to a private implementation,
 * then invokes its target. Sites, handles and link failures are cached once per class in the
 * nested Linkage's nine atomic cells, so a failed link rethrows the same error on every later
 * call. __robo_data__ is filled once per instance through an 'initializing' site before the
 * constructor site runs.
 */
package com.android.internal.telephony;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class OldNitzStateMachine$1 implements OldTimeServiceHelper.Listener, ShadowedObject {
    private void __constructor__(OldNitzStateMachine machine) {
        $$robo$$com_android_internal_telephony_OldNitzStateMachine_1$__constructor__(machine);
    }

    /**
     * Constructor work reached through the site in cell 0. Its body is empty because machine is
     * already assigned in the public constructor before any site runs.
     */
    private void $$robo$$com_android_internal_telephony_OldNitzStateMachine_1$__constructor__(OldNitzStateMachine machine) {
    }

    /**
     * machine is set first, then __robo_data__ through $$robo$init, and only then is the
     * constructor site called, so both fields are in place when it runs.
     */
    public OldNitzStateMachine$1(OldNitzStateMachine machine) {
        this.machine = machine;
        $$robo$init();
        invokeConstructor(this, machine);
    }

    @Override
    public void onTimeDetectionChange(boolean enabled) {
        // Routed through the call site in cell 3, which is linked on the first call.
        invokeOnTimeDetectionChange(this, enabled);
    }

    /**
     * Only a true flag is acted on; turning detection off leaves the machine untouched. A true
     * flag on an instance from the no-argument constructor throws NullPointerException, since
     * machine is then null.
     */
    private final void $$robo$$com_android_internal_telephony_OldNitzStateMachine_1$onTimeDetectionChange(boolean enabled) {
        if (enabled) {
            machine.handleAutoTimeEnabled();
        }
    }

    @Override
    public void onTimeZoneDetectionChange(boolean enabled) {
        // Routed through cell 5, a separate site from onTimeDetectionChange even though both use
        // the same site type.
        invokeOnTimeZoneDetectionChange(this, enabled);
    }

    /**
     * Same rule as the time callback: only true reaches the machine, here as
     * handleAutoTimeZoneEnabled.
     */
    private final void $$robo$$com_android_internal_telephony_OldNitzStateMachine_1$onTimeZoneDetectionChange(boolean enabled) {
        if (enabled) {
            machine.handleAutoTimeZoneEnabled();
        }
    }

    /**
     * Per-instance value from the initializing site; it is null until $$robo$init runs.
     */
    public Object __robo_data__;
    OldNitzStateMachine machine;

    /**
     * Leaves machine null and skips the constructor site.
     */
    public OldNitzStateMachine$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The guard keeps the first value and turns any later call into a no-op.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Requested type (OldNitzStateMachine$1, OldNitzStateMachine)void; this method's declared
     * parameter types match it exactly, as invokeExact requires.
     */
    private static void invokeConstructor(OldNitzStateMachine$1 instance, OldNitzStateMachine machine) {
        Linkage linked = Linkage.cells.get(0);
        // Racing first calls may each link a site, but keep stores only one and hands that one to
        // all of them.
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorImplHandle()), null);
            } catch (LinkageError error) {
                // The failure is cached, so every later construction rethrows it without
                // relinking.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, machine);
        } catch (Throwable thrown) {
            // pass rethrows the target's exception unwrapped, even a checked one.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the single bootstrap handle used by the constructor site and both callback
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The looked-up bootstrap ends with an int. insertArguments fixes it at index 4,
                // so the handle takes only lookup, name, requested type and implementation handle,
                // the four values that site passes.
                linked = Linkage.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflective exception to a LinkageError so that success and failure
                // share one cached form.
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

    private static MethodType constructorType() {
        Class<?>[] parameters = {OldNitzStateMachine$1.class, OldNitzStateMachine.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial from this class binds the private implementation directly and adds the receiver
     * as the first parameter. So (OldNitzStateMachine)void becomes (OldNitzStateMachine$1,
     * OldNitzStateMachine)void, which equals constructorType.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(OldNitzStateMachine$1.class,
                        "$$robo$$com_android_internal_telephony_OldNitzStateMachine_1$__constructor__",
                        constructorImplType(), OldNitzStateMachine$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = {OldNitzStateMachine.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3 site for the time callback, built from the bootstrap in cell 1 and the implementation
     * handle in cell 4.
     */
    private static void invokeOnTimeDetectionChange(OldNitzStateMachine$1 instance, boolean enabled) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTimeDetectionChange", onChangeType(),
                        timeDetectionImplHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, enabled);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Requested type shared by both callback sites; site requires the linked target to equal it
     * exactly.
     */
    private static MethodType onChangeType() {
        Class<?>[] parameters = {OldNitzStateMachine$1.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 4: the receiver plus booleanImplType gives (OldNitzStateMachine$1, boolean)void, the
     * onChangeType shape.
     */
    private static MethodHandle timeDetectionImplHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(OldNitzStateMachine$1.class,
                        "$$robo$$com_android_internal_telephony_OldNitzStateMachine_1$onTimeDetectionChange",
                        booleanImplType(), OldNitzStateMachine$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Both callback implementations share this type because each takes only the flag.
     */
    private static MethodType booleanImplType() {
        Class<?>[] parameters = {boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5 site for the time zone callback, using the handle in cell 6; a failure here does not
     * affect the site in cell 3.
     */
    private static void invokeOnTimeZoneDetectionChange(OldNitzStateMachine$1 instance, boolean enabled) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTimeZoneDetectionChange",
                        onChangeType(), timeZoneImplHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, enabled);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 binds the time zone implementation; its receiver-first type again equals
     * onChangeType.
     */
    private static MethodHandle timeZoneImplHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(OldNitzStateMachine$1.class,
                        "$$robo$$com_android_internal_telephony_OldNitzStateMachine_1$onTimeZoneDetectionChange",
                        booleanImplType(), OldNitzStateMachine$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 7 site built by bootstrapInit with no implementation handle; its target maps an
     * instance to its data object.
     */
    private static Object invokeInitializing(OldNitzStateMachine$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(),
                        "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // The (Object) cast fixes the expected return type at Object, which invokeExact needs
            // in order to match initializingType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8. bootstrapInit is found with exactly the three parameters of
     * initializingBootstrapType, so nothing is bound.
     */
    private static MethodHandle initializingBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", initializingBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initializingBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {OldNitzStateMachine$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown. */
    private static final class Linkage {
        /**
         * Nine cells, indices 0 to 8, one for each cached link.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        /**
         * Set only for a failed link, in which case value is null.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins; later results for the same cell are dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call, as the same error object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Invokes the bootstrap with the lookup, the name, the requested type and any
                // implementation handle.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. A target typed (OldNitzStateMachine$1,
                // Boolean)void would fail this equality check against (OldNitzStateMachine$1,
                // boolean)void.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged. Other throwables, including the two thrown above,
                // become BootstrapMethodError, a LinkageError that the callers cache.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
         * then passed through an identity handle for the class in arguments[2], so a result of the
         * wrong type ends as BootstrapMethodError.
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

        /**
         * For example, an IllegalAccessException with no cause yields an IllegalAccessError with
         * the same message, whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned unchanged, with no new wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Fallback for reflective exceptions that none of the checks below match.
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
            // The new error has no cause yet, so initCause succeeds; it records the root cause
            // when there is one.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked generic cast lets a checked exception escape without being declared;
            // the return type exists only so callers can write throw.
            throw (T) thrown;
        }
    }
}
