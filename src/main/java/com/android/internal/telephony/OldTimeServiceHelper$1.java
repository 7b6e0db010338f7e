/*
 * Content observer that, on each change notification, asks its OldTimeServiceHelper whether time
 * detection is enabled and passes that flag to its Listener. The constructor body, onChange and
 * per-instance setup are each dispatched through a CallSite built by Robolectric's
 * InvokeDynamicSupport, and the private $$robo$$ methods are handed to the bootstrap as method
 * handles. Call sites and handles are resolved lazily on first use. They are cached, together with
 * any linking failure, in seven static Linkage slots shared by every instance.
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

public class OldTimeServiceHelper$1 extends ContentObserver implements ShadowedObject {
    /**
     * Holds what the "initializing" call site returned for this instance; $$robo$init sets it and
     * $$robo$getData reads it back.
     */
    public Object __robo_data__;
    OldTimeServiceHelper.Listener listener;
    OldTimeServiceHelper helper;

    /**
     * Target handed to the slot 0 constructor link; it stores listener alone, since the public
     * constructor has already stored helper.
     */
    private void $$robo$$com_android_internal_telephony_OldTimeServiceHelper_1$__constructor__(
            OldTimeServiceHelper helper, Handler handler, OldTimeServiceHelper.Listener listener) {
        this.listener = listener;
    }

    /**
     * Target handed to the onChange link; selfChange is not read. It needs helper and listener
     * set, which the three-argument constructor does and the no-argument one does not.
     */
    private final void $$robo$$com_android_internal_telephony_OldTimeServiceHelper_1$onChange(
            boolean selfChange) {
        boolean enabled = this.helper.isTimeDetectionEnabled();
        this.listener.onTimeDetectionChange(enabled);
    }

    private void __constructor__(
            OldTimeServiceHelper helper, Handler handler, OldTimeServiceHelper.Listener listener) {
        $$robo$$com_android_internal_telephony_OldTimeServiceHelper_1$__constructor__(helper, handler, listener);
    }

    public OldTimeServiceHelper$1(
            OldTimeServiceHelper helper, Handler handler, OldTimeServiceHelper.Listener listener) {
        super(handler);
        // Stored directly, before setup and the linked body run, so whatever the call site
        // executes already sees helper.
        this.helper = helper;
        // Setup runs before linkConstructor, so __robo_data__ is in place when the constructor
        // body is dispatched.
        $$robo$init();
        linkConstructor(this, helper, handler, listener);
    }

    @Override
    public void onChange(
            boolean selfChange) {
        // Each notification goes through the slot 3 call site instead of calling the private body
        // directly.
        linkOnChange(this, selfChange);
    }

    public OldTimeServiceHelper$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Makes setup one-shot per instance; a null result leaves the field null, so the next call
        // invokes the init call site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Caches one link result per slot, either a value or the LinkageError raised while resolving
     * it, so a failed link is never retried and later uses rethrow that same error. Slots: 0
     * constructor call site, 1 bootstrap handle, 2 constructor target, 3 onChange call site, 4
     * onChange target, 5 init call site, 6 init bootstrap handle.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells;
        static {
            cells = new AtomicReferenceArray<>(7);
        }
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        // The first stored result for a slot wins.
        static Linkage keep(int slot, Object value, LinkageError error) {
            // Racing threads may each build a Linkage, but only the first is stored, and the
            // read-back returns that one to all of them, so they share a single call site.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }
        Object get() {
            if (this.error != null) {
                throw error;
            }
            return this.value;
        }
        /**
         * Calls the bootstrap with args as lookup, name, type and any target handle, and accepts
         * only a CallSite whose target type equals args[2]. For onChange that is
         * (OldTimeServiceHelper$1, boolean)void; any other type throws WrongMethodTypeException,
         * which is rethrown wrapped in BootstrapMethodError like every non-Error throwable here,
         * while Errors pass unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callsite = (CallSite) site;
                if (callsite.getTarget().type().equals(args[2])) {
                    return site;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Turns a reflective lookup failure into the matching linkage error so it can be cached in
         * a slot; a cause that is already a LinkageError is returned as it is, and unlisted kinds
         * become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                link = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(e.getMessage());
            }
            // Chains the exception's cause, or the exception itself when it has none, so the
            // lookup message stays reachable.
            link.initCause(e.getCause() == null ? e : e.getCause());
            return link;
        }
        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The cast is erased, so the throwable leaves unchanged; callers write throw
            // Linkage.pass(e) only so the compiler sees the path end, and no value is ever
            // returned.
            throw (T) e;
        }
    }

    private static void linkConstructor(OldTimeServiceHelper$1 self, OldTimeServiceHelper helper,
            Handler handler, OldTimeServiceHelper.Listener listener) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(0, null, failure);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            // invokeExact needs these static types, four arguments and a void return, to equal the
            // target type exactly; site has already checked that it equals constructorType.
            handle.invokeExact(self, helper, handler, listener);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // bootstrap is looked up with a trailing int, and 0 is bound at index 4, leaving a
                // four-parameter handle matching bootstrapType that site calls with lookup, name,
                // type and target.
                linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * With int appended, this must match the signature of InvokeDynamicSupport.bootstrap. A mismatch becomes a
     * NoSuchMethodError cached in slot 1.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class,
                String.class, MethodType.class, MethodHandle.class });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[] { OldTimeServiceHelper$1.class, OldTimeServiceHelper.class,
                Handler.class, OldTimeServiceHelper.Listener.class });
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller gives a non-virtual handle to the private
                // body and prepends the receiver, so (OldTimeServiceHelper, Handler, Listener)void
                // becomes (OldTimeServiceHelper$1, OldTimeServiceHelper, Handler, Listener)void,
                // equal to constructorType as site requires.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(OldTimeServiceHelper$1.class,
                        "$$robo$$com_android_internal_telephony_OldTimeServiceHelper_1$__constructor__", constructorTargetType(), OldTimeServiceHelper$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(2, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        return MethodType.methodType(void.class, new Class<?>[] { OldTimeServiceHelper.class,
                Handler.class, OldTimeServiceHelper.Listener.class });
    }

    /**
     * Same link-then-invoke sequence as linkConstructor, with slot 3 for the call site and slots 1
     * and 4 for its handles.
     */
    private static void linkOnChange(OldTimeServiceHelper$1 self, boolean selfChange) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onChange", onChangeType(), onChangeHandle()), null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(3, null, failure);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            handle.invokeExact(self, selfChange);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType onChangeType() {
        return MethodType.methodType(void.class, new Class<?>[] { OldTimeServiceHelper$1.class,
                boolean.class });
    }

    private static MethodHandle onChangeHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // The receiver is prepended, so (boolean)void becomes (OldTimeServiceHelper$1,
                // boolean)void, matching onChangeType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(OldTimeServiceHelper$1.class,
                        "$$robo$$com_android_internal_telephony_OldTimeServiceHelper_1$onChange", onChangeTargetType(), OldTimeServiceHelper$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(4, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onChangeTargetType() {
        return MethodType.methodType(void.class, boolean.class);
    }

    private static Object linkInit(OldTimeServiceHelper$1 self) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // bootstrapInit takes no target handle and has no bound int, so only lookup, name
                // and type are passed.
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(5, null, failure);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            // The cast fixes the exact call's return type at Object, matching initType.
            return (Object) handle.invokeExact(self);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(6, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(6, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class,
                String.class, MethodType.class });
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[] { OldTimeServiceHelper$1.class });
    }
}
