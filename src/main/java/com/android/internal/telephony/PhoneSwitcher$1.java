/*
 * Listens for a network becoming available; if that network has cellular transport, it logs the
 * end of a data-switch event for phoneSwitcher.mOpptDataSubId, and in every case it then asks the
 * owning PhoneSwitcher to remove its default-network callback. The constructor and onAvailable do
 * not run their logic inline. Each one calls a static site method, which links a CallSite through
 * InvokeDynamicSupport on first use and then invokes its target. The private $$robo$$ methods hold
 * the real bodies, reached through direct handles. Links and linking errors are kept in seven
 * static Linkage cells that every instance shares, so each is built once per class.
 */
package com.android.internal.telephony;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.android.internal.telephony.nano.TelephonyProto.TelephonyEvent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneSwitcher$1 extends ConnectivityManager.NetworkCallback implements ShadowedObject
{
    /**
     * Per-object value from the init call site; it is written only by $$robo$init while still null
     * and is read back by $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Owner whose connectivity manager, subscription id and logging methods the onAvailable body
     * uses; it is assigned before either call site runs.
     */
    PhoneSwitcher phoneSwitcher;

    public PhoneSwitcher$1(PhoneSwitcher switcher)
    {
        super();
        phoneSwitcher = switcher;
        // Fills __robo_data__ before the constructor call site is linked and invoked.
        $$robo$init();
        // Invokes the cell-0 site with this and the switcher, matching its exact type
        // (PhoneSwitcher$1, PhoneSwitcher)void.
        constructorSite(this, switcher);
    }

    @Override
    public void onAvailable(Network network)
    {
        // Goes through the cell-3 site instead of running the body here; if linking once failed,
        // the cached error is thrown again on every callback.
        onAvailableSite(this, network);
    }

    /**
     * Constructor body reached through the direct handle in cell 2; it is empty because the fields
     * are already set by the Java constructor.
     */
    private void $$robo$$com_android_internal_telephony_PhoneSwitcher_1$__constructor__(PhoneSwitcher phoneSwitcher) {
    }

    private void __constructor__(PhoneSwitcher phoneSwitcher) {
        $$robo$$com_android_internal_telephony_PhoneSwitcher_1$__constructor__(phoneSwitcher);
    }

    /**
     * Body reached from the onAvailable site.
     */
    private final void $$robo$$com_android_internal_telephony_PhoneSwitcher_1$onAvailable(Network network) {
        // Only cellular networks end the data-switch event; for example, a Wi-Fi network skips the
        // logging but still reaches the callback removal below.
        if (phoneSwitcher.mConnectivityManager.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            phoneSwitcher.logDataSwitchEvent(phoneSwitcher.mOpptDataSubId,
                    TelephonyEvent.EventState.EVENT_STATE_END,
                    TelephonyEvent.DataSwitch.Reason.DATA_SWITCH_REASON_UNKNOWN);
        }

        // Runs for every available network, whatever its transport.
        phoneSwitcher.removeDefaultNetworkChangeCallback();
    }

    /**
     * Only fills __robo_data__; phoneSwitcher stays null and the constructor site is not invoked.
     */
    public PhoneSwitcher$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first value if this runs more than once on the same object.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, hands the bootstrap, this class's lookup, the name __constructor__, the site
     * type and the direct handle to Linkage.site, then caches the resulting CallSite in cell 0.
     */
    private static void constructorSite(PhoneSwitcher$1 target, PhoneSwitcher phoneSwitcher) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                        constructorHandle()), null);
            } catch (LinkageError e) {
                // A LinkageError from fetching the bootstrap or the direct handle, or from site(),
                // is cached, so later constructions throw that same error from linked.get()
                // without linking again.
                linked = Linkage.keep(0, null, e);
            }
        }
        // Any throwable from the target, checked or not, propagates unchanged through
        // Linkage.pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, phoneSwitcher);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * InvokeDynamicSupport.bootstrap is looked up as (Lookup, String, MethodType, MethodHandle,
     * int)CallSite; inserting 0 at index 4 leaves (Lookup, String, MethodType,
     * MethodHandle)CallSite, which matches the four arguments the sites pass.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                // Reflection failures are converted by failure(), so a cell only ever holds a
                // LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        // The receiver comes first because findSpecial prepends PhoneSwitcher$1 to
        // constructorType, which gives (PhoneSwitcher$1, PhoneSwitcher)void.
        Class<?>[] parameters = {PhoneSwitcher$1.class, PhoneSwitcher.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with PhoneSwitcher$1 as the caller binds the private body directly, without
     * virtual dispatch; it is resolved once and kept in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(PhoneSwitcher$1.class,
                        "$$robo$$com_android_internal_telephony_PhoneSwitcher_1$__constructor__", constructorType(),
                        PhoneSwitcher$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {PhoneSwitcher.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same linking scheme as the constructor site, using cell 3, the name onAvailable and the type
     * (PhoneSwitcher$1, Network)void.
     */
    private static void onAvailableSite(PhoneSwitcher$1 target, Network network) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAvailable", onAvailableSiteType(),
                        onAvailableHandle()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, network);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onAvailableSiteType() {
        Class<?>[] parameters = {PhoneSwitcher$1.class, Network.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onAvailableHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(PhoneSwitcher$1.class,
                        "$$robo$$com_android_internal_telephony_PhoneSwitcher_1$onAvailable", onAvailableType(),
                        PhoneSwitcher$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onAvailableType() {
        Class<?>[] parameters = {Network.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 5 with the init bootstrap and only three arguments, because no direct handle is
     * passed; site() still checks the target type (PhoneSwitcher$1)Object.
     */
    private static Object initializingSite(PhoneSwitcher$1 target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The Object cast fixes the call's return type, which invokeExact needs to equal the
            // site type.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * bootstrapInit is used as found, with no argument inserted, since sites call it with exactly
     * lookup, name and type.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {PhoneSwitcher$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it, once per cell.
    private static final class Linkage {
        /**
         * One slot per link: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 onAvailable
         * site, 4 onAvailable handle, 5 init site, 6 init bootstrap; the array is static, so all
         * instances share it.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        /**
         * When this is non-null, value is null and every get() on the entry throws this error.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet replaces only null, so a thread that loses a race gets
         * the stored entry, and a cached error is never replaced by a later success.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name, site type and optionally a direct handle, so arguments[2] is
         * the expected type; for example, a cell-3 target typed other than (PhoneSwitcher$1,
         * Network)void is rejected here rather than at invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a cause that is already a LinkageError as it is; otherwise a
         * NoSuchMethodException with no cause, for example, becomes a NoSuchMethodError with the
         * same message and that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // Fallback for other kinds such as ClassNotFoundException; at most one check below can
            // match, since the three exception types are unrelated.
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        /**
         * Rethrows without wrapping: T is inferred as RuntimeException at each call, so checked
         * throwables escape undeclared; it never returns, and the return type only lets callers
         * write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
