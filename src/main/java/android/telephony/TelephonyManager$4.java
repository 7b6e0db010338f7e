/*
 * Turns a USSD result delivered to a ResultReceiver into a call on a
 * TelephonyManager.UssdResponseCallback, with the TelephonyManager stored at construction as the
 * first argument. The Handler given to the superclass decides where ResultReceiver runs
 * onReceiveResult. The constructor and onReceiveResult forward to static link methods, which build
 * a CallSite through InvokeDynamicSupport on first use and invoke it. The bodies are in the
 * private $$robo$$ methods. Linkage caches sites, handles and link failures in seven shared slots,
 * and $$robo$init fills __robo_data__ before the constructor site runs.
 */
package android.telephony;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.android.internal.util.Preconditions;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Only the private constructor body sets callback and telephonyManager, so both stay null when the
 * no-argument constructor is used.
 */
public class TelephonyManager$4 extends ResultReceiver implements ShadowedObject {
    /**
     * Result of the initializing call site, assigned while null by $$robo$init and returned by
     * $$robo$getData.
     */
    public Object __robo_data__;
    TelephonyManager.UssdResponseCallback callback;
    TelephonyManager telephonyManager;
    /**
     * Set directly by the public constructor and not read anywhere here.
     */
    TelephonyManager owner;

    /**
     * Reached through the constructor call site. It keeps callback and telephonyManager, and owner
     * and handler are ignored here because the public constructor has already used them.
     */
    private void $$robo$$android_telephony_TelephonyManager_4$__constructor__(TelephonyManager owner, Handler handler, TelephonyManager.UssdResponseCallback callback, TelephonyManager telephonyManager) {
        this.callback = callback;
        this.telephonyManager = telephonyManager;
    }

    private final void $$robo$$android_telephony_TelephonyManager_4$onReceiveResult(int resultCode, Bundle resultData) {
        // The code is logged before the bundle check, so it is logged even when the bundle is
        // null.
        Rlog.d("TelephonyManager", "USSD:" + resultCode);
        // A null bundle fails here with this message, before any callback runs.
        Preconditions.checkNotNull(resultData, "ussdResponse cannot be null.");
        // The bundle must hold a UssdResponse under USSD_RESPONSE. A missing entry yields null,
        // which fails when getUssdRequest is called below.
        UssdResponse ussdResponse = (UssdResponse) resultData.getParcelable(TelephonyManager.USSD_RESPONSE);
        // Only USSD_RETURN_SUCCESS goes to onReceiveUssdResponse, with the return message. Every
        // other code goes to onReceiveUssdResponseFailed with the code itself.
        if (resultCode == TelephonyManager.USSD_RETURN_SUCCESS) {
            this.callback.onReceiveUssdResponse(this.telephonyManager, ussdResponse.getUssdRequest(), ussdResponse.getReturnMessage());
        } else {
            this.callback.onReceiveUssdResponseFailed(this.telephonyManager, ussdResponse.getUssdRequest(), resultCode);
        }
    }

    private void __constructor__(TelephonyManager owner, Handler handler, TelephonyManager.UssdResponseCallback callback, TelephonyManager telephonyManager) {
        $$robo$$android_telephony_TelephonyManager_4$__constructor__(owner, handler, callback, telephonyManager);
    }

    /**
     * The handler goes to ResultReceiver first. owner is stored, $$robo$init fills __robo_data__,
     * and then the constructor site runs with all four arguments.
     */
    public TelephonyManager$4(TelephonyManager owner, Handler handler, TelephonyManager.UssdResponseCallback callback, TelephonyManager telephonyManager) {
        super(handler);
        this.owner = owner;
        $$robo$init();
        linkConstructor(this, owner, handler, callback, telephonyManager);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Goes through the onReceiveResult site. resultCode stays a primitive int to match
        // onReceiveResultType.
        linkOnReceiveResult(this, resultCode, resultData);
    }

