/*
 * Receives financial SMS messages through a binder callback and forwards them to a
 * FinancialSmsCallback on an executor chosen by the caller. The constructor captures the executor
 * and the callback; onGetSmsMessagesForFinancialApp reaches its $$robo$$ body only through a
 * lazily linked call site, and that body queues delivery of the CursorWindow with the binder
 * calling identity cleared. Construction, messaging and data initialization are each linked once
 * through Robolectric's InvokeDynamicSupport bootstrap, and the resulting sites and handles are
 * cached in Linkage's seven cells, where a link failure is kept and rethrown on every later use.
 */
package android.telephony;

import android.database.CursorWindow;
import android.os.Binder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"UnusedDeclaration"})
public class SmsManager$9 extends IFinancialSmsCallback.Stub implements ShadowedObject {
    // Filled once by the "initializing" call site through $$robo$init and returned by
    // $$robo$getData.
    public Object __robo_data__;
    // Set only by the $$robo$$ constructor body; it stays null in instances made with the
    // no-argument constructor.
    Executor executor;
    SmsManager.FinancialSmsCallback callback;
    // Assigned by the public constructor itself, before any call site runs.
    SmsManager this$0;

    // Target body for the constructor site; this$0 is not stored here because the public
    // constructor has already assigned it.
    private void $$robo$$android_telephony_SmsManager_9$__constructor__(SmsManager this$0, Executor executor,
            SmsManager.FinancialSmsCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void onGetSmsMessagesForFinancialApp(CursorWindow msgs) {
        // Dispatches through the call site in cell 3, so whatever target was linked decides what
        // runs.
        onGetSmsMessagesSite(this, msgs);
    }
    private final void $$robo$$android_telephony_SmsManager_9$onGetSmsMessagesForFinancialApp(CursorWindow msgs) {
        // Only the execute call runs with the calling identity cleared, and the identity is
        // restored when it returns. The callback itself runs later on whatever thread the executor
        // picks and gets the same CursorWindow unchanged; exceptions thrown by execute reach the
        // binder caller.
        Binder.withCleanCallingIdentity(() -> this.executor.execute(
                () -> this.callback.onFinancialSmsMessages(msgs)));
    }

    // Forwards its three arguments unchanged to the $$robo$$ constructor body.
    private void __constructor__(SmsManager this$0, Executor executor, SmsManager.FinancialSmsCallback callback) {
        $$robo$$android_telephony_SmsManager_9$__constructor__(this$0, executor, callback);
    }

    // Cell 0. The site is linked once with the name "__constructor__"; invokeExact needs the
    // static types to match (SmsManager$9, SmsManager, Executor, FinancialSmsCallback)void
    // exactly, or it throws WrongMethodTypeException.
    private static void constructorSite(SmsManager$9 self, SmsManager this$0, Executor executor, SmsManager.FinancialSmsCallback callback) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, this$0, executor, callback);
        } catch (Throwable thrown) {
            // pass always throws, so checked exceptions from the target escape without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    // Cell 1, shared by the constructor and message sites. It binds the trailing int parameter of
    // InvokeDynamicSupport.bootstrap to 0, which leaves the four-argument shape in bootstrapType.
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    // The leading receiver parameter matches the self argument passed at invocation, and
    // Linkage.site compares the site's target type with this one.
    private static MethodType constructorType() {
        Class[] parameters = new Class[4];
        parameters[0] = SmsManager$9.class;
        parameters[1] = SmsManager.class;
        parameters[2] = Executor.class;
        parameters[3] = SmsManager.FinancialSmsCallback.class;
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 2. findSpecial adds the receiver to constructorImplType, which gives exactly
    // constructorType, and binds the private body without virtual dispatch.
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SmsManager$9.class, "$$robo$$android_telephony_SmsManager_9$__constructor__", constructorImplType(), SmsManager$9.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class[] parameters = new Class[3];
        parameters[0] = SmsManager.class;
        parameters[1] = Executor.class;
        parameters[2] = SmsManager.FinancialSmsCallback.class;
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 3 holds the message site, typed (SmsManager$9, CursorWindow)void.
    private static void onGetSmsMessagesSite(SmsManager$9 self, CursorWindow msgs) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onGetSmsMessagesForFinancialApp", onGetSmsMessagesType(), onGetSmsMessagesHandle()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, msgs);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onGetSmsMessagesType() {
        Class[] parameters = new Class[2];
        parameters[0] = SmsManager$9.class;
        parameters[1] = CursorWindow.class;
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 4; the handle's type is (SmsManager$9, CursorWindow)void once findSpecial has added the
    // receiver.
    private static MethodHandle onGetSmsMessagesHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SmsManager$9.class, "$$robo$$android_telephony_SmsManager_9$onGetSmsMessagesForFinancialApp", onGetSmsMessagesImplType(), SmsManager$9.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onGetSmsMessagesImplType() {
        Class[] parameters = new Class[1];
        parameters[0] = CursorWindow.class;
        return MethodType.methodType(void.class, parameters);
    }

    // The Stub superclass is constructed first; this$0 and the init data are then set before the
    // constructor site fills executor and callback.
    public SmsManager$9(SmsManager this$0, Executor executor, SmsManager.FinancialSmsCallback callback) {
        super();
        this.this$0 = this$0;
        this.$$robo$init();
        constructorSite(this, this$0, executor, callback);
    }

    // Initializes only the data; executor, callback and this$0 stay null.
    public SmsManager$9() {
        this.$$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Guarded so the init site runs at most once per instance, even if the method is called
        // again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Cell 5. Unlike the other sites, no implementation handle is passed: the bootstrap from cell
    // 6 gets the name "initializing" and the type (SmsManager$9)Object.
    private static Object initSite(SmsManager$9 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 6; its handle matches the three-argument initBootstrapType directly, with no bound
    // argument.
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class[] parameters = new Class[1];
        parameters[0] = SmsManager$9.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell each; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4 message site
         * and handle, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first compareAndSet wins a race, and every caller then reads back the same stored
         * link or error.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The bootstrap's result must be a CallSite whose target type equals args[2]; an Error
         * propagates as is, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) result).getTarget().type().equals(args[2])) {
                    return result;
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A cause that is already a LinkageError is returned unchanged; otherwise the exception
         * type picks the error, for example IllegalAccessException becomes IllegalAccessError, and
         * any other type becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                result = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(thrown.getMessage());
            }
            result.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