    /**
     * Only initializes data. callback, telephonyManager and owner remain null, and the superclass
     * gets no Handler.
     */
    public TelephonyManager$4() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The initializing site runs only while __robo_data__ is null, which keeps the first
        // non-null result.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 holds the constructor site, built once from bootstrapHandle, __constructor__,
     * constructorType and constructorHandle, and shared by every instance.
     */
    private static void linkConstructor(TelephonyManager$4 self, TelephonyManager owner, Handler handler, TelephonyManager.UssdResponseCallback callback, TelephonyManager telephonyManager) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // The error stays in the slot, so later constructions rethrow it from get()
                // without linking again.
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs exactly (TelephonyManager$4, TelephonyManager, Handler,
        // UssdResponseCallback, TelephonyManager)void.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, owner, handler, callback, telephonyManager);
        } catch (Throwable thrown) {
            // The target's throwables, checked or not, leave unchanged through pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle that the constructor and onReceiveResult sites share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // insertArguments binds the trailing int at position 4 to 0, so the handle takes
                // (Lookup, String, MethodType, MethodHandle).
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
        // The receiver comes first, then the four constructor arguments, with TelephonyManager
        // appearing twice: once as owner and once as the stored manager.
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$4.class, TelephonyManager.class, Handler.class, TelephonyManager.UssdResponseCallback.class, TelephonyManager.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial calls the private body without virtual dispatch. Its type, with the
                // receiver prepended, equals constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TelephonyManager$4.class, "$$robo$$android_telephony_TelephonyManager_4$__constructor__", constructorImplType(), TelephonyManager$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager.class, Handler.class, TelephonyManager.UssdResponseCallback.class, TelephonyManager.class});
    }

    /**
     * Slot 3 holds this site and slot 4 the handle to the private onReceiveResult body. Evaluation
     * fills slot 1, then slot 4, and then slot 3.
     */
    private static void linkOnReceiveResult(TelephonyManager$4 self, int resultCode, Bundle resultData) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReceiveResult", onReceiveResultType(), onReceiveResultHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, resultCode, resultData);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onReceiveResultType() {
        return MethodType.methodType(void.class, new Class<?>[]{TelephonyManager$4.class, int.class, Bundle.class});
    }

    private static MethodHandle onReceiveResultHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TelephonyManager$4.class, "$$robo$$android_telephony_TelephonyManager_4$onReceiveResult", onReceiveResultImplType(), TelephonyManager$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onReceiveResultImplType() {
        return MethodType.methodType(void.class, new Class<?>[]{int.class, Bundle.class});
    }

    /**
     * Slot 5 is the initializing site. It is built from initHandle with only lookup, name and
     * initType, and its result becomes __robo_data__.
     */
    private static Object linkInitializing(TelephonyManager$4 self) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // The cast to Object keeps the call's type equal to initType.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // Slot 6 caches bootstrapInit, typed (Lookup, String, MethodType)CallSite, with no
                // argument bound.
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
        return MethodType.methodType(Object.class, new Class<?>[]{TelephonyManager$4.class});
    }

    // Lazily resolved call sites and method handles, one slot per link; a failed link keeps its error.
    private static final class Linkage {
        /**
         * Seven slots, 0 to 6: constructor site, bootstrap, constructor handle, onReceiveResult
         * site and handle, init site, and init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is written, so when threads race, all of them return the first
            // Linkage stored.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every get, so the same failure repeats for every later
            // call.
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
                // args[2] is the requested MethodType, and a target of any other type is refused
                // once at link time.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors pass through unchanged. Other throwables, including the exceptions above,
                // become BootstrapMethodError, which callers store.
                throw e;
            } catch (Throwable bsme) {
                throw new BootstrapMethodError(bsme);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it maps the exception by type to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, or to
         * IncompatibleClassChangeError by default, keeping the message.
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
            // For example, an IllegalAccessException with no cause becomes an IllegalAccessError
            // whose cause is that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable rethrown) throws T {
            throw (T) rethrown;
        }
    }
}
